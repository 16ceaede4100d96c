/*
 * Splits a negotiated debt into an abated part and a remaining part. Each part's value is shared
 * among the grouped tributes in proportion to their principal, rounded to 2 decimals with
 * half-even rounding. Any rounding leftover goes to the largest share. Each public method then
 * checks that the new total equals the requested value and throws otherwise.
 */
package br.com.ralronex.tributos.service;

import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.tributos.dto.AgrupamentoTributosDTO;
import br.com.ralronex.tributos.dto.DebitoPagamentoNegociadoDTO;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicReference;

import org.springframework.stereotype.Service;

@Service
public class PagamentoNegociadoRateioService {

    /**
     * compareTo ignores scale, so a rateio total of 10.00 matches an abated value of 10.0.
     */
    public DebitoPagamentoNegociadoDTO criaDebitoAbatido(DebitoPagamentoNegociadoDTO debito) {
        DebitoPagamentoNegociadoDTO debitoAbatido = criaDebitoComTributoProporcionalCalculado(debito, debito.getValorAbatido());
        validarRateio(debito.getValorAbatido(), debitoAbatido.getTotalNovoDebito(), "Erro no rateio do débito abatido");
        return debitoAbatido;
    }

    public DebitoPagamentoNegociadoDTO criaDebitoRestante(DebitoPagamentoNegociadoDTO debito) {
        DebitoPagamentoNegociadoDTO debitoRestante = criaDebitoComTributoProporcionalCalculado(debito, debito.getValorRestante());
        validarRateio(debito.getValorRestante(), debitoRestante.getTotalNovoDebito(), "Erro no rateio do débito restante");
        return debitoRestante;
    }

    /**
     * Recalcula os tributos agrupados proporcionalmente entre débito abatido e o resto.
     *
     * @param debitoATratar Débito que terá proporção copiada
     * @param valorADividir Valor total que deverá ser dividido nos tributos com base no {@link DebitoPagamentoNegociadoDTO#getValorPrincipal()}
     * @return Débito a ser modificado. Já com seus tributos copiado porém zerados e calculados com base no {@param valorADividir}
     */
    private DebitoPagamentoNegociadoDTO criaDebitoComTributoProporcionalCalculado(DebitoPagamentoNegociadoDTO debitoATratar,
                                                                                  BigDecimal valorADividir) {
        // All changes are made on the object returned by clone(), while the divisor is read from
        // the debt that was passed in.
        DebitoPagamentoNegociadoDTO tributoAgrupadoRecalculado = debitoATratar.clone();

        // An AtomicReference lets the forEach lambda keep a running sum, since a lambda cannot
        // reassign a local variable.
        AtomicReference<BigDecimal> valorRateado = new AtomicReference<>(BigDecimal.ZERO);

        // With no grouped tributes, the whole value becomes the new debt's value.
        if (tributoAgrupadoRecalculado.getTributosAgrupados().isEmpty()) {
            valorRateado.set(valorADividir);
            tributoAgrupadoRecalculado.setValorNovoDebito(valorADividir);
        } else {
            tributoAgrupadoRecalculado.getTributosAgrupados().forEach(tributo -> {
                // Example: tributes with principals 1 and 2, a debt principal of 3 and a value of
                // 10 give 3.33 and 6.67. A zero debt principal makes divide throw
                // ArithmeticException.
                BigDecimal valorNovoDebito = tributo.getValorPrincipal()
                        .multiply(valorADividir)
                        .divide(debitoATratar.getValorPrincipal(), 2, RoundingMode.HALF_EVEN);
                valorRateado.set(valorRateado.get().add(valorNovoDebito));
                tributo.setValorNovoDebito(valorNovoDebito);
            });

            // Example: three tributes of principal 1 each and a value of 10 give 3.33 each, a sum
            // of 9.99 and a difference of 0.01. The difference is negative when rounding up
            // overshoots.
            final BigDecimal diferencaRateio = valorADividir.subtract(valorRateado.get());
            if (diferencaRateio.compareTo(BigDecimal.ZERO) != 0) {
                // The leftover is added to one tribute with the largest new value, so the sum
                // matches valorADividir exactly.
                tributoAgrupadoRecalculado.getTributosAgrupados().stream()
                        .max(Comparator.comparing(AgrupamentoTributosDTO::getValorNovoDebito))
                        .ifPresent(tributo -> tributo.setValorNovoDebito(tributo.getValorNovoDebito().add(diferencaRateio)));
            }
        }

        return tributoAgrupadoRecalculado;
    }

    /**
     * Compares by value, not scale, and reports the expected and distributed totals in the
     * message.
     */
    private void validarRateio(BigDecimal valorReferencia, BigDecimal valorRateado, String mensagem) {
        if (valorReferencia.compareTo(valorRateado) != 0) {
            throw new EloValidationException(String.format("%s. Esperava %s e dividiu %s", mensagem, valorReferencia, valorRateado));
        }
    }
}
