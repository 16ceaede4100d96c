/*
 * Builds a calculation summary from a Calculo entity. The one-argument of copies the entity's
 * fields. The three-argument of calls it first, then sets both totals and derives the net total.
 * The totals are never read from the entity itself.
 */
package br.com.ralronex.tributos.calculo.dto;

import br.com.ralronex.tributos.calculo.domain.Calculo;
import br.com.ralronex.tributos.calculo.domain.SituacaoCalculo;
import br.com.ralronex.tributos.calculo.domain.TipoCalculo;
import br.com.ralronex.tributos.domain.TipoDivida;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Optional;

import lombok.Data;

/**
 * Summary of a calculation with its totals. totalCalculado and totalIsencoes are only filled by
 * the overload that receives them; the net total is their difference.
 */
@Data
public class CalculoResumoDTO {

    private Long id;
    private TipoCalculo tipo;
    private SituacaoCalculo situacao;
    private String descricaoSituacao;
    private Long exercicio;
    private TipoDivida tipoDivida;
    private String dividas;
    private String filtroCadastro;
    private LocalDate dataCalculo;
    private LocalDate dataLancamento;
    private String usuario;
    private String usuarioGeracaoDebito;
    private LocalDate dataGeracaoDebito;
    private String usuarioCancelamento;
    private LocalDate dataCancelamento;
    private Boolean constituido;
    private Long totalCadastros;
    private Long totalCadastrosComInconsistencia;
    private Boolean necessitaConfigurarFormasPagamento;
    /**
     * Starts at zero, so a summary built with the one-argument of reports zero totals rather than
     * nulls.
     */
    private BigDecimal totalCalculado = BigDecimal.ZERO;
    private BigDecimal totalIsencoes = BigDecimal.ZERO;
    private BigDecimal totalLiquido = BigDecimal.ZERO;

    public static CalculoResumoDTO of(Calculo calculo) {
        CalculoResumoDTO dto = new CalculoResumoDTO();
        dto.setId(calculo.getId());
        dto.setTipo(calculo.getTipo());
        dto.setSituacao(calculo.getSituacao());
        // Null when the calculation has no situation, instead of failing on the description
        // lookup.
        dto.setDescricaoSituacao(Optional.ofNullable(calculo.getSituacao()).map(SituacaoCalculo::getDescricao).orElse(null));
        dto.setExercicio(calculo.getExercicio());
        dto.setTipoDivida(calculo.getTipoDivida());
        // Takes the entity's debt filter text as is; no list of debts is built here.
        dto.setDividas(calculo.getFiltroDivida());
        dto.setFiltroCadastro(calculo.getFiltroCadastro());
        dto.setDataCalculo(calculo.getDataCalculo());
        dto.setDataLancamento(calculo.getDataLancamento());
        dto.setUsuario(calculo.getUsuario());
        dto.setUsuarioGeracaoDebito(calculo.getUsuarioGeracaoDebito());
        dto.setDataGeracaoDebito(calculo.getDataGeracaoDebito());
        dto.setUsuarioCancelamento(calculo.getUsuarioCancelamento());
        dto.setDataCancelamento(calculo.getDataCancelamento());
        dto.setConstituido(calculo.getConstituido());
        dto.setTotalCadastros(calculo.getTotalCadastros());
        dto.setTotalCadastrosComInconsistencia(calculo.getTotalCadastrosComInconsistencia());
        dto.setNecessitaConfigurarFormasPagamento(calculo.getNecessitaConfigurarFormasPagamento());
        return dto;
    }

    /**
     * The totals come from the caller, which must compute them; this overload only fills them in
     * and subtracts.
     */
    public static CalculoResumoDTO of(Calculo calculo, BigDecimal totalCalculado, BigDecimal totalIsencoes) {
        CalculoResumoDTO dto = of(calculo);
        // A null total counts as zero, so the subtraction below never meets a null.
        dto.setTotalCalculado(Optional.ofNullable(totalCalculado).orElse(BigDecimal.ZERO));
        dto.setTotalIsencoes(Optional.ofNullable(totalIsencoes).orElse(BigDecimal.ZERO));
        // Example: calculated 1500.00 with exemptions 200.00 gives 1300.00; a null calculated
        // total with exemptions 50.00 gives -50.00.
        dto.setTotalLiquido(dto.getTotalCalculado().subtract(dto.getTotalIsencoes()));
        return dto;
    }
}
