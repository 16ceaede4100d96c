/*
 * Holds one debt for a mobile view: its year, registration type and number, ids, display text,
 * amount and installment list. Only idDebito takes part in equals and hashCode, so two entries
 * with the same debt id count as the same debt whatever their other fields. addAllParcelaMobileDTO
 * merges a batch of installments into this debt and skips any already present.
 */
package br.com.ralronex.tributos.dto.mobile;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class DebitoMobileDTO {

	private Integer exercicio;

	private Integer tipoCadastro;

	private Long cadastroGeral;

	private Long idDebito;

	private Long idParcelamento;

	private String descricaoVisualizacao;

	/**
	 * Starts at zero rather than null, so a debt built without a setter still has an amount.
	 */
	private BigDecimal valor = BigDecimal.ZERO;

	/**
	 * Starts empty so addAllParcelaMobileDTO can append without a prior setParcelas call.
	 */
	private List<DebitoParcelaMobileDTO> parcelas = new ArrayList<>();

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hashes only idDebito, matching equals; a null id hashes as 0, giving 31 * 1 + 0 = 31.
		result = prime * result + ((idDebito == null) ? 0 : idDebito.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		DebitoMobileDTO other = (DebitoMobileDTO) obj;
		// Two entries whose ids are both null are equal.
		if (idDebito == null) {
			if (other.idDebito != null)
				return false;
		} else if (!idDebito.equals(other.idDebito))
			return false;
		return true;
	}

	/**
	 * Appends each new installment unless an equal one is already in the list. indexOf uses the
	 * installment class's equals. A duplicate inside the batch is also skipped once its first copy
	 * has been added.
	 */
	public void addAllParcelaMobileDTO(List<DebitoParcelaMobileDTO> novasParcelas) {
		novasParcelas.forEach(novaParcela -> {
			boolean parcelaJaExiste = parcelas.indexOf(novaParcela) >= 0;
			if (!parcelaJaExiste) {
				parcelas.add(novaParcela);
			}
		});
	}

	public Integer getExercicio() {
		return exercicio;
	}

	public void setExercicio(Integer exercicio) {
		this.exercicio = exercicio;
	}

	public List<DebitoParcelaMobileDTO> getParcelas() {
		return parcelas;
	}

	/**
	 * Keeps the given list by reference, so later merges write into the caller's list.
	 */
	public void setParcelas(List<DebitoParcelaMobileDTO> parcelas) {
		this.parcelas = parcelas;
	}

	public Long getIdParcelamento() {
		return idParcelamento;
	}

	public void setIdParcelamento(Long idParcelamento) {
		this.idParcelamento = idParcelamento;
	}

	public Integer getTipoCadastro() {
		return tipoCadastro;
	}

	public void setTipoCadastro(Integer tipoCadastro) {
		this.tipoCadastro = tipoCadastro;
	}

	public Long getCadastroGeral() {
		return cadastroGeral;
	}

	public void setCadastroGeral(Long cadastroGeral) {
		this.cadastroGeral = cadastroGeral;
	}

	public Long getIdDebito() {
		return idDebito;
	}

	public void setIdDebito(Long idDebito) {
		this.idDebito = idDebito;
	}

	public String getDescricaoVisualizacao() {
		return descricaoVisualizacao;
	}

	public void setDescricaoVisualizacao(String descricaoVisualizacao) {
		this.descricaoVisualizacao = descricaoVisualizacao;
	}

	public BigDecimal getValor() {
		return valor;
	}

	public void setValor(BigDecimal valor) {
		this.valor = valor;
	}

}
