package br.com.ralronex.tributos.dto.simam;

import java.math.BigDecimal;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One debit of the SIM-AM analytic check. The native queries of the analytic files select, in
 * this order, iddebito, exercicio, tipocadastro, cadastrogeral, divida, subdivida, parcela,
 * tributo, valorArquivo and valorIntegrado; the field names are also the column names the RSQL
 * filter and the sort refer to.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DebitoAnaliticoSimAmDTO {

    private Long idDebito;

    private Long exercicio;

    private Long tipoCadastro;

    private Long cadastroGeral;

    private Long divida;

    private Long subDivida;

    private Long parcela;

    private String tributo;

    private BigDecimal valorArquivo;

    private BigDecimal valorIntegrado;

    /**
     * Builds the DTO from a native query row (an Object[] in the column order above). Missing
     * trailing columns stay null.
     */
    public DebitoAnaliticoSimAmDTO(Object row) {
        Object[] colunas = row instanceof Object[] ? (Object[]) row : new Object[]{row};
        this.idDebito = toLong(colunas, 0);
        this.exercicio = toLong(colunas, 1);
        this.tipoCadastro = toLong(colunas, 2);
        this.cadastroGeral = toLong(colunas, 3);
        this.divida = toLong(colunas, 4);
        this.subDivida = toLong(colunas, 5);
        this.parcela = toLong(colunas, 6);
        this.tributo = colunas.length > 7 && colunas[7] != null ? colunas[7].toString().trim() : null;
        this.valorArquivo = toBigDecimal(colunas, 8);
        this.valorIntegrado = toBigDecimal(colunas, 9);
    }

    /** File value minus integrated value; nulls count as zero. */
    public BigDecimal getDiferenca() {
        return Optional.ofNullable(valorArquivo).orElse(BigDecimal.ZERO)
                .subtract(Optional.ofNullable(valorIntegrado).orElse(BigDecimal.ZERO));
    }

    private static Long toLong(Object[] colunas, int indice) {
        if (colunas.length <= indice || colunas[indice] == null) {
            return null;
        }
        Object valor = colunas[indice];
        return valor instanceof Number ? ((Number) valor).longValue() : Long.valueOf(valor.toString().trim());
    }

    private static BigDecimal toBigDecimal(Object[] colunas, int indice) {
        if (colunas.length <= indice || colunas[indice] == null) {
            return null;
        }
        Object valor = colunas[indice];
        return valor instanceof BigDecimal ? (BigDecimal) valor : new BigDecimal(valor.toString().trim());
    }

}
