/*
 * Issues the certidão de encerramento through DocumentoService with the type CERTIDAO_ENCERRAMENTO
 * for both the initial values and the generation. When save is asked for a cadastro and given its
 * id, the cadastro mobiliário is loaded. Its current situation must have a type whose encerramento
 * flag is true; otherwise an EloValidationException stops the request before the document is
 * generated. An id with no cadastro is reported by findCadastroMobiliario with the same exception
 * type.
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
 * Certidão de encerramento: certifies that the activities of a cadastro mobiliário were closed,
 * so the cadastro must be in a closing (encerramento) situation.
 */
@Service
@Transactional
public class CertidaoEncerramentoService {

    private final DocumentoService documentoService;
    private final CadastroMobiliarioService cadastroMobiliarioService;

    public CertidaoEncerramentoService(DocumentoService documentoService, CadastroMobiliarioService cadastroMobiliarioService) {
        this.documentoService = documentoService;
        this.cadastroMobiliarioService = cadastroMobiliarioService;
    }

    @Transactional(readOnly = true)
    public DocumentoGenericoDTO getInitialValues(DocumentoSearchInitialValuesDTO documentoSearchInitialValuesDTO) {
        return documentoService.getInitialValues(documentoSearchInitialValuesDTO, TipoDocumentoEnum.CERTIDAO_ENCERRAMENTO);
    }

    /**
     * Issued for a cadastro, the cadastro is checked first; issued for a contribuinte, it is issued
     * as asked.
     */
    public DocumentoDTO save(DocumentoGenericoDTO documentoGenericoDTO) {
        // Skipped when porCadastro is null or false or no idCadastro is given; then nothing is
        // checked against a cadastro.
        if (Boolean.TRUE.equals(documentoGenericoDTO.getPorCadastro()) && Objects.nonNull(documentoGenericoDTO.getIdCadastro())) {
            validaCadastro(documentoGenericoDTO.getIdCadastro());
        }
        return documentoService.gerar(documentoGenericoDTO, TipoDocumentoEnum.CERTIDAO_ENCERRAMENTO);
    }

    private void validaCadastro(Long idCadastro) {
        CadastroMobiliario cadastroMobiliario = findCadastroMobiliario(idCadastro);
        SituacaoMobiliario situacao = cadastroMobiliario.getSituacaoAtual();
        // Boolean.TRUE.equals treats a null encerramento flag as not closed. The null checks
        // before it make a cadastro with no current situation fail validation instead of throwing
        // a NullPointerException.
        if (Objects.isNull(situacao) || Objects.isNull(situacao.getTipoSituacaoMobiliario())
                || !Boolean.TRUE.equals(situacao.getTipoSituacaoMobiliario().getEncerramento())) {
            throw new EloValidationException(String.format("O cadastro %d não está encerrado.", cadastroMobiliario.getCadastroGeral()));
        }
    }

    private CadastroMobiliario findCadastroMobiliario(Long idCadastro) {
        // The message uses the id, since no cadastro was found whose cadastro geral number could
        // be shown.
        return cadastroMobiliarioService.findById(idCadastro)
                .orElseThrow(() -> new EloValidationException(String.format("Não foi encontrado cadastro mobiliário com id %d.", idCadastro)));
    }
}
