/*
 * Defines the contract that each bank integration implements to register a boleto. The receiver
 * calls beforeGenerateBoleto, getParametroCnab240ByBanco, generateBoleto and afterGenerateBoleto
 * in that order. getTipoCodigoBarras is the key that selects the implementation, so it must differ
 * between implementations.
 */
package br.com.ralronex.tributos.service.integracaoboleto;

import br.com.ralronex.tributos.domain.Bloqueto;
import br.com.ralronex.tributos.domain.TipoCodigoBarras;
import br.com.ralronex.tributos.domain.cnab240.ParametroCNAB240;
import br.com.ralronex.tributos.dto.CodigoBarrasDTO;
import br.com.ralronex.tributos.dto.integracaoboleto.ResultadoAlteracaoBoletoDTO;

import java.time.LocalDate;

import org.apache.commons.lang3.NotImplementedException;

public interface IntegracaoBoletoRegistrado {

    CodigoBarrasDTO generateBoleto(Bloqueto boleto, ParametroCNAB240 parametroCNAB240);

    ParametroCNAB240 getParametroCnab240ByBanco();

    TipoCodigoBarras getTipoCodigoBarras();

    default void beforeGenerateBoleto(Bloqueto boleto) {
    }

    /**
     * Copies the check digit and the formatted barcode from the result onto the boleto and marks
     * it as registered online. An override that skips this leaves those fields unset.
     */
    default void afterGenerateBoleto(Bloqueto boleto, CodigoBarrasDTO codigoBarrasDTO) {
        boleto.setDvNossoNumero(codigoBarrasDTO.getDvNossoNumero());
        boleto.setCodigoBarrasFormatado(codigoBarrasDTO.getCodigoBarrasFormatado());
        boleto.setRegistroOnline(Boolean.TRUE);
    }

    /**
     * By default a due-date change is refused for the boleto's bank. Only integrations that
     * override this method support it.
     */
    default ResultadoAlteracaoBoletoDTO updateVencimentoBoleto(Bloqueto boleto, LocalDate vencimento) {
        throw new NotImplementedException(String.format("Não existe integração para alteração de vencimento para o banco %d.", boleto.getModeloBloqueto().getConvenio().getBanco().getId()));
    }
}
