package br.com.ralronex.tributos.dto.documento.cda;

import java.math.BigDecimal;
import java.time.LocalDate;

import lombok.Data;

/**
 * A revenue of a debt instalment selected for a CDA lot, as the selection query reads it; the
 * surcharges are computed in the simulation.
 */
@Data
public class DebitoGeracaoCdaDTO {
    private Long idDebito;
    private Long idDebitoParcelaTributo;
    private Long idCadastroGeral;
    private Long tipoCadastro;
    private Long cadastroGeral;
    private Long exercicioDebito;
    private Long idDivida;
    private Long divida;
    private Long subDivida;
    private Long parcela;
    private String tributo;
    private LocalDate dataLancamento;
    private LocalDate dataPrimeiraParcela;
    private LocalDate dataVencimento;
    private Long formaCorrecao;
    private Integer situacaoLegal;
    private Boolean parcelado = Boolean.FALSE;
    private Boolean reparcelado = Boolean.FALSE;
    private Boolean cdaIndividual = Boolean.FALSE;
    private BigDecimal valor = BigDecimal.ZERO;
    private BigDecimal valorJuros = BigDecimal.ZERO;
    private BigDecimal valorMulta = BigDecimal.ZERO;
    private BigDecimal valorCorrecao = BigDecimal.ZERO;
}
