/*
 * Holds one open debt installment for a special bill. The static from method copies keys, dates,
 * flags and eight money amounts from a DebitoEmAbertoDTO, and derived getters then compute totals
 * from those amounts. Four amounts are charges (principal, fine, interest, correction), each with
 * a matching discount, and every derived value is charges minus discounts. Lombok generates the
 * no-argument constructor, accessors, equals, hashCode and toString. sameCadastroGeral compares
 * two instances by registration type and number.
 */
package br.com.ralronex.tributos.dto.boleto;

import br.com.ralronex.tributos.domain.TipoCadastro;
import br.com.ralronex.tributos.dto.DebitoEmAbertoDTO;
import br.com.ralronex.tributos.dto.SituacaoLegal;

import java.math.BigDecimal;
import java.time.LocalDate;

import lombok.Data;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@Data
public class BoletoEspecialDebitoDTO {
    private TipoCadastro tipoCadastro;
    private Long cadastroGeral;
    private Long exercicio;
    private Long divida;
    private Long subDivida;
    private Long parcela;
    private String tributo;
    private Long idDebitoParcelaReceita;
    private Long idDebito;
    private LocalDate dataVencimento;
    /**
     * Money fields start at zero, so the derived getters can add them on an instance filled only
     * through setters. The from method replaces each one with whatever the source getter returns.
     */
    private BigDecimal valorPrincipal = BigDecimal.ZERO;
    private BigDecimal valorMulta = BigDecimal.ZERO;
    private BigDecimal valorJuros = BigDecimal.ZERO;
    private BigDecimal valorCorrecao = BigDecimal.ZERO;
    private BigDecimal valorDescontoPrincipal = BigDecimal.ZERO;
    private BigDecimal valorDescontoMulta = BigDecimal.ZERO;
    private BigDecimal valorDescontoJuros = BigDecimal.ZERO;
    private BigDecimal valorDescontoCorrecao = BigDecimal.ZERO;
    private LocalDate dataLancamento;
    private LocalDate dataPrimeiraParcela;
    private Long formaCorrecao;
    private Boolean parcelado;
    private Boolean emiteBoleto;
    private Long tipoSituacaoParcela;
    private SituacaoLegal situacaoLegal;

    /**
     * Adds the four discount amounts in a fixed order. For example, discounts of 10, 1, 0 and 0
     * give 11.
     */
    public BigDecimal getValorDescontos() {
        return valorDescontoPrincipal.add(valorDescontoMulta)
                .add(valorDescontoJuros)
                .add(valorDescontoCorrecao);
    }

    /**
     * Adds the four charge amounts before any discount. For example, 100 + 10 + 5 + 2 gives 117.
     */
    public BigDecimal getValorTotalSemDesconto() {
        return valorPrincipal.add(valorMulta)
                .add(valorJuros)
                .add(valorCorrecao);
    }

    /**
     * Net amount is the gross total minus the summed discounts. With the figures above, 117 - 11
     * gives 106.
     */
    public BigDecimal getValorTotal() {
        return getValorTotalSemDesconto().subtract(getValorDescontos());
    }

    /**
     * Calls equals on this instance's own fields, so tipoCadastro and cadastroGeral must be
     * non-null here. Long values are compared by value, not by identity.
     */
    public Boolean sameCadastroGeral(BoletoEspecialDebitoDTO other) {
        return tipoCadastro.equals(other.tipoCadastro)
                && cadastroGeral.equals(other.cadastroGeral);
    }

    public static BoletoEspecialDebitoDTO from(
            DebitoEmAbertoDTO debitoEmAbertoDTO
    ) {
        BoletoEspecialDebitoDTO boletoEspecialDebitoDTO = new BoletoEspecialDebitoDTO();
        // The source holds the registration type as a raw value, and fromValue turns it into the
        // TipoCadastro enum.
        boletoEspecialDebitoDTO.tipoCadastro = TipoCadastro.fromValue(debitoEmAbertoDTO.getTipoCadastro());
        boletoEspecialDebitoDTO.cadastroGeral = debitoEmAbertoDTO.getCadastroGeral();
        boletoEspecialDebitoDTO.exercicio = debitoEmAbertoDTO.getExercicio();
        boletoEspecialDebitoDTO.divida = debitoEmAbertoDTO.getDivida();
        boletoEspecialDebitoDTO.subDivida = debitoEmAbertoDTO.getSubDivida();
        boletoEspecialDebitoDTO.parcela = debitoEmAbertoDTO.getParcela();
        boletoEspecialDebitoDTO.tributo = debitoEmAbertoDTO.getTributo();
        boletoEspecialDebitoDTO.idDebitoParcelaReceita = debitoEmAbertoDTO.getIdDebitoParcelaReceita();
        boletoEspecialDebitoDTO.idDebito = debitoEmAbertoDTO.getIdDebito();
        boletoEspecialDebitoDTO.dataVencimento = debitoEmAbertoDTO.getDataVencimento();
        boletoEspecialDebitoDTO.valorPrincipal = debitoEmAbertoDTO.getValorPrincipal();
        boletoEspecialDebitoDTO.valorMulta = debitoEmAbertoDTO.getValorMulta();
        boletoEspecialDebitoDTO.valorJuros = debitoEmAbertoDTO.getValorJuros();
        boletoEspecialDebitoDTO.valorCorrecao = debitoEmAbertoDTO.getValorCorrecao();
        boletoEspecialDebitoDTO.valorDescontoPrincipal = debitoEmAbertoDTO.getValorDescontoPrincipal();
        boletoEspecialDebitoDTO.valorDescontoMulta = debitoEmAbertoDTO.getValorDescontoMulta();
        boletoEspecialDebitoDTO.valorDescontoJuros = debitoEmAbertoDTO.getValorDescontoJuros();
        boletoEspecialDebitoDTO.valorDescontoCorrecao = debitoEmAbertoDTO.getValorDescontoCorrecao();
        boletoEspecialDebitoDTO.dataLancamento = debitoEmAbertoDTO.getDataLancamento();
        boletoEspecialDebitoDTO.dataPrimeiraParcela = debitoEmAbertoDTO.getDataPrimeiraParcela();
        boletoEspecialDebitoDTO.formaCorrecao = debitoEmAbertoDTO.getFormaCorrecao();
        // An installment counts as parcelado when the source marks it either parcelado or
        // reparcelado.
        boletoEspecialDebitoDTO.parcelado = debitoEmAbertoDTO.getParcelado() || debitoEmAbertoDTO.getReparcelado();
        // Converts the source's raw legal-status value through SituacaoLegal.fromValue.
        boletoEspecialDebitoDTO.situacaoLegal = SituacaoLegal.fromValue(debitoEmAbertoDTO.getSituacaoLegal());
        boletoEspecialDebitoDTO.emiteBoleto = debitoEmAbertoDTO.getEmiteBoleto();
        boletoEspecialDebitoDTO.tipoSituacaoParcela = debitoEmAbertoDTO.getTipoSituacaoParcela();
        return boletoEspecialDebitoDTO;
    }

    /**
     * Net principal after its own discount only. For example, 100 - 10 gives 90.
     */
    public BigDecimal getValorPrincipalComDesconto() {
        return valorPrincipal.subtract(valorDescontoPrincipal);
    }

    public BigDecimal getValorMultaComDesconto() {
        return valorMulta.subtract(valorDescontoMulta);
    }

    public BigDecimal getValorJurosComDesconto() {
        return valorJuros.subtract(valorDescontoJuros);
    }

    /**
     * Like the other ComDesconto getters, this subtracts only the matching discount, so the four
     * results add up to getValorTotal.
     */
    public BigDecimal getValorCorrecaoComDesconto() {
        return valorCorrecao.subtract(valorDescontoCorrecao);
    }
}
