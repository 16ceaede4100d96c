/*
 * JPA entity that stores one mobiliario registration as a subclass row joined to the CadastroGeral
 * table by primary key. Hibernate Search indexes it and Envers audits it. It holds scalar data,
 * many-to-one references and child collections that cascade all operations and remove orphans.
 * Derived getters expose descriptions and the current situation as index facets and sort fields.
 * Updates come in two forms: set(dto) applies only the non-null DTO values, while merge copies
 * most fields from another instance unconditionally and rebuilds each child list in place through
 * ListUtils.merge.
 */
package br.com.ralronex.tributos.domain.mobiliario;

import static java.util.Objects.nonNull;
import static javax.persistence.CascadeType.ALL;
import static javax.persistence.FetchType.LAZY;
import static org.hibernate.envers.RelationTargetAuditMode.NOT_AUDITED;

import br.com.ralronex.audit.reader.DiffRevisionIgnore;
import br.com.ralronex.audit.reader.DiffRevisionIgnoreProperties;
import br.com.ralronex.core.converter.BooleanToStringConverter;
import br.com.ralronex.core.metamodel.annotation.Caption;
import br.com.ralronex.tributos.domain.CadastroGeral;
import br.com.ralronex.tributos.domain.CategoriaMobiliario;
import br.com.ralronex.tributos.domain.ClassificacaoMobiliario;
import br.com.ralronex.tributos.domain.NaturezaJuridica;
import br.com.ralronex.tributos.domain.Pessoa;
import br.com.ralronex.tributos.domain.PessoaMobiliario;
import br.com.ralronex.tributos.domain.RamoAtividade;
import br.com.ralronex.tributos.domain.RepresentanteLegal;
import br.com.ralronex.tributos.domain.SituacaoMobiliario;
import br.com.ralronex.tributos.domain.TipoCadastro;
import br.com.ralronex.tributos.domain.camposdinamicos.DynamicValidation;
import br.com.ralronex.tributos.domain.camposdinamicos.Resposta;
import br.com.ralronex.tributos.domain.camposdinamicos.RespostaMobiliario;
import br.com.ralronex.tributos.domain.imobiliario.CadastroImobiliario;
import br.com.ralronex.tributos.domain.rural.CadastroRural;
import br.com.ralronex.tributos.dto.CadastroMobiliarioAlteracaoCadastralDTO;
import br.com.ralronex.tributos.dto.EnderecoCadastroGeralDTO;
import br.com.ralronex.tributos.util.ListUtils;
import br.com.ralronex.tributos.util.UsuarioUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.persistence.Transient;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;
import org.hibernate.annotations.JoinColumnOrFormula;
import org.hibernate.annotations.JoinColumnsOrFormulas;
import org.hibernate.annotations.JoinFormula;
import org.hibernate.envers.AuditJoinTable;
import org.hibernate.envers.Audited;
import org.hibernate.envers.NotAudited;
import org.hibernate.search.annotations.Analyze;
import org.hibernate.search.annotations.Analyzer;
import org.hibernate.search.annotations.Facet;
import org.hibernate.search.annotations.FacetEncodingType;
import org.hibernate.search.annotations.Field;
import org.hibernate.search.annotations.FieldBridge;
import org.hibernate.search.annotations.Indexed;
import org.hibernate.search.annotations.IndexedEmbedded;
import org.hibernate.search.annotations.SortableField;
import org.hibernate.search.bridge.builtin.BooleanBridge;

/**
 * DynamicInsert and DynamicUpdate make Hibernate build SQL per statement: inserts list only
 * non-null columns and updates only changed ones. No field here carries a Lombok Include marker,
 * so toString, equals and hashCode depend only on what the superclass contributes.
 */
@Entity
@Indexed
@Table(name = "TRIBCADASTROMOBILIARIO")
@PrimaryKeyJoinColumn(name = "TRIBCADASTROGERAL_IDKEY")
@DynamicInsert
@DynamicUpdate
@Audited
@ToString(callSuper = true, onlyExplicitlyIncluded = true)
@EqualsAndHashCode(callSuper = true, onlyExplicitlyIncluded = true)
public class CadastroMobiliario extends CadastroGeral {

	/**
	 * Marked NotAudited, so Envers revisions record no change to this reference; the join column
	 * takes its default name.
	 */
	@ManyToOne
	@JoinColumn
	@NotAudited
	@Getter
	@Setter
	private Pessoa pessoaEmpresa;

	/**
	 * Column lengths cap what the database accepts: a longer value fails on flush, not when the
	 * setter is called.
	 */
	@Column(length = 20)
	@Caption("Registro Federal")
	@Getter
	@Setter
	private String registroFederal;

	@Column(length = 20)
	@Caption("Junta Comercial")
	@Getter
	@Setter
	private String juntaComercial;

	/**
	 * The converter persists the Boolean as a string column. The FALSE default means a new
	 * instance holds a real value until a setter passes null.
	 */
	@Convert(converter = BooleanToStringConverter.class)
	@Caption("Inscrição Estadual")
	@Getter
	@Setter
	private Boolean inscricaoEstadual = Boolean.FALSE;

	@Column(length = 10)
	@Caption("Número Registro")
	@Getter
	@Setter
	private String numeroRegistro;

	@Column(length = 60)
	@Caption("Gerente")
	@Getter
	@Setter
	private String gerente;

	/**
	 * Indexed unanalyzed through BooleanBridge with a string-encoded facet, so searches can filter
	 * and count by this flag as a whole value. DynamicValidation supplies the label used in
	 * validation messages.
	 */
	@Field(analyze = Analyze.NO)
	@FieldBridge(impl = BooleanBridge.class)
	@Facet(encoding = FacetEncodingType.STRING)
	@Convert(converter = BooleanToStringConverter.class)
	@Caption("Micro Empresa")
	@Getter
	@Setter
	@DynamicValidation(label = "Micro Empresa")

	private Boolean microEmpresa = Boolean.FALSE;

	/**
	 * Areas start at ZERO rather than null, so sums over a fresh instance need no null check until
	 * a setter or merge stores null.
	 */
	@Caption("Área Utilizada")
	@Getter
	@Setter
	private BigDecimal areaUtilizada = BigDecimal.ZERO;

	@Caption("Data Abertura")
	@Getter
	@Setter
	private LocalDate dataAbertura;

	@Caption("Data Validade Álvara")
	@Getter
	@Setter
	private LocalDate dataValidadeAlvara;

	@Caption("Data Encerramento")
	@Getter
	@Setter
	private LocalDate dataEncerramento;

	@Caption("Data Última Fiscalização")
	@Getter
	@Setter
	private LocalDate dataUltimaFiscalizacao;

	/**
	 * The diff reader skips the referenced entity's id, so a change of reference is reported
	 * through its other properties.
	 */
	@ManyToOne
	@Caption(value = "Tipo de Pessoa")
	@Getter
	@Setter
	@DiffRevisionIgnoreProperties("id")
	private PessoaMobiliario pessoaMobiliario;

	/**
	 * NOT_AUDITED target mode lets Envers keep the foreign key in revisions without requiring the
	 * target entity to be audited itself.
	 */
	@ManyToOne
	@Audited(targetAuditMode = NOT_AUDITED)
	@Caption("Categoria")
	@Getter
	@Setter
	@DiffRevisionIgnoreProperties("id")
	private CategoriaMobiliario categoriaMobiliario;

	@ManyToOne
	@Audited(targetAuditMode = NOT_AUDITED)
	@Getter
	@Setter
	private ClassificacaoMobiliario classificacaoMobiliario;

	@Caption("Data Alvará")
	@Getter
	@Setter
	private LocalDate dataAlvara;

	/**
	 * Same indexing and facet setup as microEmpresa, so both flags can be faceted together.
	 */
	@Field(analyze = Analyze.NO)
	@FieldBridge(impl = BooleanBridge.class)
	@Facet(encoding = FacetEncodingType.STRING)
	@Convert(converter = BooleanToStringConverter.class)
	@Caption("Super Simples")
	@Getter
	@Setter
	@DynamicValidation(label = "Super Simples")
	private Boolean superSimples = Boolean.FALSE;

	/**
	 * Plain nullable number with no default, unlike the Boolean flags.
	 */
	@Caption("Super Simples Anexo")
	@Getter
	@Setter
	private Long superSimplesAnexo;

	/**
	 * Composite foreign key: the two local columns match the target's tipoCadastro and
	 * cadastroGeral columns, and both must be set for the link to resolve. LAZY loads the target
	 * only on first access. The diff reader ignores the long property list, so revision diffs show
	 * this link without expanding the target's address, area and collection data.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumns(value = { @JoinColumn(name = "tipoCadastroImobiliario", referencedColumnName = "tipoCadastro"),
			@JoinColumn(name = "cadastroGeralImobiliario", referencedColumnName = "cadastroGeral") })
	@Audited(targetAuditMode = NOT_AUDITED)
	@Caption("Cadastro Imobiliário")
	@Getter
	@Setter
	@DiffRevisionIgnoreProperties({ "pessoa", "numero", "complemento", "cidade", "logradouro", "bairro", "cep",
			"exclusaoLogica", "englobado", "suspensoEmissao", "correspondenciaLocal", "dataInclusao", "dataAlteracao",
			"debitoAutomatico", "enderecoEntregaCarneAnual", "enderecoCorrespondencia", "numeroCorrespondencia",
			"cidadeCorrespondencia", "ufCorrespondencia", "usuario", "visivelNFSE", "proprietarios",
			"regimeFiscalPeriodo", "observacoes", "respostasAvulso", "inscricaoCadastral", "distritoLocalizacao",
			"setorLocalizacao", "loteLocalizacao", "unidadeLocalizacao", "areaLote", "areaTotalConstruida",
			"limitaCercaMuro", "imovelProprio", "caucionado", "areaConstruida", "areaUtilLote", "areaPrivativa",
			"areaComum", "tipoImovel", "segundoSul", "segundoOeste", "tipoLote", "areaTotalNaoLancada", "situacoes",
			"areasVerde", "avaliacoes", "desapropriacoes", "profundidades", "segmentos", "testadas", "testadasGenericas",
			"respostaTerrenos", "geminadas", "cadastroGeralIsencoes", "cadastroImobiliarioAvaliacoes",
			"cadastroImobiliarioSegmentos", "cadastroImobiliarioAreasVerde", "cadastroImobiliarioSituacoes",
			"cadastroImobiliarioSegmentos", "distritoInscricaoCadastral", "setorInscricaoCadastral", "condominio",
			"loteamento", "cadastroImobiliarioTestadas", "boletinsImobiliarioTerreno", "imobiliarioTestadasGenericas" })
	private CadastroImobiliario cadastroImobiliario;

	/**
	 * Same two-column key pattern as cadastroImobiliario, pointing at a rural registration through
	 * its own pair of local columns.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumns(value = { @JoinColumn(name = "tipoCadastroRural", referencedColumnName = "tipoCadastro"),
			@JoinColumn(name = "cadastroGeralRural", referencedColumnName = "cadastroGeral") })
	@Audited(targetAuditMode = NOT_AUDITED)
	@Caption("Cadastro Rural")
	@Getter
	@Setter
	private CadastroRural cadastroRural;

	@Caption("Exercício Alvará")
	@Getter
	@Setter
	private Long exercicioAlvara;

	@Caption("Entidade")
	@Getter
	@Setter
	private Long entidade;

	/**
	 * The column name differs from the field name, so native SQL must use exercProcessoAbertura
	 * while JPQL uses the field name.
	 */
	@Column(name = "exercProcessoAbertura")
	@Caption("Exercício Processo Abertura")
	@Getter
	@Setter
	private Long exercicioProcessoAbertura;

	@Caption("Código Processo Abertura")
	@Getter
	@Setter
	private Long idProcessoAbertura;

	/**
	 * Likewise mapped to the shorter column exercProcessoEncerramento.
	 */
	@Column(name = "exercProcessoEncerramento")
	@Caption("Exercício Processo Encerramento")
	@Getter
	@Setter
	private Long exercicioProcessoEncerramento;

	@Caption("Código Processo Encerramento")
	@Getter
	@Setter
	private Long idProcessoEncerramento;

	@Caption("Número Alvará")
	@Getter
	@Setter
	private Long numeroAlvara;

	@Caption("Quantidade de Funcionários")
	@Getter
	@Setter
	private Long qtdeFuncionario;

	/**
	 * Only the cadastroGeral half of the key is stored, in column cmcresponsavel. The tipoCadastro
	 * half comes from the join formula as the constant 2, so this link can only reach targets
	 * whose tipoCadastro matches that value. It is NotAudited, and its diff-ignore list suppresses
	 * the target's heavy collections.
	 */
	@NotAudited
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumnsOrFormulas(value = { @JoinColumnOrFormula(formula = @JoinFormula(referencedColumnName = "tipoCadastro", value = "2")),
			@JoinColumnOrFormula(column = @JoinColumn(name = "cmcresponsavel", referencedColumnName = "cadastroGeral"))
	})
	@Caption("CMC Responsável")
	@Getter
	@Setter
	@DiffRevisionIgnoreProperties({"cadastroGeralIsencoes","cadastroImobiliarioAvaliacoes", "cadastroImobiliarioSegmentos", "cadastroImobiliarioAreasVerde", "cadastroImobiliarioSituacoes", "cadastroImobiliarioSegmentos", "distritoInscricaoCadastral", "setorInscricaoCadastral", "condominio", "loteamento", "cadastroImobiliarioTestadas", "boletinsImobiliarioTerreno", "imobiliarioTestadasGenericas" })
	private CadastroGeral cmcResponsavel;

	/**
	 * Long free text, capped at 4000 characters by the column definition.
	 */
	@Column(length = 4000)
	@Caption("Observação alvará")
	@Getter
	@Setter
	private String observacaoAlvara;

	@Caption("Área Publicidade 1")
	@Getter
	@Setter
	private BigDecimal areaPublicidade1 = BigDecimal.ZERO;

	@Caption("Área Publicidade 2")
	@Getter
	@Setter
	private BigDecimal areaPublicidade2 = BigDecimal.ZERO;

	@Caption("Data Auditoria Início")
	@Getter
	@Setter
	private LocalDate dataAuditoriaInicio;

	@Caption("Data Auditoria Fim")
	@Getter
	@Setter
	private LocalDate dataAuditoriaFim;

	@Caption("Data Homologação")
	@Getter
	@Setter
	private LocalDate dataHomologacao;

	@ManyToOne
	@Audited(targetAuditMode = NOT_AUDITED)
	@Getter
	@Setter
	@DiffRevisionIgnoreProperties("id")
	private RamoAtividade ramoAtividade;

	@Caption("Área Bombeiro")
	@Getter
	@Setter
	private BigDecimal areaBombeiro = BigDecimal.ZERO;

	/**
	 * Excluded from revision diffs, so changes to this id never appear in a diff.
	 */
	@DiffRevisionIgnore
	@Getter
	@Setter
	private Long idNotificacaoFiscalizacao;

	/**
	 * Indexed with the named analyzer definition, which tokenizes the text for word-level search
	 * instead of matching the whole string.
	 */
	@Field(analyzer = @Analyzer(definition = "dividePalavrasNoEspacoEmBrancoEPontuacao"))
	@Column(length = 3000)
	@Caption("Atividade Principal")
	@Getter
	@Setter
	private String atividadePrincipal;

	@Column(length = 20)
	@Caption("Telefone")
	@Getter
	@Setter
	private String telefone;

	@Convert(converter = BooleanToStringConverter.class)
	@Caption("Dispensa Nota Fiscal")
	@Getter
	@Setter
	private Boolean dispensaNotaFiscal = Boolean.FALSE;

	@Convert(converter = BooleanToStringConverter.class)
	@Caption("Substituição Tributária")
	@Getter
	@Setter
	private Boolean substituicaoTributaria = Boolean.FALSE;

	@Caption("Laudo")
	@Getter
	@Setter
	private Long laudo;

	@Caption("Exercício Laudo")
	@Getter
	@Setter
	private Long exercicioLaudo;

	/**
	 * Joins on the target's idNaturezaJuridica column through a local column of the same name. The
	 * diff reader skips both the id and the nested pessoaMobiliario.
	 */
	@ManyToOne
	@JoinColumn(name = "idNaturezaJuridica", referencedColumnName = "idNaturezaJuridica")
	@Audited(targetAuditMode = NOT_AUDITED)
	@Getter
	@Setter
	@DynamicValidation(label = "Natureza Jurídica")
	@Caption("Natureza Jurídica")
	@DiffRevisionIgnoreProperties({"id", "pessoaMobiliario"})
	private NaturezaJuridica naturezaJuridica;

	/**
	 * Kept out of revision diffs like the other linking id.
	 */
	@Getter
	@Setter
	@DiffRevisionIgnore
	private Long idCadastroMobiliarioISS;

	/**
	 * Transient: held only in memory for the current request and never written, so it is null
	 * after any reload.
	 */
	@Transient
	@Getter
	@Setter
	private Long solicitacao;

	@Transient
	@Getter
	@Setter
	private Long exercicioSolicitacao;

	@Caption("Área Pátio")
	@Getter
	@Setter
	private BigDecimal areaPatio = BigDecimal.ZERO;

	@Caption("Área Contruída")
	@Getter
	@Setter
	private BigDecimal areaConstruida = BigDecimal.ZERO;

	@Caption("Setor Vistoria")
	@Getter
	@Setter
	private Long setorVistoria;

	@Caption("Lotação Vistoria")
	@Getter
	@Setter
	private Long lotacaoVistoria;

	/**
	 * No Caption and no default, so it stays null until set, unlike the area fields.
	 */
	@Getter
	@Setter
	private BigDecimal valorIssEstimado;

	@Getter
	@Setter
	private String protocolo;

	/**
	 * The child's cadastroMobiliario field owns the foreign key, so each element must point back
	 * to this instance. Orphan removal deletes a child removed from the list. The field is final
	 * with only a getter, so callers change contents but never swap the list Hibernate is
	 * tracking.
	 */
	@OneToMany(mappedBy = "cadastroMobiliario", cascade = ALL, orphanRemoval = true, fetch = LAZY)
	@Caption("Situações")
	@Getter
	@DiffRevisionIgnoreProperties("id")
	private final List<CadastroMobiliarioSituacao> cadastroMobiliarioSituacoes = new ArrayList<>();

	@OneToMany(mappedBy = "cadastroMobiliario", cascade = ALL, orphanRemoval = true, fetch = LAZY)
	@Caption("Atividades")
	@Getter
	@DiffRevisionIgnoreProperties("id")
	private final List<CadastroMobiliarioAtividade> cadastroMobiliarioAtividades = new ArrayList<>();

	/**
	 * Unlike the other collections this one has a setter and is not final.
	 * mergeCadastroMobiliarioCnae still edits the list in place through clear and addAll.
	 */
	@OneToMany(mappedBy = "cadastroMobiliario", cascade = ALL, orphanRemoval = true, fetch = LAZY)
	@Caption("Cnaes")
	@Getter
	@Setter
	@DiffRevisionIgnoreProperties({"id"})
	private List<CadastroMobiliarioCnae> cadastroMobiliarioCnaes = new ArrayList<>();

	@OneToMany(mappedBy = "cadastroMobiliario", cascade = ALL, orphanRemoval = true, fetch = LAZY)
	@Caption("Horários Especiais")
	@Getter
	@DiffRevisionIgnoreProperties("id")
	private final List<CadastroMobiliarioHorarioEspecial> cadastroMobiliarioHorariosEspeciais = new ArrayList<>();

	/**
	 * Unidirectional mapping: this side owns the TRIBCADASTROMOBILIARIO_IDKEY column in the child
	 * table. nullable=false forces the key to be written with the insert, and updatable=false
	 * keeps it from being moved to another parent later.
	 */
	@OneToMany(cascade = ALL, orphanRemoval = true, fetch = LAZY)
	@JoinColumn(name = "TRIBCADASTROMOBILIARIO_IDKEY", updatable = false, nullable = false)
	@Caption("Listas Serviço")
	@NotAudited
	@Getter
	private final List<CadastroMobiliarioListaServico> cadastroMobiliarioListasServicos = new ArrayList<>();

	/**
	 * Read by possuiServicoNoExercicio. It is not audited and has no merge step, so merge leaves
	 * its contents as they are.
	 */
	@OneToMany(mappedBy = "cadastroMobiliario", cascade = ALL, orphanRemoval = true, fetch = LAZY)
	@Caption("Serviços")
	@NotAudited
	@Getter
	private final List<CadastroMobiliarioServico> cadastroMobiliarioServicos = new ArrayList<>();

	@OneToMany(cascade = ALL, orphanRemoval = true, fetch = LAZY)
	@JoinColumn(name = "TRIBCADASTROMOBILIARIO_IDKEY", updatable = false, nullable = false)
	@Caption("Veículos")
	@NotAudited
	@Getter
	private final List<CadastroMobiliarioVeiculo> cadastroMobiliarioVeiculos = new ArrayList<>();

	/**
	 * Joined by the general registration key rather than the mobiliario key. Envers keeps revision
	 * rows for this link in the named audit join table.
	 */
	@OneToMany(cascade = ALL, orphanRemoval = true, fetch = LAZY)
	@JoinColumn(name = "TRIBCADASTROGERAL_IDKEY", updatable = false, nullable = false)
	@Caption("Regimes Fiscais")
	@AuditJoinTable(name = "TRIB_MOBREGIMEFISCAL_MOB_AUD")
	@Getter
	@DiffRevisionIgnoreProperties("id")
	private final List<CadastroMobiliarioRegimeFiscal> cadastroMobiliarioRegimesFiscais = new ArrayList<>();

	@OneToMany(cascade = ALL, orphanRemoval = true, fetch = LAZY)
	@JoinColumn(name = "TRIBCADASTROMOBILIARIO_IDKEY", updatable = false, nullable = false)
	@Caption("Boletim Imobiliário")
	@NotAudited
	@Getter
	private final List<BoletimMobiliario> boletinsMobiliario = new ArrayList<>();

	@OneToMany(cascade = ALL, orphanRemoval = true, fetch = LAZY)
	@JoinColumn(name = "TRIBCADASTROMOBILIARIO_IDKEY", updatable = false, nullable = false)
	@Caption("Profissionais")
	@NotAudited
	@Getter
	private final List<CadastroMobiliarioProfissional> cadastroMobiliarioProfissionais = new ArrayList<>();

	/**
	 * IndexedEmbedded copies the contracts' indexed fields into this entity's search document. The
	 * JSON ignore on the back-reference stops serialization from cycling between parent and child.
	 */
	@IndexedEmbedded
	@OneToMany(mappedBy = "cadastroMobiliario", cascade = ALL, orphanRemoval = true, fetch = LAZY)
	@Caption("Contratos Social")
	@DiffRevisionIgnoreProperties("id")
	@JsonIgnoreProperties("cadastroMobiliario")
	@Getter
	private final List<ContratoSocial> contratosSocial = new ArrayList<>();

	/**
	 * No fetch mode is given, but the one-to-many default is already LAZY. Elements must point
	 * back here because the child owns the foreign key.
	 */
	@OneToMany(cascade = ALL, orphanRemoval = true, mappedBy = "cadastroMobiliario")
	@Caption("Boletim Mobiliario")
	@DiffRevisionIgnoreProperties("id")
	@Getter
	private final List<RespostaMobiliario> respostasMobiliarios = new ArrayList<>();

	/**
	 * Not audited, and merge has no step for it, so its contents survive a merge unchanged.
	 */
	@OneToMany(mappedBy = "cadastroMobiliario", cascade = ALL, orphanRemoval = true, fetch = LAZY)
	@Caption(value = "Representante Legal")
	@DiffRevisionIgnoreProperties("id")
	@Getter
	@JsonIgnoreProperties("cadastroMobiliario")
	@NotAudited
	private final List<RepresentanteLegal> representantesLegais = new ArrayList<>();

	/**
	 * Same unidirectional join-column ownership as the service lists. It is rebuilt by
	 * mergeCadastroMobiliarioCbo.
	 */
	@OneToMany(cascade = ALL, orphanRemoval = true, fetch = LAZY)
	@NotAudited
	@JoinColumn(name = "TRIBCADASTROMOBILIARIO_IDKEY", updatable = false, nullable = false)
	@Caption("CBO")
	@Getter
	private final List<CadastroMobiliarioCbo> cadastroMobiliarioCbos = new ArrayList<>();

	/**
	 * Exposes the description as an unanalyzed facet field. A missing pessoaMobiliario yields ""
	 * rather than null, so every indexed document carries the field. The getter is JsonIgnore so
	 * it never appears in serialized output.
	 */
	@Field(analyze = Analyze.NO)
	@Facet
	@JsonIgnore
	@SuppressWarnings("unused")
	public String getPessoaMobiliarioDescricao() {
		return Optional.ofNullable(getPessoaMobiliario()).map(PessoaMobiliario::getDescricao).orElse("");
	}

	/**
	 * Same pattern for the category: absent reference gives "", present gives its description.
	 */
	@Field(analyze = Analyze.NO)
	@Facet
	@JsonIgnore
	@SuppressWarnings("unused")
	public String getCategoriaMobiliarioDescricao() {
		return Optional.ofNullable(getCategoriaMobiliario()).map(CategoriaMobiliario::getDescricao).orElse("");
	}

	/**
	 * Same pattern for the classification, also for faceting only.
	 */
	@Field(analyze = Analyze.NO)
	@Facet
	@JsonIgnore
	@SuppressWarnings("unused")
	public String getClassificacaoMobiliarioDescricao() {
		return Optional.ofNullable(getClassificacaoMobiliario()).map(ClassificacaoMobiliario::getDescricao).orElse("");
	}

	/**
	 * Scans the situations list in order and returns the SituacaoMobiliario of the first entry
	 * whose getAtual is true. It returns null when the list is empty or no entry is flagged. If
	 * several are flagged, list order decides. Calling it initializes the lazy collection.
	 */
	@DiffRevisionIgnore
	public SituacaoMobiliario getSituacaoAtual() {
		return cadastroMobiliarioSituacoes.stream()
				.filter(CadastroMobiliarioSituacao::getAtual)
				.map(CadastroMobiliarioSituacao::getSituacaoMobiliario)
				.findFirst()
				.orElse(null);
	}

	/**
	 * Sort key for the current situation: its description, or "" when there is none. Documents
	 * without a situation therefore sort together rather than being skipped.
	 */
	@DiffRevisionIgnore
	@JsonIgnore
	@Field(name = "situacaoAtual_sort", analyze = Analyze.NO)
	@SortableField(forField = "situacaoAtual_sort")
	public String getSituacaoAtual_sort() {
		return Optional.ofNullable(getSituacaoAtual()).map(SituacaoMobiliario::getDescricao).orElse("");
	}

	/**
	 * Returns the highest non-null sequence among the situations, skipping nulls before unboxing.
	 * For sequences 3, null, 7 it returns 7. An empty list, or one with only null sequences,
	 * returns 0.
	 */
	@DiffRevisionIgnore
	public Long getLastSequenciaSituacao() {
		return cadastroMobiliarioSituacoes.stream()
				.filter(situacao -> nonNull(situacao.getSequencia()))
				.mapToLong(CadastroMobiliarioSituacao::getSequencia)
				.max().orElse(0L);
	}

	/**
	 * Partial update: each DTO value is copied only when non-null, so this method can never clear
	 * a field. Returns this so calls can be chained.
	 */
	public CadastroMobiliario set(CadastroMobiliarioAlteracaoCadastralDTO dto) {
		// fromValue may return null for an unmatched code, and in that case the current
		// tipoCadastro is kept.
		Optional.ofNullable(TipoCadastro.fromValue(dto.getTipoCadastro())).ifPresent(this::setTipoCadastro);
		Optional.ofNullable(dto.getCadastroGeral()).ifPresent(this::setCadastroGeral);
		Optional.ofNullable(dto.getDataAbertura()).ifPresent(this::setDataAbertura);
		Optional.ofNullable(dto.getDataEncerramento()).ifPresent(this::setDataEncerramento);
		// Builds a detached CadastroMobiliario carrying only the given id as a reference stub, so
		// no database read is needed. The persistence context has to resolve it on save.
		Optional.ofNullable(dto.getCmcResponsavel()).ifPresent(responsavelId -> {
			CadastroMobiliario cadastroMobiliario = new CadastroMobiliario();
			cadastroMobiliario.setId(responsavelId);
			setCmcResponsavel(cadastroMobiliario);
		});
		Optional.ofNullable(dto.getDataValidadeAlvara()).ifPresent(this::setDataValidadeAlvara);
		Optional.ofNullable(dto.getDataUltimaFiscalizacao()).ifPresent(this::setDataUltimaFiscalizacao);
		Optional.ofNullable(dto.getAreaUtilizada()).ifPresent(this::setAreaUtilizada);
		Optional.ofNullable(dto.getAreaConstruida()).ifPresent(this::setAreaConstruida);
		Optional.ofNullable(dto.getExercicioAlvara()).ifPresent(this::setExercicioAlvara);
		Optional.ofNullable(dto.getExercicioProcessoAbertura()).ifPresent(this::setExercicioProcessoAbertura);
		Optional.ofNullable(dto.getExercicioProcessoEncerramento()).ifPresent(this::setExercicioProcessoEncerramento);
		Optional.ofNullable(dto.getNumeroAlvara()).ifPresent(this::setNumeroAlvara);
		Optional.ofNullable(dto.getNumeroRegistro()).ifPresent(this::setNumeroRegistro);
		return this;
	}

	/**
	 * Full overwrite from another instance: null values are copied too, unlike set(dto). Fields
	 * outside this list keep their current values, for example registroFederal, juntaComercial,
	 * gerente, dataEncerramento and the situations list. Returns this.
	 */
	public CadastroMobiliario merge(CadastroMobiliario cadastroMobiliarioToMerge) {
		// Stamps the current user and today's date, in the JVM default zone, before copying, so
		// every merge counts as a fresh change.
		setUsuario(UsuarioUtils.getUsuarioAise());
		setDataAlteracao(LocalDate.now());
		setPessoa(cadastroMobiliarioToMerge.getPessoa());
		setNumeroRegistro(cadastroMobiliarioToMerge.getNumeroRegistro());
		setAtividadePrincipal(cadastroMobiliarioToMerge.getAtividadePrincipal());
		setCadastroImobiliario(cadastroMobiliarioToMerge.getCadastroImobiliario());
		setCadastroRural(cadastroMobiliarioToMerge.getCadastroRural());
		setCidade(cadastroMobiliarioToMerge.getCidade());
		setLogradouro(cadastroMobiliarioToMerge.getLogradouro());
		setNumero(cadastroMobiliarioToMerge.getNumero());
		setCep(cadastroMobiliarioToMerge.getCep());
		setBairro(cadastroMobiliarioToMerge.getBairro());
		setComplemento(cadastroMobiliarioToMerge.getComplemento());
		setTelefone(cadastroMobiliarioToMerge.getTelefone());
		setPessoaMobiliario(cadastroMobiliarioToMerge.getPessoaMobiliario());
		setExercicioAlvara(cadastroMobiliarioToMerge.getExercicioAlvara());
		setNumeroAlvara(cadastroMobiliarioToMerge.getNumeroAlvara());
		setDataAlvara(cadastroMobiliarioToMerge.getDataAlvara());
		setDataValidadeAlvara(cadastroMobiliarioToMerge.getDataValidadeAlvara());
		setDataAbertura(cadastroMobiliarioToMerge.getDataAbertura());
		setExercicioProcessoAbertura(cadastroMobiliarioToMerge.getExercicioProcessoAbertura());
		setIdProcessoAbertura(cadastroMobiliarioToMerge.getIdProcessoAbertura());
		setPessoaMobiliario(cadastroMobiliarioToMerge.getPessoaMobiliario());
		setCmcResponsavel(cadastroMobiliarioToMerge.getCmcResponsavel());
		setObservacaoAlvara(cadastroMobiliarioToMerge.getObservacaoAlvara());
		setNaturezaJuridica(cadastroMobiliarioToMerge.getNaturezaJuridica());
		setClassificacaoMobiliario(cadastroMobiliarioToMerge.getClassificacaoMobiliario());
		setCategoriaMobiliario(cadastroMobiliarioToMerge.getCategoriaMobiliario());
		setMicroEmpresa(cadastroMobiliarioToMerge.getMicroEmpresa());
		setDispensaNotaFiscal(cadastroMobiliarioToMerge.getDispensaNotaFiscal());
		setSubstituicaoTributaria(cadastroMobiliarioToMerge.getSubstituicaoTributaria());
		setVisivelNfse(cadastroMobiliarioToMerge.getVisivelNfse());
		setDataAuditoriaInicio(cadastroMobiliarioToMerge.getDataAuditoriaInicio());
		setDataAuditoriaFim(cadastroMobiliarioToMerge.getDataAuditoriaFim());
		setDataHomologacao(cadastroMobiliarioToMerge.getDataHomologacao());
		setAreaUtilizada(cadastroMobiliarioToMerge.getAreaUtilizada());
		setAreaConstruida(cadastroMobiliarioToMerge.getAreaConstruida());
		setAreaBombeiro(cadastroMobiliarioToMerge.getAreaBombeiro());
		setAreaPublicidade1(cadastroMobiliarioToMerge.getAreaPublicidade1());
		setAreaPublicidade2(cadastroMobiliarioToMerge.getAreaPublicidade2());
		setAreaPatio(cadastroMobiliarioToMerge.getAreaPatio());
		setQtdeFuncionario(cadastroMobiliarioToMerge.getQtdeFuncionario());
		// Child collections are reconciled after the scalar fields. Each step replaces the list
		// contents in place.
		mergeCadastroMobiliarioAtividade(cadastroMobiliarioToMerge);
		mergeCadastroMobiliarioHorarioEspecial(cadastroMobiliarioToMerge);
		mergeCadastroMobiliarioCnae(cadastroMobiliarioToMerge);
		mergeRespostasMobiliario(cadastroMobiliarioToMerge);
		mergeRegimeFiscalPeriodo(cadastroMobiliarioToMerge.getRegimeFiscalPeriodo());
		mergeCadastroMobiliarioVeiculos(cadastroMobiliarioToMerge.getCadastroMobiliarioVeiculos());
		mergeSaneparMatriculas(cadastroMobiliarioToMerge.getSaneparMatriculas());
		mergeCadastroMobiliarioCbo(cadastroMobiliarioToMerge.getCadastroMobiliarioCbos());
		addObservacoes(cadastroMobiliarioToMerge.getObservacoes());
		// The correspondence address is copied last, field by field, after the collection merges.
		setTipoEnderecoCorrespondencia(cadastroMobiliarioToMerge.getTipoEnderecoCorrespondencia());
		setCepCorrespondencia(cadastroMobiliarioToMerge.getCepCorrespondencia());
		setEnderecoCorrespondencia(cadastroMobiliarioToMerge.getEnderecoCorrespondencia());
		setNumeroCorrespondencia(cadastroMobiliarioToMerge.getNumeroCorrespondencia());
		setComplementoCorrespondencia(cadastroMobiliarioToMerge.getComplementoCorrespondencia());
		setBairroCorrespondencia(cadastroMobiliarioToMerge.getBairroCorrespondencia());
		setCidadeUfCorrespondencia(cadastroMobiliarioToMerge.getCidadeUfCorrespondencia());
		setUfCorrespondencia(cadastroMobiliarioToMerge.getUfCorrespondencia());
		setProtocolo(cadastroMobiliarioToMerge.getProtocolo());
		setValorIssEstimado(cadastroMobiliarioToMerge.getValorIssEstimado());
		return this;
	}

	/**
	 * Passes the current list, the incoming list, a key taken from each element's atividade
	 * through getId_2, and the element merge function to ListUtils.merge. Every element needs a
	 * non-null atividade or the key lookup throws.
	 */
	private void mergeCadastroMobiliarioAtividade(CadastroMobiliario cadastroMobiliario) {
		List<CadastroMobiliarioAtividade> merged = ListUtils.merge(
				getCadastroMobiliarioAtividades(),
				cadastroMobiliario.getCadastroMobiliarioAtividades(),
				cadastroMobiliarioAtividade -> cadastroMobiliarioAtividade.getAtividade().getId_2(),
				CadastroMobiliarioAtividade::merge);

		// The child owns the foreign key, so elements taken from the other instance would
		// otherwise stay attached to it when saved.
		merged.forEach(atividade -> atividade.setCadastroMobiliario(this));

		// Clearing and refilling the same list keeps Hibernate's tracked collection, so orphan
		// removal sees the dropped elements.
		getCadastroMobiliarioAtividades().clear();
		getCadastroMobiliarioAtividades().addAll(merged);
	}

	/**
	 * No back-reference is set here: the parent owns the join column in this unidirectional
	 * mapping, so moving the elements into this list is enough.
	 */
	private void mergeCadastroMobiliarioVeiculos(List<CadastroMobiliarioVeiculo> cadastroMobiliarioVeiculos) {
		List<CadastroMobiliarioVeiculo> merged = ListUtils.merge(
				getCadastroMobiliarioVeiculos(),
				cadastroMobiliarioVeiculos,
				CadastroMobiliarioVeiculo::getId_2,
				CadastroMobiliarioVeiculo::merge);

		getCadastroMobiliarioVeiculos().clear();
		getCadastroMobiliarioVeiculos().addAll(merged);
	}

	/**
	 * Keyed by the HorarioEspecial object itself, so matching depends on that type's equals. It is
	 * public and takes the whole source entity.
	 */
	public void mergeCadastroMobiliarioHorarioEspecial(CadastroMobiliario cadastroMobiliario) {
		List<CadastroMobiliarioHorarioEspecial> merged = ListUtils.merge(
				getCadastroMobiliarioHorariosEspeciais(),
				cadastroMobiliario.getCadastroMobiliarioHorariosEspeciais(),
				CadastroMobiliarioHorarioEspecial::getHorarioEspecial,
				CadastroMobiliarioHorarioEspecial::merge);

		merged.forEach(horarioEspecial -> horarioEspecial.setCadastroMobiliario(this));

		getCadastroMobiliarioHorariosEspeciais().clear();
		getCadastroMobiliarioHorariosEspeciais().addAll(merged);
	}

	/**
	 * Keyed by each element's cnae getId_2, so every element needs a non-null cnae. The
	 * back-reference is then reset to this instance.
	 */
	public void mergeCadastroMobiliarioCnae(CadastroMobiliario cadastroMobiliario) {
		List<CadastroMobiliarioCnae> merged = ListUtils.merge(
				getCadastroMobiliarioCnaes(),
				cadastroMobiliario.getCadastroMobiliarioCnaes(),
				cadastroMobiliarioCnae -> cadastroMobiliarioCnae.getCnae().getId_2(),
				CadastroMobiliarioCnae::merge);

		merged.forEach(cnae -> cnae.setCadastroMobiliario(this));

		getCadastroMobiliarioCnaes().clear();
		getCadastroMobiliarioCnaes().addAll(merged);
	}

	/**
	 * The key method reference is declared on the Resposta supertype. Resetting the back-reference
	 * matters because the answer entity owns the link.
	 */
	private void mergeRespostasMobiliario(CadastroMobiliario cadastroMobiliario) {
		List<RespostaMobiliario> merged = ListUtils.merge(
				getRespostasMobiliarios(),
				cadastroMobiliario.getRespostasMobiliarios(),
				Resposta::getId_2,
				RespostaMobiliario::merge);

		merged.forEach(resposta -> resposta.setCadastroMobiliario(this));

		getRespostasMobiliarios().clear();
		getRespostasMobiliarios().addAll(merged);
	}

	/**
	 * Takes a plain list rather than an entity. No back-reference is set because the join column
	 * is owned from this side.
	 */
	public void mergeCadastroMobiliarioCbo(List<CadastroMobiliarioCbo> cadastroMobiliarioCbos) {
		List<CadastroMobiliarioCbo> merged = ListUtils.merge(
				getCadastroMobiliarioCbos(),
				cadastroMobiliarioCbos,
				CadastroMobiliarioCbo::getId_2,
				CadastroMobiliarioCbo::merge);

		getCadastroMobiliarioCbos().clear();
		getCadastroMobiliarioCbos().addAll(merged);
	}

	/**
	 * True when any linked service's getServico().getExercicio() equals the argument. An empty
	 * list gives false, and a null argument never matches. A service with a null exercicio throws.
	 * Calling it initializes the lazy collection.
	 */
	public Boolean possuiServicoNoExercicio(Long exercicio) {
		return getCadastroMobiliarioServicos().stream().anyMatch(servico ->  servico.getServico().getExercicio().equals(exercicio));
	}

	/**
	 * Starts from the superclass DTO and fills in the current situation's description only when
	 * one exists. Otherwise the value the superclass set is left as it is.
	 */
	@Override
	public EnderecoCadastroGeralDTO toEnderecoCadastroGeralDTO() {
		EnderecoCadastroGeralDTO dto = super.toEnderecoCadastroGeralDTO();
		Optional.ofNullable(getSituacaoAtual()).map(SituacaoMobiliario::getDescricao).ifPresent(dto::setSituacaoAtual);
		return dto;
	}
}
