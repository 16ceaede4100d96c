/*
 * Flat view of one boleto for the consultation list. It is filled either by the query through its
 * setters or by from(Bloqueto), and getValorTotal() derives the net amount from the five value
 * fields.
 */
package br.com.ralronex.tributos.dto;

import br.com.ralronex.tributos.domain.Bloqueto;
import br.com.ralronex.tributos.domain.TipoBloqueto;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Optional;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Linha da consulta de boletos. Os nomes seguem os aliases da consulta (boleto, exercicioBoleto,
 * tipoBoleto), que os preenche pelos setters.
 */
@Data
@NoArgsConstructor
public class BoletoDTO {

    private Long id;
    private Long entidade;
    private Long boleto;
    private Long exercicioBoleto;
    private TipoBloqueto tipoBoleto;
    private LocalDate dataEmissao;
    private LocalDate dataVencimento;
    private LocalDate dataLimitePagamento;
    private Boolean pago;
    private Long idPessoa;
    private String nome;
    private String codigoBarras;
    /**
     * The value fields start at zero so getValorTotal() can add them for rows the query leaves
     * unset; from() replaces these defaults with whatever the entity holds.
     */
    private BigDecimal valorPrincipal = BigDecimal.ZERO;
    private BigDecimal valorJuros = BigDecimal.ZERO;
    private BigDecimal valorMulta = BigDecimal.ZERO;
    private BigDecimal valorCorrecao = BigDecimal.ZERO;
    private BigDecimal valorDesconto = BigDecimal.ZERO;

    public static BoletoDTO from(Bloqueto bloqueto) {
        BoletoDTO dto = new BoletoDTO();
        dto.setId(bloqueto.getId());
        dto.setEntidade(bloqueto.getEntidade());
        dto.setBoleto(bloqueto.getBloqueto());
        dto.setExercicioBoleto(bloqueto.getExercicioBloqueto());
        dto.setTipoBoleto(bloqueto.getTipoBloqueto());
        dto.setDataEmissao(bloqueto.getDataEmissao());
        dto.setDataVencimento(bloqueto.getDataVencimento());
        dto.setDataLimitePagamento(bloqueto.getDataLimitePagamento());
        dto.setPago(bloqueto.getPago());
        // With no pessoa on the boleto, idPessoa and nome stay null.
        Optional.ofNullable(bloqueto.getPessoa()).ifPresent(pessoa -> {
            dto.setIdPessoa(pessoa.getId());
            dto.setNome(pessoa.getNome());
        });
        dto.setCodigoBarras(bloqueto.getCodigoBarras());
        dto.setValorPrincipal(bloqueto.getValorPrincipal());
        dto.setValorJuros(bloqueto.getValorJuros());
        dto.setValorMulta(bloqueto.getValorMulta());
        dto.setValorCorrecao(bloqueto.getValorCorrecao());
        dto.setValorDesconto(bloqueto.getValorDesconto());
        return dto;
    }

    /**
     * Principal mais acréscimos menos desconto.
     */
    public BigDecimal getValorTotal() {
        // Example: principal 100.00, juros 2.00, multa 2.00, correcao 1.00 and desconto 5.00 give
        // 100.00.
        return valorPrincipal.add(valorJuros).add(valorMulta).add(valorCorrecao).subtract(valorDesconto);
    }
}
