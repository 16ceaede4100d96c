package br.com.ralronex.tributos.dto.parcelamento;

import java.math.BigDecimal;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A debt of an instalment plan, either one that was included in it (origem) or one it created
 * (novo), with its values.
 */
@Data
@NoArgsConstructor
public class ParcelamentoDebitoDTO {

    private Long idDebito;
    private Long entidade;
    private Long exercicio;
    private Long tipoCadastro;
    private Long cadastroGeral;
    private Long guiaRecolhimento;
    private String descricaoGuiaRecolhimento;
    private Long subDivida;
    private String situacao;
    private BigDecimal valor = BigDecimal.ZERO;
    private BigDecimal valorJuros = BigDecimal.ZERO;
    private BigDecimal valorMulta = BigDecimal.ZERO;
    private BigDecimal valorCorrecao = BigDecimal.ZERO;
    private BigDecimal valorAVista = BigDecimal.ZERO;
    private BigDecimal valorDescontoParcelamento = BigDecimal.ZERO;
    private BigDecimal valorDescontoJurosParcelamento = BigDecimal.ZERO;
    private BigDecimal valorDescontoMultaParcelamento = BigDecimal.ZERO;
    private BigDecimal valorDescontoJurosFinanciamentoParcelamento = BigDecimal.ZERO;

    /**
     * Principal plus interest, fine and monetary correction.
     */
    public BigDecimal getValorTotal() {
        return valor.add(valorJuros).add(valorMulta).add(valorCorrecao);
    }
}
