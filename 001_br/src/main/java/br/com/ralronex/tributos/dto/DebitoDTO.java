/*
 * Holds one debt entry: the generic debt fields plus installment, contract, situation and amount
 * breakdown, and builds display text from them. A nonzero contract number selects a contract
 * label. Otherwise the exercise/guide/sub-debt text is used, which is null when the inherited
 * guide-description check fails. Child entries can be gathered under one entry, and values can be
 * summed into it.
 */
package br.com.ralronex.tributos.dto;

import br.com.ralronex.tributos.util.DateUtils;
import br.com.ralronex.tributos.ws.rest.dto.DebitoGenericDTO;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class DebitoDTO extends DebitoGenericDTO {

	private String descricaoSituacao;
	private Boolean emiteBloqueto;
	private Long parcela;
	private String situacao;
	private Long idParcelamento;
	private Long numeroContrato;
	private Integer anoContrato;
	private String tipoContrato;
	private Boolean proprio;
	private Long idDebito;
	private Integer numeroParcelas;
	/**
	 * Breakdown amounts start at zero rather than null.
	 */
	private BigDecimal valorJuros = BigDecimal.ZERO;
	private BigDecimal valorMulta = BigDecimal.ZERO;
	private BigDecimal valorCorrecao = BigDecimal.ZERO;
	private BigDecimal valorPrincipal = BigDecimal.ZERO;
	private BigDecimal valorDescontoJuros = BigDecimal.ZERO;
	private BigDecimal valorDescontoMulta = BigDecimal.ZERO;
	private BigDecimal valorDescontoCorrecao = BigDecimal.ZERO;
	private BigDecimal valorDescontoPrincipal = BigDecimal.ZERO;
	private List<DebitoDTO> debitos;
	private LocalDate vencimento;
	private LocalDate dataLancamento;
	private Integer situacaoLegal;

	public String getDescricaoVisualizacao() {
		// For example, contract 15 with contract year 7 gives "Contrato (15) de parcelamento - 7".
		return contemNumeroContrato() ?
				new StringBuilder("Contrato (").append(getNumeroContrato())
						.append(") de parcelamento").append(" - ")
						.append(getAnoContrato()).toString() :
				getFormatedDescricaoGuiaExercicio();
	}

	public String getDescricaoExercicio() {
		return getFormatedDescricaoGuiaExercicio();
	}

	private String getFormatedDescricaoGuiaExercicio() {
		return contemDescricaoGuia() ? String.format("%d %d-%s Sub-%d",
				getExercicio(), getGuiaRecolhimento(), getDescricaoGuia(),
				getSubDivida()) : null;
	}

	public Boolean contemIdParcelamento() {
		// Zero is treated as absent, the same as null.
		return idParcelamento != null && idParcelamento != 0;
	}

	public Boolean naoContemIdParcelamento() {
		return !contemIdParcelamento();
	}

	public Boolean contemNumeroContrato() {
		return numeroContrato != null && numeroContrato != 0;
	}

	public Boolean naoContemNumeroContrato() {
		return !contemNumeroContrato();
	}


	public void addDebito(DebitoDTO debito) {
		// The list is created on the first add, so debitos stays null until a child is added.
		if (debitos == null) {
			debitos = Lists.newArrayList();
		}
		debitos.add(debito);
	}

	public void somaValor(DebitoDTO debito) {
		// Only the inherited value is accumulated; the breakdown amounts are left unchanged.
		this.setValor(this.getValor().add(debito.getValor()));
	}

	public Boolean getVencido() {
		// Computed on each call from vencimento rather than stored.
		return DateUtils.isVencido(vencimento);
	}

}
