package br.com.ralronex.tributos.domain.mobiliario;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.metamodel.annotation.Caption;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.envers.Audited;
import org.hibernate.search.annotations.IndexedEmbedded;

/**
 * A version of a business's articles of association (contrato social) with its partners. The
 * versions of a cadastro are numbered by sequencia; the highest one is the current contract.
 */
@Entity
@Table(name = "TRIBCONTRATOSOCIAL")
@Audited
@Getter
@Setter
@EqualsAndHashCode(of = "id")
@ToString(of = {"id", "sequencia"})
@NoArgsConstructor
public class ContratoSocial implements EloEntity<Long>, Serializable {

	@Id
	@Column(name = "idkey")
	@EloSequence(sequenceName = "S_TRIBCONTRATOSOCIAL_ID", applyOnMerge = true)
	private Long id;

	@JsonIgnore
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "TRIBCADASTROMOBILIARIO_IDKEY", nullable = false)
	private CadastroMobiliario cadastroMobiliario;

	@Caption(value = "Sequência")
	private Long sequencia;

	@Caption(value = "Data do Contrato")
	private LocalDate dataContrato;

	@Caption(value = "Capital Social")
	private BigDecimal capitalSocial = BigDecimal.ZERO;

	/**
	 * Partners are saved with the contract, and dropping one from the list deletes its row.
	 */
	@IndexedEmbedded
	@OneToMany(cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.LAZY)
	@JoinColumn(name = "TRIBCONTRATOSOCIAL_IDKEY", nullable = false)
	@Caption(value = "Sócios")
	private final List<ContratoSocialPessoa> pessoas = new ArrayList<>();

	/**
	 * Sum of the partners' capital percentages; partners without one count as zero.
	 */
	@JsonIgnore
	public BigDecimal getTotalPercentualSocios() {
		return pessoas.stream()
				.map(ContratoSocialPessoa::getPercentualCapital)
				.filter(Objects::nonNull)
				.reduce(BigDecimal.ZERO, BigDecimal::add);
	}

	/**
	 * Takes the values and partners of the other contract. Partners with the same id are updated
	 * in place, new ones are added and missing ones removed. Id, cadastro and sequence stay.
	 */
	public ContratoSocial merge(ContratoSocial contratoSocial) {
		setDataContrato(contratoSocial.getDataContrato());
		setCapitalSocial(contratoSocial.getCapitalSocial());

		final List<ContratoSocialPessoa> merged = new ArrayList<>();
		contratoSocial.getPessoas().forEach(nova -> {
			final ContratoSocialPessoa existente = Objects.isNull(nova.getId()) ? null : pessoas.stream()
					.filter(pessoa -> nova.getId().equals(pessoa.getId()))
					.findFirst()
					.orElse(null);
			if (Objects.isNull(existente)) {
				merged.add(nova);
			} else {
				existente.merge(nova);
				merged.add(existente);
			}
		});
		pessoas.clear();
		pessoas.addAll(merged);
		return this;
	}
}
