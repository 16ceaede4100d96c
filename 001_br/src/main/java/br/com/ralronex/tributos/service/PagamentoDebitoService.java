package br.com.ralronex.tributos.service;

import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.tributos.domain.PagamentoDebito;
import br.com.ralronex.tributos.domain.PagamentoDebitoId;
import br.com.ralronex.tributos.util.CalculoValoresConstants;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.springframework.stereotype.Service;

/**
 * Ligações do pagamento com as parcelas-tributo pagas. Os ajustes da baixa automática (desconto,
 * pagamento a maior e a menor) repartem a diferença entre as ligações na proporção do valor
 * calculado de cada uma, em centavos; o resto do arredondamento fica na última ligação.
 */
@Service
public class PagamentoDebitoService extends CrudService<PagamentoDebito, PagamentoDebitoId> {

    /**
     * O desconto concedido reduz o principal pago de cada ligação.
     */
    public void aplicaDescontosNaBaixa(List<PagamentoDebito> pagamentosDebito, BigDecimal valorDesconto) {
        List<BigDecimal> partes = reparte(pagamentosDebito, valorDesconto);
        for (int i = 0; i < pagamentosDebito.size(); i++) {
            PagamentoDebito pagamentoDebito = pagamentosDebito.get(i);
            BigDecimal parte = partes.get(i);
            pagamentoDebito.setValorDesconto(valor(pagamentoDebito.getValorDesconto()).add(parte));
            pagamentoDebito.setValorDescontoPrincipal(valor(pagamentoDebito.getValorDescontoPrincipal()).add(parte));
            pagamentoDebito.setValorPago(valor(pagamentoDebito.getValorPago()).subtract(parte));
        }
    }

    /**
     * O que foi pago além do devido fica em valorPagoMaior de cada ligação; valorPago continua o
     * devido.
     */
    public void atualizaValorAMaior(List<PagamentoDebito> pagamentosDebito, BigDecimal valorPagoAMaior) {
        List<BigDecimal> partes = reparte(pagamentosDebito, valorPagoAMaior);
        for (int i = 0; i < pagamentosDebito.size(); i++) {
            pagamentosDebito.get(i).setValorPagoMaior(partes.get(i));
        }
    }

    /**
     * O valor efetivamente pago é repartido entre as ligações; a falta de cada uma fica em
     * valorPagoMenor.
     */
    public void atualizaValorAMenor(List<PagamentoDebito> pagamentosDebito, BigDecimal valorPago) {
        List<BigDecimal> partes = reparte(pagamentosDebito, valorPago);
        for (int i = 0; i < pagamentosDebito.size(); i++) {
            PagamentoDebito pagamentoDebito = pagamentosDebito.get(i);
            BigDecimal parte = partes.get(i);
            pagamentoDebito.setValorPago(parte);
            pagamentoDebito.setValorPagoMenor(valor(pagamentoDebito.getValorCalculado()).subtract(parte).max(BigDecimal.ZERO));
        }
    }

    /**
     * Divide o valor pelas ligações na proporção do valor calculado (em partes iguais quando não há
     * valor calculado), arredondando em centavos e pondo o resto na última.
     */
    private List<BigDecimal> reparte(List<PagamentoDebito> pagamentosDebito, BigDecimal valor) {
        List<BigDecimal> partes = new ArrayList<>();
        if (pagamentosDebito.isEmpty()) {
            return partes;
        }
        BigDecimal total = valor(valor).setScale(CalculoValoresConstants.QUANTIDADE_CASAS_DECIMAIS, RoundingMode.HALF_UP);
        BigDecimal base = pagamentosDebito.stream().map(PagamentoDebito::getValorCalculado).map(this::valor)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        boolean proporcional = base.signum() != 0;
        BigDecimal acumulado = BigDecimal.ZERO;
        for (int i = 0; i < pagamentosDebito.size(); i++) {
            BigDecimal parte;
            if (i == pagamentosDebito.size() - 1) {
                parte = total.subtract(acumulado);
            } else {
                BigDecimal peso = proporcional
                        ? valor(pagamentosDebito.get(i).getValorCalculado())
                        : BigDecimal.ONE;
                BigDecimal divisor = proporcional ? base : BigDecimal.valueOf(pagamentosDebito.size());
                parte = total.multiply(peso).divide(divisor, CalculoValoresConstants.QUANTIDADE_CASAS_DECIMAIS, RoundingMode.HALF_UP);
            }
            acumulado = acumulado.add(parte);
            partes.add(parte);
        }
        return partes;
    }

    private BigDecimal valor(BigDecimal valor) {
        return Objects.requireNonNullElse(valor, BigDecimal.ZERO);
    }
}
