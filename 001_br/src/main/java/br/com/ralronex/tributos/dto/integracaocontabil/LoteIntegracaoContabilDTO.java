/*
 * Holds a lot of the accounting integration with its bank account, its request and reversal
 * details, and its item list. The value and deduction totals start at zero and the list starts
 * empty. Nothing here derives the totals from the items, so whoever fills the lot must set them.
 */
package br.com.ralronex.tributos.dto.integracaocontabil;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * A lot of the accounting integration with its bank account, totals and items.
 */
@Data
public class LoteIntegracaoContabilDTO {
    private Long id;
    private LocalDate data;
    private Long entidade;
    private Long exercicio;
    private Long numero;
    private String descricao;
    private String tipoPagamento;
    private SituacaoIntegracaoContabil situacaoIntegracaoContabil;
    private TipoMovimento tipoLote;
    private Long contaBancaria;
    private String conta;
    private String contaDescricao;
    private BigDecimal valor = BigDecimal.ZERO;
    private BigDecimal valorDeducao = BigDecimal.ZERO;
    private LocalDateTime dataSolicitacaoIntegracao;
    private String usuarioCpfCnpjIntegracao;
    private LocalDateTime dataEstornoIntegracao;
    private String usuarioCpfCnpjEstornoIntegracao;
    private List<LoteItemIntegracaoContabilDTO> itens = new ArrayList<>();
}
