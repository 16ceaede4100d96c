/*
 * Issues the certidão de isenção through DocumentoService with the type CERTIDAO_ISENCAO. Unlike
 * the mobiliário certidões, the cadastro is read straight from CadastroGeralRepository. For
 * requests per cadastro with an id, save requires possuiIsencaoCadastrada to be true before
 * generating the document. Both an unknown id and a cadastro without exemption raise
 * EloValidationException.
 */
package br.com.ralronex.tributos.service.documento;

import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.tributos.domain.CadastroGeral;
import br.com.ralronex.tributos.domain.TipoDocumentoEnum;
import br.com.ralronex.tributos.dto.DocumentoDTO;
import br.com.ralronex.tributos.dto.DocumentoGenericoDTO;
import br.com.ralronex.tributos.dto.DocumentoSearchInitialValuesDTO;
import br.com.ralronex.tributos.repository.CadastroGeralRepository;
import br.com.ralronex.tributos.service.DocumentoService;

import java.util.Objects;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Certidão de isenção: certifies the exemption of a cadastro, which must have one registered.
 */
@Service
@Transactional
public class CertidaoIsencaoService {

    private final DocumentoService documentoService;
    private final CadastroGeralRepository cadastroGeralRepository;

    public CertidaoIsencaoService(DocumentoService documentoService, CadastroGeralRepository cadastroGeralRepository) {
        this.documentoService = documentoService;
        this.cadastroGeralRepository = cadastroGeralRepository;
    }

    @Transactional(readOnly = true)
    public DocumentoGenericoDTO getInitialValues(DocumentoSearchInitialValuesDTO documentoSearchInitialValuesDTO) {
        return documentoService.getInitialValues(documentoSearchInitialValuesDTO, TipoDocumentoEnum.CERTIDAO_ISENCAO);
    }

    /**
     * Issued for a cadastro, the cadastro is checked first; issued for a contribuinte, it is issued
     * as asked.
     */
    public DocumentoDTO save(DocumentoGenericoDTO documentoGenericoDTO) {
        // Only requests with porCadastro true and an idCadastro are checked; the others go
        // straight to generation.
        if (Boolean.TRUE.equals(documentoGenericoDTO.getPorCadastro()) && Objects.nonNull(documentoGenericoDTO.getIdCadastro())) {
            validaCadastro(documentoGenericoDTO.getIdCadastro());
        }
        return documentoService.gerar(documentoGenericoDTO, TipoDocumentoEnum.CERTIDAO_ISENCAO);
    }

    private void validaCadastro(Long idCadastro) {
        CadastroGeral cadastroGeral = cadastroGeralRepository.findById(idCadastro)
                .orElseThrow(() -> new EloValidationException(String.format("Cadastro Geral %d não encontrado", idCadastro)));
        // A null from possuiIsencaoCadastrada counts as no exemption, so only an explicit true
        // lets the certidão be issued.
        if (!Boolean.TRUE.equals(cadastroGeral.possuiIsencaoCadastrada())) {
            // This message shows the cadastro geral number of the found cadastro, while the
            // not-found message above shows the id.
            throw new EloValidationException(String.format("O cadastro %d não possui isenção cadastrada.", cadastroGeral.getCadastroGeral()));
        }
    }
}
