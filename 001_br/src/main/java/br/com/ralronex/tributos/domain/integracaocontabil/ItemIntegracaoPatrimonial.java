/*
 * A single line of a property integration record, with constructors to and from DTOs. from builds
 * an unsaved entity from an inbound DTO, converting the two coded fields into enums. toDto
 * produces the lighter accounting DTO that the owning record merges by group key. Identifiers tied
 * to the debt are stored but not passed on to that DTO.
 */
package br.com.ralronex.tributos.domain.integracaocontabil;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.tributos.dto.ClassificacaoTributo;
import br.com.ralronex.tributos.dto.SituacaoLegal;
import br.com.ralronex.tributos.dto.integracaocontabil.ItemIntegracaoPatrimonialContabilidadeDTO;
import br.com.ralronex.tributos.dto.integracaocontabil.ItemIntegracaoPatrimonialDTO;
import br.com.ralronex.tributos.dto.integracaocontabil.TipoMovimentoPatrimonial;

import java.math.BigDecimal;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
@Entity
@Table(name = "itemintegracaopatrimonial")
public class ItemIntegracaoPatrimonial implements EloEntity<Long> {

	/**
	 * Not set by from; a fresh entity gets its id from the named sequence when persisted.
	 */
	@Id
	@EqualsAndHashCode.Include
	@EloSequence(sequenceName = "seq_itemintegracaopatrimonial", applyOnMerge = true)
	private Long id;

	/**
	 * The owning record sorts its merged accounting items by this value.
	 */
	@Enumerated(EnumType.STRING)
	private TipoMovimentoPatrimonial tipoMovimento;

	private Long tipoOperacaoDeducao;

	private String tributo;

	private String descricaoTributo;

	private ClassificacaoTributo classificacaoTributo;

	private SituacaoLegal situacaoLegal;

	/**
	 * Summed by the owning record for its total, so each item is expected to carry a value.
	 */
	private BigDecimal valor;

	private Long idDebito;

	private Long tipoDeducao;

	private Long tipoTributo;

	private Long idDebitoParcelaReceita;

	/**
	 * The DTO's situacaoLegal must not be null, because intValue is called on it before the
	 * lookup.
	 */
	public static ItemIntegracaoPatrimonial from(ItemIntegracaoPatrimonialDTO dto) {
		ItemIntegracaoPatrimonial entity = new ItemIntegracaoPatrimonial();

		entity.setTipoMovimento(dto.getTipoMovimento());
		entity.setTipoOperacaoDeducao(dto.getTipoOperacaoDeducao());
		entity.setTributo(dto.getTributo());
		entity.setDescricaoTributo(dto.getDescricaoTributo());
		entity.setClassificacaoTributo(ClassificacaoTributo.fromValue(dto.getClassificacaoTributo()));
		entity.setSituacaoLegal(SituacaoLegal.fromValue(dto.getSituacaoLegal().intValue()));
		entity.setValor(dto.getValor());
		entity.setIdDebito(dto.getIdDebito());
		entity.setTipoDeducao(dto.getTipoDeducao());
		entity.setTipoTributo(dto.getTipoTributo());
		entity.setIdDebitoParcelaReceita(dto.getIdDebitoParcelaReceita());

		return entity;
	}

	/**
	 * The id, idDebito, tipoDeducao and idDebitoParcelaReceita are not copied. Entries built here
	 * therefore cannot be told apart by debt when the owning record merges them.
	 */
	public ItemIntegracaoPatrimonialContabilidadeDTO toDto() {
		ItemIntegracaoPatrimonialContabilidadeDTO dto = new ItemIntegracaoPatrimonialContabilidadeDTO();

		dto.setTipoMovimento(this.tipoMovimento);
		dto.setTipoOperacaoDeducao(this.tipoOperacaoDeducao);
		dto.setTributo(this.tributo);
		dto.setDescricaoTributo(this.descricaoTributo);
		dto.setClassificacaoTributo(this.classificacaoTributo);
		dto.setSituacaoLegal(this.situacaoLegal);
		dto.setValor(this.valor);
		dto.setTipoTributo(this.tipoTributo);

		return dto;
	}

}
