/*
 * Holds one collection lot's bank account, agreement and amount data, and derives from those
 * amounts a consolidated total and whether it disagrees with the file amount.
 */
package br.com.ralronex.tributos.dto.integracaocontabil;

import java.math.BigDecimal;
import java.time.LocalDate;

import lombok.Data;

@Data
public class ArrecadacaoPorLoteDTO {

    private Long entidade;
    private Long exercicio;
    private Long lote;
    private LocalDate dataMovimento;
    private Long contaBancaria;
    private String descricaoConta;
    private Long convenio;
    private String descricaoConvenio;
    private BigDecimal valorArquivo;
    private BigDecimal valorPagamento;
    private BigDecimal valorCredito;
    private BigDecimal valorEstornado;
    private BigDecimal valorReabilitado;
    private TipoLote tipoLote;

    /**
     * Payment plus credit, minus reversed, plus reinstated, e.g. 100 + 20 − 10 + 5 = 115; all four
     * fields must be non-null or this throws.
     */
    public BigDecimal getValorConsolidado() {
        return valorPagamento.add(valorCredito).subtract(valorEstornado).add(valorReabilitado);
    }

    public Boolean getPossuiDiferenca() {
        // Manual lots never report a difference, so a null file amount is not touched for them.
        if(TipoLote.MANUAL.equals(tipoLote)) {
            return Boolean.FALSE;
        }
        // compareTo ignores scale, so 115.0 and 115.00 count as equal.
        return valorArquivo.compareTo(getValorConsolidado()) != 0;
    }
}
