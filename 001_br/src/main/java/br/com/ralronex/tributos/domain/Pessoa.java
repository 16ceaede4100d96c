/*
 * Persists a person in the PESSOA table and indexes its name, trade name, CPF/CNPJ and RG for
 * full-text search. Addresses, bank accounts and contacts are owned child lists joined on the
 * pessoa column, saved and deleted with the parent. The principal address, contact and account are
 * kept only as the child's codigo in the sequencia fields, so each getter searches the loaded list
 * for that code and each setter just copies a code. Equality and hash use id alone, so two unsaved
 * instances with null id compare equal.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.audit.reader.DiffRevisionIgnore;
import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.converter.BooleanToStringConverter;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.enumerable.common.TipoPessoa;
import br.com.ralronex.core.metamodel.annotation.Caption;
import br.com.ralronex.tributos.util.CnpjCpfValidator;
import br.com.ralronex.tributos.util.HibernateSearchDummyStringBridge;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;
import org.hibernate.search.annotations.Analyze;
import org.hibernate.search.annotations.Analyzer;
import org.hibernate.search.annotations.Field;
import org.hibernate.search.annotations.FieldBridge;
import org.hibernate.search.annotations.Fields;
import org.hibernate.search.annotations.SortableField;
import org.hibernate.search.bridge.builtin.LongBridge;
import org.hibernate.validator.constraints.Length;

/**
 * DynamicInsert and DynamicUpdate make Hibernate write only non-null columns on insert and only
 * changed columns on update.
 */
@Entity
@Table(name = "PESSOA")
@DynamicInsert
@DynamicUpdate
@Getter
@Setter
@NoArgsConstructor
@ToString(of = {"id", "tipoPessoa", "nome", "cnpjCpf"})
@EqualsAndHashCode(of = "id")
public class Pessoa implements EloEntity<Long>, Serializable {

	private static final long serialVersionUID = 1L;

	// Indexed unanalysed under the name idPessoa, not id, so search queries must use that field
	// name.
	@Id
	@Column(name = "PESSOA")
	@Field(name = "idPessoa", analyze=Analyze.NO)
	@FieldBridge(impl=LongBridge.class)
	@EloSequence(sequenceName = "s90Pessoa")
	private Long id;

	@Caption("Tipo de Pessoa")
	private TipoPessoa tipoPessoa;

	// Indexed three ways: split on whitespace by the index analyzer, again by the query analyzer
	// under the same name, and whole as nome_sort, the only copy used for sorting.
	@Fields({
		@Field(analyzer = @Analyzer(definition = "dividePalavrasNoEspacoEmBranco_index")),
		@Field(analyzer = @Analyzer(definition = "dividePalavrasNoEspacoEmBranco_query"), 
	            bridge=@FieldBridge(impl = HibernateSearchDummyStringBridge.class)),
		@Field(name ="nome_sort", analyze = Analyze.NO)
	})
	@Length(max = 150)
	@SortableField(forField = "nome_sort")
    @Caption("Nome")
	private String nome;

	// Same two analysed copies as nome, but with no separate unanalysed field; SortableField
	// applies to the default field name.
	@Fields({
		@Field(analyzer = @Analyzer(definition = "dividePalavrasNoEspacoEmBranco_index")),
		@Field(analyzer = @Analyzer(definition = "dividePalavrasNoEspacoEmBranco_query"), 
	            bridge=@FieldBridge(impl = HibernateSearchDummyStringBridge.class)),
	})
	@Length(max = 150)
	@Caption("Nome Fantasia")
	@SortableField
	private String nomeFantasia;

	// Hidden from JSON, unlike bancos and contatos; the pessoa column is written on insert and
	// never updated, and removing an item from the list deletes its row. Being final, the list
	// gets no Lombok setter, so change its contents instead of replacing it.
	@JsonIgnore
	@OneToMany(cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.LAZY)
	@JoinColumn(name = "pessoa", updatable = false, nullable = false)
	@Caption("Endereços")
	private final List<EnderecoPessoa> enderecos = new ArrayList<>();

	@OneToMany(cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.LAZY)
	@JoinColumn(name = "pessoa", updatable = false, nullable = false)
	@Caption("Bancos")
	private final List<BancoPessoa> bancos = new ArrayList<>();

	@OneToMany(cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.LAZY)
	@JoinColumn(name = "pessoa", updatable = false, nullable = false)
	@Caption("Contatos")
	private final List<ContatoPessoa> contatos = new ArrayList<>();

	// Stored as entered, possibly with punctuation; getCnpjCpfSemMascara gives the digits only.
	@Field(analyzer = @Analyzer(definition = "removeCaracteresEspeciais"))
	@Column(name = "CNPJ_CPF")
	@Length(max = 20)
	@SortableField
	@Caption("CPF/CNPJ")
	private String cnpjCpf;

	@Field(analyzer = @Analyzer(definition = "removeCaracteresEspeciais"))
	@Length(max = 20)
	@Caption("RG")
	@SortableField
	private String rg;

	@Length(max = 20)
	@Caption("Órgão emissor do RG")
	private String orgaoEmissor;

	@Caption("Data de emissão do RG")
	private LocalDate dataEmissao;

	@Length(max = 20)
	private String inscricaoEstadual;

	// Codigo of the principal address; it is not cleared when that address leaves the list, in
	// which case getEnderecoPrincipal returns null.
	private Long sequenciaEndereco;

	private Long sequenciaContato;

	private Long sequenciaBanco;

	// Boolean flags are stored through BooleanToStringConverter.
	@Convert(converter = BooleanToStringConverter.class)
	private Boolean contribuinte;

	@Convert(converter = BooleanToStringConverter.class)
	private Boolean fornecedor;

	@Convert(converter = BooleanToStringConverter.class)
	private Boolean pessoal;

	private LocalDate dataInclusao;

	@Length(max = 1000)
	private String observacao;

	@Length(max = 250)
	private String usuarioInclusao;

	@Column(length = 2)
	@Caption("Estado Emissor")
	private String estadoEmissor;

	@Convert(converter = BooleanToStringConverter.class)
	private Boolean microEmpresa;

	private LocalDate dataAlteracao;

	@Convert(converter = BooleanToStringConverter.class)
	private Boolean estrangeiro;

	@Convert(converter = BooleanToStringConverter.class)
	private Boolean autonomo;

	@Length(max = 1000)
	private String atividadePrincipal;

	// Column name differs from the field name.
	@Column(name = "inscricaoissqn")
	@Length(max = 20)
	private String inscricaoMunicipal;

	private LocalDate dataIssqn;
	
	private Long fornecedorSiscop;
	
	@Length(max = 18)
	private String codigoSistemaAnterior;

	@Convert(converter = BooleanToStringConverter.class)
	private Boolean inativo;
	
	private Long sequenciaImagem;
	
	@Length(max = 60)
	private String activeFormOrigem;
	
	private LocalDate dataNascimento;
	
	@Length(max = 12)
	private String nit;
	
	@Length(max = 11)
	private String nire;
	
	@Column(name = "pispasep")
	@Length(max = 20)
	private String pis;
	
	private LocalDate dataAberturaCnpj;
	
	@Column(name = "codigotce")
	@Length(max = 20)
	private String idTcePR;
	
	private Long idUnico;
	
	// Returns the first address whose codigo equals sequenciaEndereco; an address with null codigo
	// or a null sequenciaEndereco never matches. Reading the lazy list needs an open session if it
	// is not yet loaded.
	public EnderecoPessoa getEnderecoPrincipal() {
	    return this.enderecos.stream().filter(e -> e.getCodigo() != null && e.getCodigo().equals(this.sequenciaEndereco))
	            .findFirst().orElse(null);
	}

	// Records only the code and does not add the address to enderecos, so it must also be in the
	// list to be found; null, or an address whose codigo is still null, leaves no principal.
	public void setEnderecoPrincipal(EnderecoPessoa enderecoPrincipal) {
	    this.sequenciaEndereco = null;
	    if (enderecoPrincipal != null) {
	        this.sequenciaEndereco = enderecoPrincipal.getCodigo();
	    }
	}

	// Same lookup as getEnderecoPrincipal, over contatos with sequenciaContato.
	public ContatoPessoa getContatoPrincipal() {
	    return this.contatos.stream().filter(c -> c.getCodigo() != null && c.getCodigo().equals(this.sequenciaContato))
	            .findFirst().orElse(null);
	}

	// Copies only the codigo; the account must also be in bancos for getContaBancariaPrincipal to
	// find it.
	public void setContaBancariaPrincipal(BancoPessoa contaBancariaPrincipal) {
        this.sequenciaBanco = null;
        if (contaBancariaPrincipal != null) {
            this.sequenciaBanco = contaBancariaPrincipal.getCodigo();
        }
    }
	
	public BancoPessoa getContaBancariaPrincipal() {
	    return this.bancos.stream().filter(b -> b.getCodigo() != null && b.getCodigo().equals(this.sequenciaBanco))
	            .findFirst().orElse(null);
	}

	// Copies only the codigo; null clears the principal contact.
	public void setContatoPrincipal(ContatoPessoa contatoPrincipal) {
	    this.sequenciaContato = null;
	    if (contatoPrincipal != null) {
	        this.sequenciaContato = contatoPrincipal.getCodigo();
	    }
	}
	
	// Builds a reference holding just the id, e.g. Pessoa.of(5L) to point an association at an
	// existing row; every other field stays null.
	public static Pessoa of(Long id) {
		return new Pessoa().withId(id);
	}
	
	public Pessoa withId(Long id) {
		setId(id);
		return this;
	}
	
	@DiffRevisionIgnore
	public Boolean isValidCnpjCpf() {
		// Passes the stored value as is, mask included.
		return CnpjCpfValidator.isValidCnpjCpf(getCnpjCpf());
	}
	
	public String getCnpjCpfSemMascara() {
		if(Objects.isNull(this.cnpjCpf))
			return null;
		// Keeps only ASCII digits, e.g. "12.345.678/0001-90" becomes "12345678000190"; a value
		// with no digits yields an empty string.
		return this.cnpjCpf.replaceAll("[^0-9]", "");
	}

}
