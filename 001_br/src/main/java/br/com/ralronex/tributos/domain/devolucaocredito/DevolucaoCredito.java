/*
 * JPA entity for one credit refund (table tribDevolucaoCredito). It holds the refund amount,
 * status, type and key dates, the destination bank details, the correction settings and the list
 * of refund items. Lombok generates the accessors, and equality uses only the id. Saving or
 * deleting a refund cascades to its items.
 */
package br.com.ralronex.tributos.domain.devolucaocredito;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.converter.BooleanToStringConverter;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.tributos.converter.SituacaoDevolucaoCreditoConverter;
import br.com.ralronex.tributos.converter.TipoDevolucaoCreditoConverter;
import br.com.ralronex.tributos.domain.Banco;
import br.com.ralronex.tributos.domain.ContaBancaria;
import br.com.ralronex.tributos.domain.FormaCorrecao;
import br.com.ralronex.tributos.domain.MotivoDeducao;
import br.com.ralronex.tributos.domain.Pessoa;
import br.com.ralronex.tributos.domain.SituacaoDevolucaoCredito;
import br.com.ralronex.tributos.domain.TipoDevolucaoCredito;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import lombok.AccessLevel;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.FieldDefaults;

import org.hibernate.annotations.JoinColumnOrFormula;
import org.hibernate.annotations.JoinColumnsOrFormulas;
import org.hibernate.annotations.JoinFormula;
import org.hibernate.validator.constraints.Length;

@FieldDefaults(level = AccessLevel.PRIVATE)
@Data
@EqualsAndHashCode(of = "id")
@Entity
@Table(name = "tribDevolucaoCredito")
public class DevolucaoCredito implements EloEntity<Long>, Serializable {

	/**
	 * Surrogate key, filled from sequence s05IDDevolucaoCredito. It is the only field Lombok's
	 * equals and hashCode use, so two unsaved instances whose id is still null compare equal.
	 */
	@Id
	@EloSequence(sequenceName = "s05IDDevolucaoCredito")
	@Column(name = "IDDEVOLUCAOCREDITO")
	Long id;
	
	/**
	 * Business number drawn from its own sequence, separate from the key above.
	 */
	@EloSequence(sequenceName = "s05DevolucaoCredito")
	Long devolucaocredito;

	Long entidade;

	Long exercicio;

	Long idProcesso;

	String usuario;

	/**
	 * Bean validation rejects a refund whose amount is null.
	 */
	@NotNull
	BigDecimal valorDevolucao;

	/**
	 * Free-text notes, each limited to 1000 characters by validation.
	 */
	@Length(max = 1000)
	String observacao;

	@Length(max = 1000)
	String obsNotificacao;

	@Length(max = 1000)
	String obsParecer;

	LocalDate data;

	LocalDate dataInclusao;

	LocalDate dataCancelamento;

	/**
	 * Situacao and tipo are stored through converters, so the column values are whatever those
	 * converters produce rather than enum names or ordinals.
	 */
	@Convert(converter = SituacaoDevolucaoCreditoConverter.class)
	SituacaoDevolucaoCredito situacao;

	@Convert(converter = TipoDevolucaoCreditoConverter.class)
	TipoDevolucaoCredito tipo;

	@OneToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "motivoDesconto", referencedColumnName = "motivoDesconto")
	MotivoDeducao motivoDesconto;

	/**
	 * The bank account is matched on two columns. The entidade column is read through a formula,
	 * and only the contaBancaria column is written from this association. To point at another
	 * entity's account, entidade must be set as well.
	 */
	@ManyToOne
	@JoinColumnsOrFormulas(value = {
			@JoinColumnOrFormula(formula = @JoinFormula(value = "entidade", referencedColumnName = "entidade")),
			@JoinColumnOrFormula(column = @JoinColumn(name = "contaBancaria", referencedColumnName = "contaBancaria")), })
	ContaBancaria contaBancaria;

	@ManyToOne
	@JoinColumn(name = "bancoCredito", referencedColumnName = "banco")
	Banco bancoCredito;

	String agenciaCredito;

	@Length(max = 15)
	String contaCredito;

	@OneToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "pessoaCredito", referencedColumnName = "pessoa")
	Pessoa pessoaCredito;

	@Length(max = 10)
	String contaOperacao;

	/**
	 * Stored as a string column through BooleanToStringConverter, not as a native boolean.
	 */
	@Convert(converter = BooleanToStringConverter.class)
	Boolean efetuarCorrecao;

	LocalDate dataCorrecao;

	@OneToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "formaCorrecao", referencedColumnName = "formaCorrecao")
	FormaCorrecao formaCorrecao;

        /**
         * Each item owns the link through id.devolucaoCredito in its embedded key. Because of
         * orphanRemoval, removing an item from this list deletes its row. Modify this list in
         * place; replacing it with another collection through the generated setter can make
         * Hibernate fail on flush.
         */
        @OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL, mappedBy = "id.devolucaoCredito", orphanRemoval = true)
	List<DevolucaoCreditoItem> itens = new ArrayList<>();

}
