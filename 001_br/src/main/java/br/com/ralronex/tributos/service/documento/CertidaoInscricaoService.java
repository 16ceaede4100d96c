/*
 * Issues the certidão de inscrição through DocumentoService with the type CERTIDAO_INSCRICAO. The
 * check in save is the inverse of the encerramento one. The cadastro mobiliário named by
 * idCadastro is refused only when its current situation type has encerramento set to true. A
 * cadastro with no situation, no situation type or a null flag therefore passes. The cadastro is
 * looked up only for requests per cadastro that carry an id.
 */
package br.com.ralronex.tributos.service.documento;

import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.tributos.domain.SituacaoMobiliario;
import br.com.ralronex.tributos.domain.TipoDocumentoEnum;
import br.com.ralronex.tributos.domain.mobiliario.CadastroMobiliario;
import br.com.ralronex.tributos.dto.DocumentoDTO;
import br.com.ralronex.tributos.dto.DocumentoGenericoDTO;
import br.com.ralronex.tributos.dto.DocumentoSearchInitialValuesDTO;
import br.com.ralronex.tributos.service.CadastroMobiliarioService;
import br.com.ralronex.tributos.service.DocumentoService;

import java.util.Objects;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Certidão de inscrição: certifies the registration of a cadastro mobiliário, which must not be
 * closed.
 */
@Service
@Transactional
public class CertidaoInscricaoService {

    private final DocumentoService documentoService;
    private final CadastroMobiliarioService cadastroMobiliarioService;

    public CertidaoInscricaoService(DocumentoService documentoService, CadastroMobiliarioService cadastroMobiliarioService) {
        this.documentoService = documentoService;
        this.cadastroMobiliarioService = cadastroMobiliarioService;
    }

    @Transactional(readOnly = true)
    public DocumentoGenericoDTO getInitialValues(DocumentoSearchInitialValuesDTO documentoSearchInitialValuesDTO) {
        return documentoService.getInitialValues(documentoSearchInitialValuesDTO, TipoDocumentoEnum.CERTIDAO_INSCRICAO);
    }

    /**
     * Issued for a cadastro, the cadastro is checked first; issued for a contribuinte, it is issued
     * as asked.
     */
    public DocumentoDTO save(DocumentoGenericoDTO documentoGenericoDTO) {
        // Requests not per cadastro, or without an id, skip the lookup, so an unknown id is not
        // reported for them.
        if (Boolean.TRUE.equals(documentoGenericoDTO.getPorCadastro()) && Objects.nonNull(documentoGenericoDTO.getIdCadastro())) {
            validaCadastro(documentoGenericoDTO.getIdCadastro());
        }
        return documentoService.gerar(documentoGenericoDTO, TipoDocumentoEnum.CERTIDAO_INSCRICAO);
    }

    private void validaCadastro(Long idCadastro) {
        CadastroMobiliario cadastroMobiliario = findCadastroMobiliario(idCadastro);
        SituacaoMobiliario situacao = cadastroMobiliario.getSituacaoAtual();
        // Because of && with nonNull, any missing value lets the certidão through; only a
        // confirmed closing situation blocks it.
        if (Objects.nonNull(situacao) && Objects.nonNull(situacao.getTipoSituacaoMobiliario())
                && Boolean.TRUE.equals(situacao.getTipoSituacaoMobiliario().getEncerramento())) {
            // The message quotes the situation's description next to the cadastro geral number, so
            // the user sees which closing situation blocks the certidão.
            throw new EloValidationException(String.format("O cadastro %d está encerrado: \"%s\".", cadastroMobiliario.getCadastroGeral(), situacao.getDescricao()));
        }
    }

    private CadastroMobiliario findCadastroMobiliario(Long idCadastro) {
        return cadastroMobiliarioService.findById(idCadastro)
                .orElseThrow(() -> new EloValidationException(String.format("Não foi encontrado cadastro mobiliário com id %d.", idCadastro)));
    }
}
