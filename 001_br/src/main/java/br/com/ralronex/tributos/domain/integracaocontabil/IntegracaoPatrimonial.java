/*
 * A persisted record of property-related movements bundled for accounting integration, owning its
 * items and turning them into three outgoing shapes. getValorTotal sums the item values, and
 * toSearchDto uses it for listing. toPayload carries only identity and status. toDto hands the
 * accounting side a header plus items merged by group key. getValorTotal and toDto both read the
 * lazily fetched item list, so they need it loaded or a live persistence context.
 */
package br.com.ralronex.tributos.domain.integracaocontabil;

import static java.math.BigDecimal.ZERO;
import static java.util.stream.Collectors.groupingBy;
import static java.util.stream.Collectors.reducing;
import static java.util.stream.Collectors.toList;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.metamodel.annotation.MetaModelIgnore;
import br.com.ralronex.tributos.dto.integracaocontabil.IntegracaoPatrimonialContabilidadeDTO;
import br.com.ralronex.tributos.dto.integracaocontabil.IntegracaoPatrimonialDTO;
import br.com.ralronex.tributos.dto.integracaocontabil.IntegracaoPatrimonialPayload;
import br.com.ralronex.tributos.dto.integracaocontabil.ItemIntegracaoPatrimonialContabilidadeDTO;
import br.com.ralronex.tributos.dto.integracaocontabil.SituacaoIntegracaoContabil;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Equality and hash code use only the id, so two instances with the same id are equal whatever
 * their other fields hold.
 */
@Data
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
@Entity
@Table(name = "integracaopatrimonial")
public class IntegracaoPatrimonial implements EloEntity<Long> {

	@Id
	@EqualsAndHashCode.Include
	@EloSequence(sequenceName = "seq_integracaopatrimonial")
	private Long id;

	@NotNull
	private Long entidade;

	@NotNull
	private Long exercicio;

	private LocalDate dataMovimento;

	@Enumerated(EnumType.STRING)
	private SituacaoIntegracaoContabil situacaoIntegracaoPatrimonial;

	/**
	 * The item rows depend on this record: removing an item from the list deletes its row, and the
	 * join column is non-null and not updatable, so an item cannot be moved to another record.
	 * JSON serialization of this entity skips the list.
	 */
	@JsonIgnore
	@MetaModelIgnore
	@OneToMany(cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.LAZY)
	@JoinColumn(name = "idintegracaopatrimonial", updatable = false, nullable = false)
	private List<ItemIntegracaoPatrimonial> itens = new ArrayList<>();

	private LocalDateTime dataSolicitacaoIntegracao;

	private String usuarioCpfCnpjIntegracao;

	private LocalDateTime dataEstornoIntegracao;

	@Column(name = "usrcpfcnpjestornointegracao")
	private String usuarioCpfCnpjEstornoIntegracao;

	/**
	 * Starts from zero and adds each item's value, so an empty list yields 0; items of 10.50 and
	 * 4.50 yield 15.00.
	 */
	public BigDecimal getValorTotal() {
		return itens.stream().map(ItemIntegracaoPatrimonial::getValor).reduce(ZERO, BigDecimal::add);
	}

	/**
	 * Exposes only the id and the integration status, for callers that just need to track state.
	 */
	public IntegracaoPatrimonialPayload toPayload() {
		IntegracaoPatrimonialPayload payload = new IntegracaoPatrimonialPayload();
		payload.setId(this.getId());
		payload.setSituacao(this.getSituacaoIntegracaoPatrimonial());
		return payload;
	}

	/**
	 * Listing view: it leaves out entity, fiscal year and the items themselves, but carries their
	 * summed total.
	 */
	public IntegracaoPatrimonialDTO toSearchDto() {
		IntegracaoPatrimonialDTO dto = new IntegracaoPatrimonialDTO();

		dto.setId(this.id);
		dto.setDataMovimento(this.dataMovimento);
		dto.setSituacaoIntegracaoPatrimonial(this.situacaoIntegracaoPatrimonial);
		dto.setDataSolicitacaoIntegracao(this.dataSolicitacaoIntegracao);
		dto.setUsuarioCpfCnpjIntegracao(this.usuarioCpfCnpjIntegracao);
		dto.setDataEstornoIntegracao(this.dataEstornoIntegracao);
		dto.setUsuarioCpfCnpjEstornoIntegracao(this.usuarioCpfCnpjEstornoIntegracao);
		dto.setValorTotal(this.getValorTotal());

		return dto;
	}

	/**
	 * Full view for accounting: it includes entity and fiscal year and the merged items, but no
	 * precomputed total.
	 */
	public IntegracaoPatrimonialContabilidadeDTO toDto() {
		IntegracaoPatrimonialContabilidadeDTO dto = new IntegracaoPatrimonialContabilidadeDTO();

		dto.setId(this.id);
		dto.setEntidade(this.entidade);
		dto.setExercicio(this.exercicio);
		dto.setDataMovimento(this.dataMovimento);
		dto.setSituacaoIntegracaoPatrimonial(this.situacaoIntegracaoPatrimonial);
		dto.setDataSolicitacaoIntegracao(this.dataSolicitacaoIntegracao);
		dto.setUsuarioCpfCnpjIntegracao(this.usuarioCpfCnpjIntegracao);
		dto.setDataEstornoIntegracao(this.dataEstornoIntegracao);
		dto.setUsuarioCpfCnpjEstornoIntegracao(this.usuarioCpfCnpjEstornoIntegracao);

		// combina os itens de mesma chave de agrupamento e ordena pelo tipo de movimento
		List<ItemIntegracaoPatrimonialContabilidadeDTO> itensAgrupados = this.itens.stream()
				.map(ItemIntegracaoPatrimonial::toDto)
				.collect(groupingBy(ItemIntegracaoPatrimonialContabilidadeDTO::buildGroupKey,
						reducing(ItemIntegracaoPatrimonialContabilidadeDTO::add)))
				.values().stream()
				.flatMap(Optional::stream)
				.sorted(Comparator.comparing(ItemIntegracaoPatrimonialContabilidadeDTO::getTipoMovimento))
				.collect(toList());

		// groupingBy never makes an empty group, so each reduced Optional holds a value and
		// flatMap only unwraps it. Group order comes from a hash map and is unspecified, which is
		// why the merged list is sorted by movement type afterwards. Entries that share a movement
		// type keep no guaranteed relative order.
		dto.setItens(itensAgrupados);

		return dto;
	}

}
