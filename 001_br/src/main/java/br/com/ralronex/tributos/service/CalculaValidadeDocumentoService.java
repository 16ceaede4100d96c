package br.com.ralronex.tributos.service;

import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.tributos.domain.DocumentoFinalidade;
import br.com.ralronex.tributos.domain.DocumentoTipo;
import br.com.ralronex.tributos.domain.TipoValidadeDocumento;

import java.time.LocalDate;
import java.util.Objects;

import org.springframework.stereotype.Service;

/**
 * Data de validade de um documento emitido hoje. Conforme o tipo de validade do tipo de documento,
 * vale a data fixa ou a quantidade de dias configurada no próprio tipo (POR_TIPO_DOCUMENTO) ou na
 * finalidade escolhida (POR_FINALIDADE); a data fixa prevalece sobre os dias.
 */
@Service
public class CalculaValidadeDocumentoService {

    public LocalDate calculaDataValidade(DocumentoTipo tipoDocumento, DocumentoFinalidade documentoFinalidade) {
        TipoValidadeDocumento tipoValidade = Objects.requireNonNullElse(tipoDocumento.getValidade(), TipoValidadeDocumento.NAO_POSSUI);
        switch (tipoValidade) {
            case POR_TIPO_DOCUMENTO:
                return calculaData(tipoDocumento.getValidadeData(),
                        Objects.isNull(tipoDocumento.getValidadeDia()) ? null : tipoDocumento.getValidadeDia().longValue());
            case POR_FINALIDADE:
                if (Objects.isNull(documentoFinalidade)) {
                    throw new EloValidationException(String.format(
                            "O tipo de documento \"%s\" tem validade por finalidade: necessário informar a finalidade.",
                            tipoDocumento.getDescricao()));
                }
                return calculaData(documentoFinalidade.getValidadeData(), documentoFinalidade.getValidadeDia());
            case NAO_POSSUI:
            default:
                return null;
        }
    }

    /**
     * Sem data e sem dias positivos o documento fica sem validade.
     */
    private LocalDate calculaData(LocalDate validadeData, Long validadeDia) {
        if (Objects.nonNull(validadeData)) {
            return validadeData;
        }
        if (Objects.nonNull(validadeDia) && validadeDia > 0) {
            return LocalDate.now().plusDays(validadeDia);
        }
        return null;
    }
}
