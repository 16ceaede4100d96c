/*
 * Picks the calculation context for a debt type and a registry type.
 * Calculo.getTipoCadastroByTipoDivida first resolves which registry type applies, then a map
 * selects the imobiliário, mobiliário or rural context.
 */
package br.com.ralronex.tributos.calculo.dto;

import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.tributos.calculo.domain.Calculo;
import br.com.ralronex.tributos.domain.TipoCadastro;
import br.com.ralronex.tributos.domain.TipoDivida;

import java.util.Map;

public class CalculoContextFactory {

    private CalculoContextFactory() {
    }

    public static CalculoContext getContext(final TipoDivida tipoDivida, final TipoCadastro tipoCadastro) {
        final TipoCadastro tipoCadastroParaContext = Calculo.getTipoCadastroByTipoDivida(tipoDivida, tipoCadastro);
        // All three contexts are built on every call and the chosen one is returned, so each
        // caller gets its own cache and trace. Any other resolved type throws
        // EloValidationException naming the debt type.
        final Map<TipoCadastro, CalculoContext> contextMap = Map.of(
                TipoCadastro.IMOBILIARIO, new CalculoImobiliarioContext(),
                TipoCadastro.MOBILIARIO, new CalculoMobiliarioContext(),
                TipoCadastro.RURAL, new CalculoRuralContext()
        );

        final CalculoContext context = contextMap.getOrDefault(tipoCadastroParaContext, null);
        if (context == null) {
            throw new EloValidationException(String.format("Não há implementação de cálculo para o tipo de dívida %s.", tipoDivida));
        }

        return context;
    }
}
