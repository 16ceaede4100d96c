/*
 * JPA entity for a row of tribprojeto keyed by the embedded ProjetoPK. It links a project to its
 * registry entry, people, processes, exemption, situation, work type and a replaced project, all
 * fetched lazily. It owns item, responsible, note and debit rows through cascading lists that
 * delete orphans. Two computed getters, hidden from JSON, total the linked debits and pick the
 * next responsible sequence from the loaded children.
 */
package br.com.ralronex.tributos.domain.projeto;

import br.com.ralronex.core.converter.BooleanToStringConverter;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.tributos.converter.projeto.SituacaoAprovacaoTaxaConverter;
import br.com.ralronex.tributos.converter.projeto.TipoVinculoProjetoConverter;
import br.com.ralronex.tributos.domain.CadastroGeral;
import br.com.ralronex.tributos.domain.Debito;
import br.com.ralronex.tributos.domain.Isencao;
import br.com.ralronex.tributos.domain.Pessoa;
import br.com.ralronex.tributos.domain.protocolo.Processo;
import br.com.ralronex.tributos.enums.OpcaoPagamento;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;

import javax.persistence.CascadeType;
import javax.persistence.Convert;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.hibernate.annotations.JoinColumnOrFormula;
import org.hibernate.annotations.JoinColumnsOrFormulas;
import org.hibernate.annotations.JoinFormula;

/**
 * Equality, hashing and toString use only id, so they don't touch the lazy associations or the
 * child lists.
 */
@Data
@ToString(of = "id")
@EqualsAndHashCode(of = "id")
@Entity
@Table(name = "tribprojeto")
public class Projeto implements EloEntity<ProjetoPK> {

	@EmbeddedId
	private ProjetoPK id;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumns({
		@JoinColumn(name = "tipocadastro", referencedColumnName = "tipocadastro"),
		@JoinColumn(name = "cadastrogeral", referencedColumnName = "cadastrogeral")
	})
	private CadastroGeral cadastroGeral;
	
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "tipoprojeto")
	private TipoProjeto tipoProjeto;
	
	/**
	 * The entidade part of the join is a formula read from this row's own entidade column, so
	 * Hibernate does not write it through this link; setting processo updates only
	 * exercicioprotocolo and idprocesso, and entidade must already match the process.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumnsOrFormulas({
		@JoinColumnOrFormula(formula = @JoinFormula(value="entidade", referencedColumnName="entidade")),
		@JoinColumnOrFormula(column = @JoinColumn(name = "exercicioprotocolo", referencedColumnName = "exercicio")),
		@JoinColumnOrFormula(column = @JoinColumn(name = "idprocesso", referencedColumnName = "idprocesso"))
	})
	private Processo processo;
	
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumnsOrFormulas({
		@JoinColumnOrFormula(formula = @JoinFormula(value="entidade", referencedColumnName="entidade")),
		@JoinColumnOrFormula(column = @JoinColumn(name = "exercicioprotocoloisencao", referencedColumnName = "exercicio")),
		@JoinColumnOrFormula(column = @JoinColumn(name = "idprocessoisencao", referencedColumnName = "idprocesso"))
	})
	private Processo processoIsencao;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "pessoaresponsavel", referencedColumnName = "pessoa")
	private Pessoa responsavel;
	
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "pessoa", referencedColumnName = "pessoa")
	private Pessoa pessoa;
	
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "isencao", referencedColumnName = "isencao")
	private Isencao isencao;
	
	/**
	 * Self-reference built the same way: the replaced project shares this row's entidade and is
	 * found through exercicioprojetosubstituido and projetosubstituido.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumnsOrFormulas({
		@JoinColumnOrFormula(formula = @JoinFormula(value="entidade", referencedColumnName="entidade")),
		@JoinColumnOrFormula(column = @JoinColumn(name = "exercicioprojetosubstituido", referencedColumnName = "exercicio")),
		@JoinColumnOrFormula(column = @JoinColumn(name = "projetosubstituido", referencedColumnName = "projeto"))
	})
	private Projeto projetoSubstituido;
	
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "situacao", referencedColumnName = "situacaoprojeto")
	private SituacaoProjeto situacao;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "tipoobra", referencedColumnName = "idtipoobra")
	private TipoObra tipoObra;
	
	/**
	 * Each child list is mapped by the child's projeto field, and ignoring that property in JSON
	 * stops a child from serializing its parent back. With orphanRemoval, taking an element out of
	 * the list deletes its row on flush; change the list in place rather than assigning a new one,
	 * which Hibernate rejects for orphan-removing collections.
	 */
	@JsonIgnoreProperties("projeto")
	@OneToMany(mappedBy = "projeto", cascade = CascadeType.ALL, orphanRemoval = true)
	private List<ProjetoItem> itens;
	
	@JsonIgnoreProperties("projeto")
	@OneToMany(mappedBy = "projeto", cascade = CascadeType.ALL, orphanRemoval = true)
	private List<ProjetoResponsavel> responsaveis;
	
	@JsonIgnoreProperties("projeto")
	@OneToMany(mappedBy = "projeto", cascade = CascadeType.ALL, orphanRemoval = true)
	private List<ProjetoObservacao> observacoes;

	@JsonIgnoreProperties("projeto")
	@OneToMany(mappedBy = "projeto", cascade = CascadeType.ALL, orphanRemoval = true)
	private List<ProjetoDebito> debitos;
	
	@Convert(converter = TipoVinculoProjetoConverter.class)
	private TipoVinculoProjeto tipoVinculo;

	private String art;

	private String rrt;

	private BigDecimal area;

	private String nomeObra;
	
	private OpcaoPagamento opcaoPagamento;
	
	/**
	 * Defaults to false only for objects built with new; a loaded row sets it from its column
	 * through the converter.
	 */
	@Convert(converter = BooleanToStringConverter.class)
	private Boolean integraIss=false;
	
	@Convert(converter = SituacaoAprovacaoTaxaConverter.class)
	private SituacaoAprovacaoTaxa aprovacaoIsencaoRemissaoTaxa;
	
	@Convert(converter = SituacaoAprovacaoTaxaConverter.class)
	private SituacaoAprovacaoTaxa aprovacaoIsencaoRemissaoAlvara;
	
	@Convert(converter = SituacaoAprovacaoTaxaConverter.class)
	private SituacaoAprovacaoTaxa aprovacaoIsencaoRemissaoIss;
	
	@Convert(converter = SituacaoAprovacaoTaxaConverter.class)
	private SituacaoAprovacaoTaxa aprovacaoIsencaoRemissaoHabite;
	
	/**
	 * Adds each linked debit's total onto ZERO, so an empty list gives 0 and debits of 10.50 and
	 * 4.50 give 15.00. The list and every total must be non-null.
	 */
	@JsonIgnore
	public BigDecimal getValorTotalDebitos() {
		return debitos
				.stream()
				.map(ProjetoDebito::getDebito)
				.map(Debito::getValorTotalDebito)
				.reduce(BigDecimal.ZERO, BigDecimal::add);
	}
	
	/**
	 * Skips responsibles whose id or sequence is still null, takes the largest sequence and adds
	 * one, or returns 1 when none qualify; sequences 1 and 3 give 4, and 2 stays unused. Two calls
	 * made before a new responsible gets its sequence return the same number.
	 */
	@JsonIgnore
	public Long getNextSequenciaResponsavel() {
		
		return responsaveis.stream()
			.filter(r -> Objects.nonNull(r.getId()) && Objects.nonNull(r.getId().getSequencia()))
			.map(ProjetoResponsavel::getId)
			.map(ProjetoResponsavelPK::getSequencia)
			.max(Long::compare)
			.map(max -> max+1)
			.orElse(1L);
	}

}
