package br.com.ralronex.tributos.dto.simam;

import java.math.BigDecimal;
import java.util.Optional;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One line of the SIM-AM summary check: a file type (codigo and nome, numbered as the analytic
 * check's idArquivo), the total declared in the file, the total integrated into accounting and the
 * withheld total, read from the columns codigo, nome, valorArquivo, valorIntegrado, valorRetencao,
 * tipo and temerroimportacao.
 */
@Data
@NoArgsConstructor
public class ConferenciaArquivoDTO {

    private Long codigo;

    private String nome;

    private BigDecimal valorArquivo = BigDecimal.ZERO;

    private BigDecimal valorIntegrado = BigDecimal.ZERO;

    private BigDecimal valorRetencao = BigDecimal.ZERO;

    /** Kind of movement of the file, as the SQL labels it. */
    private String tipo;

    /** Whether any record of the file has import errors. */
    private Boolean temErroImportacao = Boolean.FALSE;

    /** File total minus integrated total; nulls count as zero. */
    public BigDecimal getDiferenca() {
        return Optional.ofNullable(valorArquivo).orElse(BigDecimal.ZERO)
                .subtract(Optional.ofNullable(valorIntegrado).orElse(BigDecimal.ZERO));
    }

    public boolean isComDiferenca() {
        return getDiferenca().signum() != 0;
    }

}
