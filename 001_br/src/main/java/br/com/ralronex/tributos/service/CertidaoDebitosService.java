/*
 * Generates debt certificates either for a taxpayer or for one cadastro, and picks the certificate
 * subtype before handing generation to DocumentoService. The subtype comes from the tracking
 * records that RastreamentoService returns. When certidaoEspecial is set, the general parameter
 * CERTIDAO_CND_QDO_SEM_CONTRATO decides it instead.
 */
package br.com.ralronex.tributos.service;

import br.com.ralronex.tributos.domain.ParametroGeralEnum;
import br.com.ralronex.tributos.domain.TipoCertidaoDebitos;
import br.com.ralronex.tributos.domain.TipoDocumentoEnum;
import br.com.ralronex.tributos.dto.DocumentoDTO;
import br.com.ralronex.tributos.dto.DocumentoGenericoDTO;
import br.com.ralronex.tributos.dto.RastreamentoCadastroDTO;

import java.util.Set;

import javax.validation.Valid;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class CertidaoDebitosService {

    private final RastreamentoService rastreamentoService;
    private final DocumentoService documentoService;
    private final ParametroGeralService parametroGeralService;

    public CertidaoDebitosService(RastreamentoService rastreamentoService, DocumentoService documentoService, ParametroGeralService parametroGeralService) {
        this.rastreamentoService = rastreamentoService;
        this.documentoService = documentoService;
        this.parametroGeralService = parametroGeralService;
    }

    public DocumentoDTO geraCertidaoPorContribuinte(@Valid DocumentoGenericoDTO documentoGenericoDTO) {
        // The per-taxpayer path forces porCadastro to false. The per-cadastro path leaves whatever
        // the caller sent.
        documentoGenericoDTO.setPorCadastro(Boolean.FALSE);
        // Tracking records are fetched even for a special certificate, although the subtype then
        // ignores them.
        Set<RastreamentoCadastroDTO> rastreamentoCadastroDTOS = rastreamentoService.porContribuinte(documentoGenericoDTO.getCodigoPessoa());
        documentoGenericoDTO.setSubTipo(getTipoCertidaoDebitos(rastreamentoCadastroDTOS, documentoGenericoDTO.getCertidaoEspecial()).getValue());
        return documentoService.gerar(documentoGenericoDTO, TipoDocumentoEnum.CERTIDAO_CONTRIBUINTE);
    }

    public DocumentoDTO geraCertidaoPorCadastro(@Valid DocumentoGenericoDTO documentoGenericoDTO) {
        Set<RastreamentoCadastroDTO> rastreamentoCadastroDTOS = rastreamentoService.porCadastro(documentoGenericoDTO.getIdCadastro());
        documentoGenericoDTO.setSubTipo(getTipoCertidaoDebitos(rastreamentoCadastroDTOS, documentoGenericoDTO.getCertidaoEspecial()).getValue());
        return documentoService.gerar(documentoGenericoDTO, TipoDocumentoEnum.CERTIDAO_CADASTRO_MUNICIPAL);
    }

    private TipoCertidaoDebitos getTipoCertidaoDebitos(Set<RastreamentoCadastroDTO> rastreamentoCadastroDTOS, Boolean certidaoEspecial) {
        // certidaoEspecial is unboxed here, so a null value throws NullPointerException before any
        // document is generated.
        if (certidaoEspecial) {
            return getTipoCertidaoDebitosByCertidaoCndQdoSemContrato();
        }
        return RastreamentoCadastroDTO.getTipoCertidaoDebitos(rastreamentoCadastroDTOS);
    }

    private TipoCertidaoDebitos getTipoCertidaoDebitosByCertidaoCndQdoSemContrato() {
        // With the parameter true, a special certificate is NEGATIVA; with it false, it is
        // POSITIVA_EFEITO_NEGATIVA.
        if (parametroGeralService.getParamValueAsBoolean(ParametroGeralEnum.CERTIDAO_CND_QDO_SEM_CONTRATO)) {
            return TipoCertidaoDebitos.NEGATIVA;
        }
        return TipoCertidaoDebitos.POSITIVA_EFEITO_NEGATIVA;
    }

}
