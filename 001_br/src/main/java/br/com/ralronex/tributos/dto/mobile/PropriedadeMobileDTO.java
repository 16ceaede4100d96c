/*
 * Describes one property or registration for a mobile view, with its owner, addresses,
 * business-licence details and the list of debts owed on it. Identity is the triple of
 * cadastroGeral, tipoCadastro and cpfCnpj. equals and hashCode use only these fields, so records
 * from several sources that share them count as one property. addAllDebitoMobileDTO merges
 * incoming debts by debt id. When a debt is already present, its installments go into the existing
 * debt through DebitoMobileDTO.addAllParcelaMobileDTO, which lets repeated loads be folded into a
 * single tree without duplicates.
 */
package br.com.ralronex.tributos.dto.mobile;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/**
 * When Jackson serializes this object, it leaves out null fields, so unset licence and date fields
 * do not appear in the output.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class PropriedadeMobileDTO {

	private Integer tipoCadastro;

	private Long cadastroGeral;

	private String nome;

	private String cpfCnpj;

	private EnderecoMobileDTO endereco;

	private EnderecoMobileDTO enderecoCorrespondencia;

	private Boolean possuiCotaUnica;

	/**
	 * Starts empty so debts can be merged in without first calling setDebitos.
	 */
	private List<DebitoMobileDTO> debitos = new ArrayList<>();

	private Long situacao;

	private String descSituacao;

	private String regimeFiscal;

	private Long numeroAlvara;

	private Long exercicioAlvara;

	private String atividadePrincipal;

	private String observacaoAlvara;

	private LocalDate dataAbertura;

	private LocalDate dataValidadeAlvara;

	private LocalDate dataEncerramento;

	private LocalDate dataUltimaFiscalizacao;

	private Boolean representanteLegal;

	/**
	 * Combines the same three fields that equals compares, with a null field counting as 0. If all
	 * three are null, the result is ((31 * 1 + 0) * 31 + 0) * 31 + 0 = 29791.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int cadastroGeralHashCode = 0;
		if (cadastroGeral != null) {
			cadastroGeralHashCode = cadastroGeral.hashCode();
		}

		int cpfCnpjHasCode = 0;
		if (cpfCnpj != null) {
			cpfCnpjHasCode = cpfCnpj.hashCode();
		}

		int tipoCadastroHashCode = 0;
		if (tipoCadastro != null) {
			tipoCadastroHashCode = tipoCadastro.hashCode();
		}

		int result = 1;
		result = prime * result + cadastroGeralHashCode;
		result = prime * result + cpfCnpjHasCode;
		result = prime * result + tipoCadastroHashCode;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		PropriedadeMobileDTO other = (PropriedadeMobileDTO) obj;
		// The checks short-circuit in this order, so cpfCnpj is compared only when the
		// registration number and type both match.
		return cadastroGeralEquals(other) && tipoCadastroEquals(other) && cpfCnpjEquals(other);
	}

	/**
	 * A null on both sides counts as a match; a null on one side only does not.
	 */
	private boolean cadastroGeralEquals(PropriedadeMobileDTO other) {
		if (cadastroGeral == null) {
			if (other.cadastroGeral != null)
				return false;
		} else if (!cadastroGeral.equals(other.cadastroGeral))
			return false;
		return true;
	}

	private boolean tipoCadastroEquals(PropriedadeMobileDTO other) {
		if (tipoCadastro == null) {
			if (other.tipoCadastro != null) {
				return false;
			}
		} else if (!tipoCadastro.equals(other.tipoCadastro)) {
			return false;
		}
		return true;
	}

	private boolean cpfCnpjEquals(PropriedadeMobileDTO other) {
		if (cpfCnpj == null) {
			if (other.cpfCnpj != null) {
				return false;
			}
		} else if (!cpfCnpj.equals(other.cpfCnpj)) {
			return false;
		}
		return true;
	}

	/**
	 * For each incoming debt, indexOf finds an existing debt with the same idDebito. If one
	 * exists, the incoming installments go into that existing object and the incoming debt object
	 * is dropped. Otherwise the incoming debt is appended by reference. For example, if the list
	 * holds debt 7 with installment A and debt 7 arrives with A and B, the list still holds one
	 * debt 7, now with A and B.
	 */
	public void addAllDebitoMobileDTO(List<DebitoMobileDTO> novosDebitos) {
		novosDebitos.forEach(novoDebito -> {
			Integer indexDebito = debitos.indexOf(novoDebito);
			if (indexDebito >= 0) {
				// Only the installments are merged; the existing debt keeps its own valor and
				// descricaoVisualizacao.
				debitos.get(indexDebito).addAllParcelaMobileDTO(novoDebito.getParcelas());
			} else {
				debitos.add(novoDebito);
			}
		});
	}

	public EnderecoMobileDTO getEnderecoCorrespondencia() {
		return enderecoCorrespondencia;
	}

	public List<DebitoMobileDTO> getDebitos() {
		return debitos;
	}

	/**
	 * Keeps the given list by reference, so later merges add to the caller's list.
	 */
	public void setDebitos(List<DebitoMobileDTO> debitos) {
		this.debitos = debitos;
	}

	public void setEnderecoCorrespondencia(EnderecoMobileDTO enderecoCorrespondencia) {
		this.enderecoCorrespondencia = enderecoCorrespondencia;
	}

	public EnderecoMobileDTO getEndereco() {
		return endereco;
	}

	public Boolean getPossuiCotaUnica() {
		return possuiCotaUnica;
	}

	public void setPossuiCotaUnica(Boolean possuiCotaUnica) {
		this.possuiCotaUnica = possuiCotaUnica;
	}

	public void setEndereco(EnderecoMobileDTO endereco) {
		this.endereco = endereco;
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

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public String getCpfCnpj() {
		return cpfCnpj;
	}

	public void setCpfCnpj(String cpfCnpj) {
		this.cpfCnpj = cpfCnpj;
	}

	public Long getSituacao() {
		return situacao;
	}

	public void setSituacao(Long situacao) {
		this.situacao = situacao;
	}

	public String getDescSituacao() {
		return descSituacao;
	}

	public void setDescSituacao(String descSituacao) {
		this.descSituacao = descSituacao;
	}

	public String getRegimeFiscal() {
		return regimeFiscal;
	}

	public void setRegimeFiscal(String regimeFiscal) {
		this.regimeFiscal = regimeFiscal;
	}

	public Long getNumeroAlvara() {
		return numeroAlvara;
	}

	public void setNumeroAlvara(Long numeroAlvara) {
		this.numeroAlvara = numeroAlvara;
	}

	public Long getExercicioAlvara() {
		return exercicioAlvara;
	}

	public void setExercicioAlvara(Long exercicioAlvara) {
		this.exercicioAlvara = exercicioAlvara;
	}

	public String getAtividadePrincipal() {
		return atividadePrincipal;
	}

	public void setAtividadePrincipal(String atividadePrincipal) {
		this.atividadePrincipal = atividadePrincipal;
	}

	public String getObservacaoAlvara() {
		return observacaoAlvara;
	}

	public void setObservacaoAlvara(String observacaoAlvara) {
		this.observacaoAlvara = observacaoAlvara;
	}

	public LocalDate getDataAbertura() {
		return dataAbertura;
	}

	public void setDataAbertura(LocalDate dataAbertura) {
		this.dataAbertura = dataAbertura;
	}

	public LocalDate getDataValidadeAlvara() {
		return dataValidadeAlvara;
	}

	public void setDataValidadeAlvara(LocalDate dataValidadeAlvara) {
		this.dataValidadeAlvara = dataValidadeAlvara;
	}

	public LocalDate getDataEncerramento() {
		return dataEncerramento;
	}

	public void setDataEncerramento(LocalDate dataEncerramento) {
		this.dataEncerramento = dataEncerramento;
	}

	public LocalDate getDataUltimaFiscalizacao() {
		return dataUltimaFiscalizacao;
	}

	public void setDataUltimaFiscalizacao(LocalDate dataUltimaFiscalizacao) {
		this.dataUltimaFiscalizacao = dataUltimaFiscalizacao;
	}

	public Boolean getRepresentanteLegal() {
		return representanteLegal;
	}

	public void setRepresentanteLegal(Boolean representanteLegal) {
		this.representanteLegal = representanteLegal;
	}

}
