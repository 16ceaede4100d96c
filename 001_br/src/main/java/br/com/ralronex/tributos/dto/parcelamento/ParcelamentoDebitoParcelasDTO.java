package br.com.ralronex.tributos.dto.parcelamento;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Objects;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An instalment of the debts created by an instalment plan. aberto tells whether it is still open
 * (not paid nor cancelled); tiposituacaoparcela is the type of its situation.
 */
@Data
@NoArgsConstructor
public class ParcelamentoDebitoParcelasDTO {

    private Long idParcelamento;
    private Long idDebito;
    private Long entidade;
    private Long exercicio;
    private Long tipoCadastro;
    private Long cadastroGeral;
    private Long guiaRecolhimento;
    private Long subDivida;
    private Long numeroContrato;
    private Long anoContrato;
    private Long parcela;
    private LocalDate dataVencimento;
    private LocalDate dataPagamento;
    private Long situacaoDebito;
    private String descricaoSituacao;
    private Long tiposituacaoparcela;
    private Boolean aberto;
    private BigDecimal valor = BigDecimal.ZERO;
    private BigDecimal valorJuros = BigDecimal.ZERO;
    private BigDecimal valorMulta = BigDecimal.ZERO;
    private BigDecimal valorCorrecao = BigDecimal.ZERO;
    private BigDecimal valorTotal = BigDecimal.ZERO;

    /**
     * Strictly after, so an instalment due today is not yet overdue. No due date counts as not
     * overdue.
     */
    public Boolean getVencido() {
        return Objects.nonNull(dataVencimento) && LocalDate.now().isAfter(dataVencimento);
    }

    /**
     * Inclusive on both ends; a missing bound does not limit.
     */
    public boolean isDataVencimentoEntre(LocalDate inicio, LocalDate fim) {
        if (Objects.isNull(dataVencimento)) {
            return false;
        }
        return (Objects.isNull(inicio) || !dataVencimento.isBefore(inicio))
                && (Objects.isNull(fim) || !dataVencimento.isAfter(fim));
    }
}
