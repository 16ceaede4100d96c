/*
 * JPA entity for one real-estate cadastral record, stored in TRIBCADASTROIMOBILIARIO and joined to
 * its CadastroGeral parent row by TRIBCADASTROGERAL_IDKEY. It is indexed by Hibernate Search and
 * audited by Envers. Location is held twice: as references to Distrito, Setor, SetorQuadra and
 * Quadricula, and as short free-text "Fiscalizacao" columns that validaCamposFiscalizacao fills
 * from those references. Child lists are owned with cascade ALL and orphan removal. merge and
 * mergeGeomais overwrite chosen fields from another instance and rebuild each list in place
 * through the project ListUtils.merge. copy builds a fresh instance whose children are per-element
 * copies, and the DTO methods layer this class's fields over the parent's transfer objects.
 */
package br.com.ralronex.tributos.domain.imobiliario;

import br.com.ralronex.audit.reader.DiffRevisionIgnore;
import br.com.ralronex.audit.reader.DiffRevisionIgnoreProperties;
import br.com.ralronex.core.converter.BooleanToStringConverter;
import br.com.ralronex.core.enumerable.common.SimNao;
import br.com.ralronex.core.metamodel.annotation.CalculatedModel;
import br.com.ralronex.core.metamodel.annotation.Caption;
import br.com.ralronex.core.utils.ListUtils;
import br.com.ralronex.tributos.domain.CadastroGeral;
import br.com.ralronex.tributos.domain.CadastroGeralObservacao;
import br.com.ralronex.tributos.domain.Condominio;
import br.com.ralronex.tributos.domain.Distrito;
import br.com.ralronex.tributos.domain.Eixo;
import br.com.ralronex.tributos.domain.Imobiliaria;
import br.com.ralronex.tributos.domain.Loteamento;
import br.com.ralronex.tributos.domain.Proprietario;
import br.com.ralronex.tributos.domain.Quadricula;
import br.com.ralronex.tributos.domain.Setor;
import br.com.ralronex.tributos.domain.SetorQuadra;
import br.com.ralronex.tributos.domain.SituacaoImobiliario;
import br.com.ralronex.tributos.domain.TipoImovel;
import br.com.ralronex.tributos.domain.TipoLote;
import br.com.ralronex.tributos.domain.Zoneamento;
import br.com.ralronex.tributos.domain.camposdinamicos.DynamicValidation;
import br.com.ralronex.tributos.domain.camposdinamicos.Resposta;
import br.com.ralronex.tributos.domain.camposdinamicos.RespostaTerreno;
import br.com.ralronex.tributos.domain.sanepar.SaneparMatricula;
import br.com.ralronex.tributos.dto.CadastroGeralDTO;
import br.com.ralronex.tributos.dto.EnderecoCadastroGeralDTO;
import br.com.ralronex.tributos.hibernatesearch.bridge.BigDecimalToIntegerFieldBridge;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.validation.constraints.DecimalMin;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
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
import org.hibernate.envers.RelationTargetAuditMode;
import org.hibernate.search.annotations.Analyze;
import org.hibernate.search.annotations.Analyzer;
import org.hibernate.search.annotations.Facet;
import org.hibernate.search.annotations.FacetEncodingType;
import org.hibernate.search.annotations.Field;
import org.hibernate.search.annotations.FieldBridge;
import org.hibernate.search.annotations.Indexed;
import org.hibernate.search.annotations.IndexedEmbedded;
import org.hibernate.search.annotations.SortableField;
import org.hibernate.validator.constraints.Length;
import org.springframework.beans.BeanUtils;
import org.springframework.util.Assert;

import static br.com.ralronex.core.enumerable.common.SimNao.NAO;
import static br.com.ralronex.tributos.domain.TipoImovel.TERRITORIAL;
import static br.com.ralronex.tributos.security.SecurityUtils.getUserAise;
import static java.lang.Boolean.FALSE;
import static java.math.BigDecimal.ZERO;
import static java.util.Objects.isNull;
import static java.util.Objects.nonNull;
import static java.util.Optional.ofNullable;
import static javax.persistence.CascadeType.ALL;
import static javax.persistence.FetchType.LAZY;

/**
 * DynamicInsert and DynamicUpdate make Hibernate write only non-null columns on insert and only
 * changed columns on update. The Lombok equals, hashCode and toString include the superclass
 * fields as well as every field here, the child lists among them.
 */
@Entity
@Indexed
@Table(name = "TRIBCADASTROIMOBILIARIO")
@Audited
@PrimaryKeyJoinColumn(name = "TRIBCADASTROGERAL_IDKEY")
@DynamicInsert
@DynamicUpdate
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class CadastroImobiliario extends CadastroGeral {

    /**
     * Indexed through the "consideraSomenteAlfaNumericos" analyzer definition, so searches on this
     * field go through that analyzer rather than matching the raw column text.
     */
    @Field(analyzer = @Analyzer(definition = "consideraSomenteAlfaNumericos"))
    @Column(length = 30)
    @Caption("Inscrição Cadastral")
    @Getter
    @Setter
    private String inscricaoCadastral;

    @Field(analyzer = @Analyzer(definition = "consideraSomenteAlfaNumericos"))
    @Column(length = 50)
    @Caption("Inscrição Cadastral Anterior")
    @Getter
    @Setter
    private String inscricaoCadastralAnterior;

    @Column(name = "TRECHO_INSCRICAOCADASTRAL")
    @Caption("Trecho Inscrição Cadastral")
    @Getter
    @Setter
    private Long trechoInscricaoCadastral;

    /**
     * The join uses the QUADRICULA column of the target, not its primary key. Because the target
     * is NOT_AUDITED, Envers revisions keep only the reference and not the target's own history.
     */
    @IndexedEmbedded
    @ManyToOne
    @JoinColumn(name = "QUADRICULA_INSCRICAOCADASTRAL", referencedColumnName = "QUADRICULA")
    @Caption("Quadrícula Inscrição Cadastral")
    @Audited(targetAuditMode = RelationTargetAuditMode.NOT_AUDITED)
    @Getter
    @Setter
    private Quadricula quadriculaLocalizacao;

    @IndexedEmbedded
    @ManyToOne
    @JoinColumn(name = "DISTRITO_INSCRICAOCADASTRAL", referencedColumnName = "DISTRITO")
    @Caption("Distrito Inscrição Cadastral")
    @Audited(targetAuditMode = RelationTargetAuditMode.NOT_AUDITED)
    @Getter
    @Setter
    @DiffRevisionIgnoreProperties({"setores", "id"})
    private Distrito distritoLocalizacao;

    /**
     * This column also feeds the quadra join below as a read-only formula, so this relation is the
     * only one that writes TRIBSETOR_IDKEY. JSON output leaves out the setor's quadras.
     */
    @IndexedEmbedded
    @ManyToOne
    @JoinColumn(name = "TRIBSETOR_IDKEY")
    @Caption("Setor Inscrição Cadastral")
    @Audited(targetAuditMode = RelationTargetAuditMode.NOT_AUDITED)
    @JsonIgnoreProperties("quadras")
    @DiffRevisionIgnoreProperties({"id", "distrito"})
    @Getter
    @Setter
    private Setor setorLocalizacao;

    /**
     * Composite join: the setor part is read by formula from TRIBSETOR_IDKEY and the quadra part
     * from QUADRA_INSCRICAOCADASTRAL. Assigning a quadra from another setor therefore needs
     * setorLocalizacao changed too; otherwise the row resolves against the old setor. The relation
     * is not audited at all.
     */
    @IndexedEmbedded
    @ManyToOne
    @JoinColumnsOrFormulas({@JoinColumnOrFormula(formula = @JoinFormula(value = "TRIBSETOR_IDKEY", referencedColumnName = "TRIBSETOR_IDKEY")),
            @JoinColumnOrFormula(column = @JoinColumn(name = "QUADRA_INSCRICAOCADASTRAL", referencedColumnName = "QUADRA"))})
    @Caption("Quadra Inscrição Cadastral")
    @NotAudited
    @JsonIgnoreProperties("setor")
    @DiffRevisionIgnoreProperties({"id", "aprovada", "quadraFiscal", "codigoDistrito", "codigoSetor", "loteamento", "observacao"})
    @Getter
    @Setter
    private SetorQuadra quadraLocalizacao;

    /**
     * Indexed untokenized under loteLocalizacao_sort, so it can be sorted on as a whole value.
     */
    @Column(length = 20, name = "LOTE_INSCRICAOCADASTRAL")
    @Caption("Lote Inscrição Cadastral")
    @Field(name = "loteLocalizacao_sort", analyze = Analyze.NO)
    @SortableField(forField = "loteLocalizacao_sort")

    @Getter
    @Setter
    private String loteLocalizacao;

    @Column(length = 15, name = "UNIDADE_INSCRICAOCADASTRAL")
    @Caption("Unidade Inscrição Cadastral")
    @Field(name = "unidadeLocalizacao_sort", analyze = Analyze.NO)
    @SortableField(forField = "unidadeLocalizacao_sort")
    @Getter
    @Setter
    private String unidadeLocalizacao;

    /**
     * This and the following Fiscalizacao and Descr columns are plain text copies of location
     * codes. When null, validaCamposFiscalizacao fills some of them from the related entities.
     */
    @Column(length = 15, name = "UNIDADE_DESCR")
    @Caption("Unidade Inscrição Cadastral")
    @Getter
    @Setter
    private String unidadeFiscalizacao;

    @Column(length = 15, name = "DISTRITO_DESCR")
    @Caption("Descrição Distrito")
    @Getter
    @Setter
    private String distritoFiscalizacao;

    @Column(length = 15, name = "SETOR_DESCR")
    @Caption("Descrição Setor")
    @Getter
    @Setter
    private String setorFiscalizacao;

    @Column(length = 15, name = "TRECHO_DESCR")
    @Caption("Descrição Trecho")
    @Getter
    @Setter
    private String trechoDescr;

    /**
     * Tokenized by the "dividePalavrasNoEspacoEmBrancoEPontuacao" analyzer for search and also
     * declared sortable under its own name.
     */
    @Column(length = 15, name = "QUADRA_DESCR")
    @Caption("Quadra Setor")
    @Field(analyzer = @Analyzer(definition = "dividePalavrasNoEspacoEmBrancoEPontuacao"))
    @SortableField(forField = "quadraFiscalizacao")
    @Getter
    @Setter
    private String quadraFiscalizacao;

    @Column(length = 15, name = "LOTE_DESCR")
    @Caption("Lote Setor")
    @Field(analyzer = @Analyzer(definition = "dividePalavrasNoEspacoEmBrancoEPontuacao"))
    @SortableField(forField = "loteFiscalizacao")
    @Getter
    @Setter
    private String loteFiscalizacao;

    @ManyToOne
    @Audited(targetAuditMode = RelationTargetAuditMode.NOT_AUDITED)
    @Caption("Imobiliária")
    @Getter
    @Setter
    @DiffRevisionIgnoreProperties({"cadastroGeral", "cadastros", "ativo"})
    private Imobiliaria imobiliaria;

    /**
     * Joined on TRIBCONDOMINIO_IDKEY. The long ignore list leaves almost every condominium
     * attribute out of revision diffs, so a diff shows little beyond which condominium is
     * referenced.
     */
    @ManyToOne
    @Audited(targetAuditMode = RelationTargetAuditMode.NOT_AUDITED)
    @JoinColumn(name = "TRIBCONDOMINIO_IDKEY")
    @Caption("Condomínio")
    @Getter
    @Setter
    @DiffRevisionIgnoreProperties({"id", "setor", "quadra", "setorCodigo", "distritoCodigo", "tipoCondominio", "areaTerreno", "areaConstruida",
            "areaPrivativa", "areaComum", "numeroAndares", "numeroGaragem", "numeroSalas", "numeroAptos", "numeroUnidades", "ato", "logradouro", "numero",
            "observacao", "lote", "utilizacaoCondominio", "numeroAlvara", "anoConstrucao", "dataAprovacao", "numeroHabitese", "dataHabitese",
            "situacaoCondominio", "dataDesmembramento", "areaAlvara", "areaHabiteseTotal", "areaHabiteseParcial", "dataHabiteseParcial", "numeroHabiteseParcial", "quadricula"})
    private Condominio condominio;

    @IndexedEmbedded
    @ManyToOne
    @JoinColumn(name = "TRIBLOTEAMENTO_IDKEY")
    @Audited(targetAuditMode = RelationTargetAuditMode.NOT_AUDITED)
    @JsonIgnoreProperties("setor")
    @Caption("Loteamento")
    @Getter
    @Setter
    @DiffRevisionIgnoreProperties({"id", "distrito", "setor", "loteador", "proprietario", "bairro", "apelido",
            "numeroLotes", "numeroQuadras", "areaLoteada", "ato", "areaSistemaViario", "gleba", "irregular",
            "dataInclusao", "dataAlteracao", "usuario"})
    private Loteamento loteamento;

    @Caption("Ano Alíquota Progressiva")
    @Getter
    @Setter
    private Long anoAliquotaProgressiva;

    /**
     * Bean validation requires a value strictly above zero. The ZERO default fails that check, so
     * a positive area must be set before validation passes. In the index the bridge stores the
     * value as an integer field, and it is faceted with LONG encoding.
     */
    @DecimalMin(value = "0", inclusive = false)
    @Field(analyze = Analyze.NO)
    @FieldBridge(impl = BigDecimalToIntegerFieldBridge.class)
    @Facet(encoding = FacetEncodingType.LONG)
    @Caption("Área do Lote")
    @Getter
    @Setter
    private BigDecimal areaLote = ZERO;

    @Caption("Profundidade Média")
    @Getter
    @Setter
    private BigDecimal profundidadeMedia = ZERO;

    @Field(analyze = Analyze.NO)
    @FieldBridge(impl = BigDecimalToIntegerFieldBridge.class)
    @Facet(encoding = FacetEncodingType.LONG)
    @Caption("Área Total Construída")
    @Getter
    @Setter
    private BigDecimal areaTotalConstruida = ZERO;

    /**
     * Persisted as a string column through BooleanToStringConverter rather than as a database
     * boolean. The same holds for imovelProprio and caucionado.
     */
    @Convert(converter = BooleanToStringConverter.class)
    @Caption("Limita Cerca Muro")
    @Getter
    @Setter
    private Boolean limitaCercaMuro = FALSE;

    @Convert(converter = BooleanToStringConverter.class)
    @Caption("Imóvel Próprio")
    @Getter
    @Setter
    private Boolean imovelProprio = FALSE;

    @Field(analyzer = @Analyzer(definition = "consideraSomenteAlfaNumericos"))
    @Column(length = 15)
    @Caption("Matrícula")
    @Getter
    @Setter
    private String matricula;

    @Column(length = 60)
    @Caption("Cartório")
    @Getter
    @Setter
    private String cartorio;

    @Column
    @Caption("Data da Matrícula")
    @Getter
    @Setter
    private LocalDate dataMatricula;

    @Column(length = 15)
    @Caption("Livro")
    @Getter
    @Setter
    private String livro;

    @Column(length = 15)
    @Caption("Folha")
    @Getter
    @Setter
    private String folha;

    @Column(length = 15)
    @Caption("Face Quadra")
    @Getter
    @Setter
    private String faceQuadra;

    @Convert(converter = BooleanToStringConverter.class)
    @Caption("Caucionado")
    @Getter
    @Setter
    private Boolean caucionado = FALSE;

    @Column(length = 60)
    @Caption("Latitude")
    @Getter
    @Setter
    private String latitude;

    @Column(length = 60)
    @Caption("Longitude")
    @Getter
    @Setter
    private String longitude;

    @Caption("Área Construída")
    @Getter
    @Setter
    private BigDecimal areaUnidadeConstruida = ZERO;

    @Caption("Área Útil do Lote")
    @Getter
    @Setter
    private BigDecimal areaUtilLote = ZERO;

    @Caption("Área Privativa")
    @Getter
    @Setter
    private BigDecimal areaPrivativa = ZERO;

    @Caption("Área Comum")
    @Getter
    @Setter
    private BigDecimal areaComum = ZERO;

    @Field(analyzer = @Analyzer(definition = "dividePalavrasNoEspacoEmBrancoEPontuacao"))
    @Column(length = 1000)
    @Caption("Complemento Lote")
    @Getter
    @Setter
    @SortableField(forField = "complementoLote")
    private String complementoLote;

    /**
     * New records start as TERRITORIAL. getTipoImovelDescricao turns this value into the text used
     * for faceting.
     */
    @Caption("Tipo do Imóvel")
    @Field(analyzer = @Analyzer(definition = "dividePalavrasNoEspacoEmBrancoEPontuacao"))
    @SortableField(forField = "tipoImovel")
    @Getter
    @Setter
    private TipoImovel tipoImovel = TERRITORIAL;

    @Caption("Notificação de Alíquota Progressiva")
    @Getter
    @Setter
    private Long notificacaoAliquotaProgressiva;

    /**
     * Coordinates are kept as degrees and minutes in Long fields and seconds in BigDecimal,
     * alongside the free-text latitude and longitude columns. merge and mergeGeomais copy none of
     * these.
     */
    @Caption("Grau sul")
    @Getter
    @Setter
    private Long grauSul;

    @Caption("Minuto sul")
    @Getter
    @Setter
    private Long minutoSul;

    @Caption("Segundo sul")
    @Getter
    @Setter
    private BigDecimal segundoSul = ZERO;

    @Caption("Grau sul")
    @Getter
    @Setter
    private Long grauOeste;

    @Caption("Minuto sul")
    @Getter
    @Setter
    private Long minutoOeste;

    @Caption("Segundo oeste")
    @Getter
    @Setter
    private BigDecimal segundoOeste = ZERO;

    @Caption("Data Ofício Alíquota Progressiva")
    @Getter
    @Setter
    private LocalDate dataOficioAliquotaProgressiva;

    @Column(length = 20)
    @Caption("Número Incra")
    @Getter
    @Setter
    private String numeroIncra;

    @DynamicValidation(label = "Tipo de Lote")
    @Caption("Tipo de Lote")
    @Field
    @SortableField(forField = "tipoLote")
    @Getter
    @Setter
    private TipoLote tipoLote;

    /**
     * Validation rejects any value longer than one character.
     */
    @Length(max = 1)
    @Caption("Situação Desapropriado")
    @Getter
    @Setter
    private String situacaoDesapropriado;

    /**
     * Joined on the idzoneamento column of the zoning table, not on the target's primary key.
     */
    @ManyToOne
    @JoinColumn(name = "idzoneamento", referencedColumnName = "idzoneamento")
    @Caption("Zoneamento")
    @Getter
    @Setter
    private Zoneamento zoneamento;

    @ManyToOne
    @JoinColumn(name = "ideixo", referencedColumnName = "ideixo")
    @Caption("Eixo")
    @Getter
    @Setter
    private Eixo eixo;

    @Column(name = "QUADRICULA_DESCRI", length = 15)
    @Caption("Descrição Quadrícula")
    @Getter
    @Setter
    private String quadriculaFiscalizacao;

    @Column(name = "AREATOTALINSCRICAO")
    @Caption("Área Total Não Lançada")
    @Getter
    @Setter
    private BigDecimal areaTotalInscricao = ZERO;

    /**
     * Transient: it is neither persisted nor audited, but it is still embedded in the search
     * index. merge copies it across from the incoming instance.
     */
    @Transient
    @NotAudited
    @IndexedEmbedded
    @Caption("Situação")
    @Getter
    @Setter
    private SituacaoImobiliario situacaoImobiliario;

    /**
     * Scans situacoes in list order and returns the first entry flagged as current, or null when
     * none is. Touching the lazy list loads it. Exposed as the calculated model path
     * "situacaoAtual".
     */
    @CalculatedModel(fieldPath = "situacaoAtual", caption = "Situação Atual")
    public CadastroImobiliarioSituacao getSituacaoAtual() {
        for (CadastroImobiliarioSituacao situacao : situacoes) {
            if (situacao.getAtual()) {
                return situacao;
            }
        }
        return null;
    }

    /**
     * Returns an empty string instead of null when tipoImovel is unset, so the facet field always
     * gets a value. toEnderecoCadastroGeralDTO relies on that non-null result.
     */
    @Field(name = "tipoImovelDescricao", analyze = Analyze.NO)
    @Facet
    @JsonIgnore
    public String getTipoImovelDescricao() {

        return ofNullable(getTipoImovel())
                .map(TipoImovel::getDescricao)
                .orElse("");
    }

    @Field(name = "tipoLoteDescricao", analyze = Analyze.NO)
    @Facet
    @JsonIgnore
    public String getTipoLoteDescricao() {

        return ofNullable(getTipoLote())
                .map(TipoLote::getDescricao)
                .orElse("");
    }

    /**
     * Follows current situation, then SituacaoImobiliario, then descricao. Any null step yields
     * "". For example, a list with no entry flagged current gives "" and not null, so the facet
     * and sort fields always receive a string.
     */
    @DiffRevisionIgnore
    @JsonIgnore
    @Facet(name = "situacaoDescricao", forField = "situacaoDescricao")
    @Field(name = "situacaoDescricao", analyze = Analyze.NO)
    @SortableField(forField = "situacaoDescricao")
    public String getSituacaoImobiliarioDescricao() {

        return ofNullable(getSituacaoAtual())
                .map(CadastroImobiliarioSituacao::getSituacaoImobiliario)
                .map(SituacaoImobiliario::getDescricao)
                .orElse("");
    }

    /**
     * Unidirectional one-to-many: the child table carries TRIBCADASTROGERAL_IDKEY, which is not
     * nullable and not updatable, so a child cannot be moved to another record. With orphan
     * removal, dropping an element from this list deletes its row at flush. The list is final, so
     * changes must mutate it in place.
     */
    @Getter
    @AuditJoinTable(name = "TRIBIMOBSITUACAO_IMOB_AUD")
    @OneToMany(cascade = ALL, orphanRemoval = true, fetch = LAZY)
    @JoinColumn(name = "TRIBCADASTROGERAL_IDKEY", updatable = false, nullable = false)
    @Caption("Situações")
    @DiffRevisionIgnoreProperties("id")
    private final List<CadastroImobiliarioSituacao> situacoes = new ArrayList<>();

    /**
     * Keyed on TRIBCADASTROIMOBILIARIO_IDKEY, unlike situacoes and testadas, which use
     * TRIBCADASTROGERAL_IDKEY. mergeAreasVerde reconciles it by sequencia.
     */
    @AuditJoinTable(name = "TRIBIMOBAREAVERDE_IMOB_AUD")
    @OneToMany(cascade = ALL, orphanRemoval = true, fetch = LAZY)
    @JoinColumn(name = "TRIBCADASTROIMOBILIARIO_IDKEY", updatable = false, nullable = false)
    @Caption("Áreas Verdes")
    @Getter
    @DiffRevisionIgnoreProperties("id")
    private final List<CadastroImobiliarioAreaVerde> areasVerde = new ArrayList<>();

    /**
     * mappedBy cadastroGeral makes the child's own field the owner of the foreign key. merge
     * leaves this list untouched, and copy excludes it and does not rebuild it.
     */
    @AuditJoinTable(name = "TRIBIMOBAVALIACAO_IMOB_AUD")
    @OneToMany(cascade = ALL, orphanRemoval = true, fetch = LAZY, mappedBy = "cadastroGeral")
    @Caption("Avaliações")
    @Getter
    private final List<CadastroImobiliarioAvaliacao> avaliacoes = new ArrayList<>();

    /**
     * Not audited. Neither merge nor copy carries desapropriacoes over to another instance.
     */
    @NotAudited
    @OneToMany(cascade = ALL, orphanRemoval = true, fetch = LAZY)
    @JoinColumn(name = "TRIBCADASTROGERAL_IDKEY", updatable = false, nullable = false)
    @Caption("Desapropriações")
    @Getter
    private final List<CadastroImobiliarioDesapropriacao> desapropriacoes = new ArrayList<>();

    @AuditJoinTable(name = "TRIBIMOBPROFUNDIDADE_IMOB_AUD")
    @OneToMany(cascade = ALL, orphanRemoval = true, fetch = LAZY)
    @JoinColumn(name = "TRIBCADASTROIMOBILIARIO_IDKEY", updatable = false, nullable = false)
    @Caption("Profundidades")
    @Getter
    @DiffRevisionIgnoreProperties("id")
    private final List<CadastroImobiliarioProfundidade> profundidades = new ArrayList<>();

    /**
     * Loaded ordered by sequencia, which is also the key mergeSegmentos matches on.
     */
    @AuditJoinTable(name = "TRIBIMOBSEGMENTO_IMOB_AUD")
    @OneToMany(cascade = ALL, orphanRemoval = true, fetch = LAZY)
    @JoinColumn(name = "TRIBCADASTROIMOBILIARIO_IDKEY", updatable = false, nullable = false)
    @Caption("Segmentos")
    @Getter
    @OrderBy("sequencia")
    private final List<CadastroImobiliarioSegmento> segmentos = new ArrayList<>();

    @AuditJoinTable(name = "TRIBIMOBTESTADA_IMOB_AUD")
    @OneToMany(cascade = ALL, orphanRemoval = true, fetch = LAZY)
    @JoinColumn(name = "TRIBCADASTROGERAL_IDKEY", updatable = false, nullable = false)
    @Caption("Testadas")
    @Getter
    private final List<CadastroImobiliarioTestada> testadas = new ArrayList<>();

    /**
     * Bidirectional and owned by RespostaTerreno.cadastroImobiliario, so an answer added here
     * without that back-reference would not get its foreign key written.
     * atualizaReferenciaRespostaTerreno and addRespostaTerreno set it.
     */
    @OneToMany(cascade = ALL, orphanRemoval = true, mappedBy = "cadastroImobiliario")
    @Caption("Boletim Terreno")
    @Getter
    private final List<RespostaTerreno> respostaTerrenos = new ArrayList<>();

    @AuditJoinTable(name = "TRIBIMOBTESTADAGEN_IMOB_AUD")
    @OneToMany(cascade = ALL, orphanRemoval = true, fetch = LAZY)
    @JoinColumn(name = "TRIBCADASTROIMOBILIARIO_IDKEY", updatable = false, nullable = false)
    @Caption("Testada Genérica")
    @Getter
    @DiffRevisionIgnoreProperties("id")
    private final List<CadastroImobiliarioTestadaGenerica> testadasGenericas = new ArrayList<>();

    @NotAudited
    @OneToMany(cascade = ALL, orphanRemoval = true, fetch = LAZY)
    @JoinColumn(name = "TRIBCADASTROGERAL_IDKEY", updatable = false, nullable = false)
    @Caption("Geminadas")
    @Getter
    private final List<CadastroImobiliarioGeminada> imobiliarioGeminadas = new ArrayList<>();

    /**
     * The final list is never null, so the result is SimNao.fromBoolean applied to "list is not
     * empty". The NAO sigla fallback is only reached if the getter returns null.
     */
    @DiffRevisionIgnore
    @JsonIgnore
    public String getPossuiAreaVerdeRelacionada() {
        return ofNullable(getAreasVerde())
                .map(itens -> !ListUtils.safeIsEmpty(itens))
                .map(SimNao::fromBoolean)
                .orElse(NAO.getSigla());
    }

    /**
     * Overwrites this managed instance with the incoming values and returns this. Assert.isTrue
     * throws IllegalArgumentException when the ids differ. A null incoming id throws
     * NullPointerException before the check. Scalar setters copy nulls as well. Fields and lists
     * not named here keep this instance's values: coordinates, latitude, longitude, situacoes,
     * avaliacoes, desapropriacoes and imobiliarioGeminadas among them.
     */
    public CadastroImobiliario merge(CadastroImobiliario cadastroImobiliarioToMerge) {
        Assert.isTrue(cadastroImobiliarioToMerge.getId().equals(this.getId()), "Para fazer o merge, os cadastros devem ter o mesmo id");

        setCadastroGeralAnterior(cadastroImobiliarioToMerge.getCadastroGeralAnterior());
        setTipoImovel(cadastroImobiliarioToMerge.getTipoImovel());
        setTipoLote(cadastroImobiliarioToMerge.getTipoLote());

        setSituacaoImobiliario(cadastroImobiliarioToMerge.getSituacaoImobiliario());

        setQuadriculaLocalizacao(cadastroImobiliarioToMerge.getQuadriculaLocalizacao());
        setDistritoLocalizacao(cadastroImobiliarioToMerge.getDistritoLocalizacao());
        setSetorLocalizacao(cadastroImobiliarioToMerge.getSetorLocalizacao());
        setQuadraLocalizacao(cadastroImobiliarioToMerge.getQuadraLocalizacao());

        setLoteLocalizacao(cadastroImobiliarioToMerge.getLoteLocalizacao());
        setUnidadeLocalizacao(cadastroImobiliarioToMerge.getUnidadeLocalizacao());

        setInscricaoCadastral(cadastroImobiliarioToMerge.getInscricaoCadastral());
        setInscricaoCadastralAnterior(cadastroImobiliarioToMerge.getInscricaoCadastralAnterior());

        setLoteamento(cadastroImobiliarioToMerge.getLoteamento());

        setBairro(cadastroImobiliarioToMerge.getBairro());
        setCep(cadastroImobiliarioToMerge.getCep());
        setComplemento(cadastroImobiliarioToMerge.getComplemento());
        setFaceQuadra(cadastroImobiliarioToMerge.getFaceQuadra());

        setCondominio(cadastroImobiliarioToMerge.getCondominio());
        setFaceQuadra(cadastroImobiliarioToMerge.getFaceQuadra());

        setDataMatricula(cadastroImobiliarioToMerge.getDataMatricula());
        setCartorio(cadastroImobiliarioToMerge.getCartorio());
        setLivro(cadastroImobiliarioToMerge.getLivro());
        setFolha(cadastroImobiliarioToMerge.getFolha());

        setQuadraFiscalizacao(cadastroImobiliarioToMerge.getQuadraFiscalizacao());
        setLoteFiscalizacao(cadastroImobiliarioToMerge.getLoteFiscalizacao());

        setComplementoLote(cadastroImobiliarioToMerge.getComplementoLote());
        setMatricula(cadastroImobiliarioToMerge.getMatricula());
        setAreaLote(cadastroImobiliarioToMerge.getAreaLote());
        setAreaUtilLote(cadastroImobiliarioToMerge.getAreaUtilLote());
        setAreaComum(cadastroImobiliarioToMerge.getAreaComum());
        setAreaPrivativa(cadastroImobiliarioToMerge.getAreaPrivativa());

        setAreaTotalConstruida(cadastroImobiliarioToMerge.getAreaTotalConstruida());
        setAreaTotalInscricao(cadastroImobiliarioToMerge.getAreaTotalInscricao());
        setAreaUnidadeConstruida(cadastroImobiliarioToMerge.getAreaUnidadeConstruida());

        // Child collections are reconciled after the scalar fields. Proprietarios, observacoes and
        // saneparMatriculas go through superclass methods, while the lists declared here use the
        // private merge helpers below.
        mergeProprietarios(cadastroImobiliarioToMerge.getProprietarios());
        mergeProfundidades(cadastroImobiliarioToMerge.getProfundidades());
        mergeTestadas(cadastroImobiliarioToMerge.getTestadas());
        mergeTestadasGenericas(cadastroImobiliarioToMerge.getTestadasGenericas());
        mergeSegmentos(cadastroImobiliarioToMerge.getSegmentos());
        addObservacoes(cadastroImobiliarioToMerge.getObservacoes());
        mergeRespostasTerreno(cadastroImobiliarioToMerge.getRespostaTerrenos());
        mergeAreasVerde(cadastroImobiliarioToMerge.getAreasVerde());
        mergeSaneparMatriculas(cadastroImobiliarioToMerge.getSaneparMatriculas());
        // Must run after mergeRespostasTerreno and mergeSegmentos, because those can bring in
        // answers whose owner reference is still null.
        atualizaReferenciaCamposDinamicos();

        // Correspondence address fields are copied last. They come from the superclass, and their
        // order relative to the list merges has no effect.
        setTipoEnderecoCorrespondencia(cadastroImobiliarioToMerge.getTipoEnderecoCorrespondencia());
        setCepCorrespondencia(cadastroImobiliarioToMerge.getCepCorrespondencia());
        setEnderecoCorrespondencia(cadastroImobiliarioToMerge.getEnderecoCorrespondencia());
        setNumeroCorrespondencia(cadastroImobiliarioToMerge.getNumeroCorrespondencia());
        setComplementoCorrespondencia(cadastroImobiliarioToMerge.getComplementoCorrespondencia());
        setBairroCorrespondencia(cadastroImobiliarioToMerge.getBairroCorrespondencia());
        setCidadeUfCorrespondencia(cadastroImobiliarioToMerge.getCidadeUfCorrespondencia());
        setUfCorrespondencia(cadastroImobiliarioToMerge.getUfCorrespondencia());
        return this;
    }

    /**
     * Public, unlike the other list merges. Answers are matched by Resposta id, and the project
     * ListUtils.merge combines them with RespostaTerreno::merge into a new list.
     */
    public void mergeRespostasTerreno(List<RespostaTerreno> respostas) {
        List<RespostaTerreno> merged = br.com.ralronex.tributos.util.ListUtils.merge(
                getRespostaTerrenos(),
                respostas,
                Resposta::getId,
                RespostaTerreno::merge);
        // The merged list is built before the clear, because the merge reads the current contents.
        // The final list then keeps its identity as the managed collection. With orphan removal,
        // any answer left out of merged is deleted at flush.
        this.getRespostaTerrenos().clear();
        this.getRespostaTerrenos().addAll(merged);
    }

    /**
     * Segments are matched by sequencia, not by id, so two segments sharing a sequencia on either
     * side meet as one key.
     */
    private void mergeSegmentos(List<CadastroImobiliarioSegmento> novosSegmentos) {
        List<CadastroImobiliarioSegmento> merged = br.com.ralronex.tributos.util.ListUtils.merge(
                getSegmentos(),
                novosSegmentos,
                CadastroImobiliarioSegmento::getSequencia,
                CadastroImobiliarioSegmento::merge);

        this.getSegmentos().clear();
        this.getSegmentos().addAll(merged);
    }

    /**
     * Generic frontages are matched by codigoTestadaGenerica. The clear-then-addAll step keeps the
     * final mapped list instance, as in the other merges.
     */
    private void mergeTestadasGenericas(List<CadastroImobiliarioTestadaGenerica> novasTestadasGenericas) {
        List<CadastroImobiliarioTestadaGenerica> merged = br.com.ralronex.tributos.util.ListUtils.merge(
                getTestadasGenericas(),
                novasTestadasGenericas,
                CadastroImobiliarioTestadaGenerica::getCodigoTestadaGenerica,
                CadastroImobiliarioTestadaGenerica::merge);

        this.getTestadasGenericas().clear();
        this.getTestadasGenericas().addAll(merged);
    }

    /**
     * Depths are matched by sequencia.
     */
    private void mergeProfundidades(List<CadastroImobiliarioProfundidade> novasProfundidades) {
        List<CadastroImobiliarioProfundidade> merged = br.com.ralronex.tributos.util.ListUtils.merge(
                getProfundidades(),
                novasProfundidades,
                CadastroImobiliarioProfundidade::getSequencia,
                CadastroImobiliarioProfundidade::merge);

        this.getProfundidades().clear();
        this.getProfundidades().addAll(merged);
    }

    /**
     * Green areas are matched by sequencia.
     */
    private void mergeAreasVerde(List<CadastroImobiliarioAreaVerde> novasAreasVerde) {
        List<CadastroImobiliarioAreaVerde> merged = br.com.ralronex.tributos.util.ListUtils.merge(
                getAreasVerde(),
                novasAreasVerde,
                CadastroImobiliarioAreaVerde::getSequencia,
                CadastroImobiliarioAreaVerde::merge);

        this.getAreasVerde().clear();
        this.getAreasVerde().addAll(merged);
    }

    /**
     * Frontages are matched by id, whereas generic frontages use their code.
     */
    private void mergeTestadas(List<CadastroImobiliarioTestada> novasTestadas) {
        List<CadastroImobiliarioTestada> merged = br.com.ralronex.tributos.util.ListUtils.merge(
                getTestadas(),
                novasTestadas,
                CadastroImobiliarioTestada::getId,
                CadastroImobiliarioTestada::merge);

        this.getTestadas().clear();
        this.getTestadas().addAll(merged);
    }

    /**
     * Public entry point that repairs back-references on dynamic-field answers after children are
     * added or merged: terrain answers first, then segment answers.
     */
    public void atualizaReferenciaCamposDinamicos() {
        atualizaReferenciaRespostaTerreno();
        atualizaReferenciaRespostaSegmento();
    }

    /**
     * Only null owners are filled, so an answer that already points at a record keeps that
     * reference.
     */
    private void atualizaReferenciaRespostaTerreno() {
        respostaTerrenos.forEach(respostaTerreno -> {
            if (isNull(respostaTerreno.getCadastroImobiliario())) {
                respostaTerreno.setCadastroImobiliario(this);
            }
        });
    }

    /**
     * Walks every answer of every segment and attaches only those whose segmento is null to the
     * segment that holds them.
     */
    private void atualizaReferenciaRespostaSegmento() {
        segmentos.forEach(segmento ->
                segmento.getRespostasSegmento().forEach(respostaSegmento -> {
                    if (isNull(respostaSegmento.getSegmento())) {
                        respostaSegmento.setSegmento(segmento);
                    }
                })
        );
    }

    /**
     * Returns the highest non-null sequencia among the situations, or 0 when there are none. For
     * example, sequences 1, null and 3 give 3, and an empty list gives 0.
     */
    @DiffRevisionIgnore
    public Long getUltimaSequenciaSituacao() {
        return situacoes.stream()
                .filter(situacao -> nonNull(situacao.getSequencia()))
                .mapToLong(CadastroImobiliarioSituacao::getSequencia)
                .max()
                .orElse(0L);
    }

    /**
     * Builds a new, unsaved record under the given cadastroGeral code, with the user taken from
     * the security context. The ignore list keeps the values just set, ids, audit dates and every
     * collection out of copyProperties. Those setters would assign the same list or entity
     * references, so the children are rebuilt below from per-element copies.
     */
    public CadastroImobiliario copy(Long cadastroGeral) {
        CadastroImobiliario cadastroImobiliario = new CadastroImobiliario();
        cadastroImobiliario.setCadastroGeral(cadastroGeral);
        cadastroImobiliario.setUsuario(getUserAise());

        BeanUtils.copyProperties(this, cadastroImobiliario,
                "id",
                "cadastroGeralIsencoes",
                "cadastroGeralISS",
                "dataInclusao",
                "dataAlteracao",
                "usuario",
                "proprietarios",
                "regimeFiscalPeriodo",
                "observacoes",
                "respostasAvulso",
                "cadastroGeral",
                "cadastroGeralAnterior",
                "situacoes",
                "areasVerde",
                "saneparMatriculas",
                "avaliacoes",
                "desapropriacoes",
                "profundidades",
                "segmentos",
                "testadas",
                "respostaTerrenos",
                "testadasGenericas",
                "imobiliarioGeminadas"
        );
        // The code set before copyProperties has to be in place already, because addSegmentos
        // stamps each copied segment with the copy's cadastroGeral. Situacoes, avaliacoes,
        // desapropriacoes and imobiliarioGeminadas stay empty in the copy.
        getProprietarios().stream()
                .map(Proprietario::copy)
                .forEach(cadastroImobiliario::addProprietarios);
        getObservacoes().stream()
                .map(CadastroGeralObservacao::copy)
                .forEach(cadastroImobiliario::addObservacoes);
        profundidades.stream()
                .map(CadastroImobiliarioProfundidade::copy)
                .forEach(cadastroImobiliario::addProfundidades);
        segmentos.stream()
                .map(CadastroImobiliarioSegmento::copy)
                .forEach(cadastroImobiliario::addSegmentos);
        testadas.stream()
                .map(CadastroImobiliarioTestada::copy)
                .forEach(cadastroImobiliario::addTestadas);
        testadasGenericas.stream()
                .map(CadastroImobiliarioTestadaGenerica::copy)
                .forEach(cadastroImobiliario::addTestadaGenerica);
        // addRespostaTerreno points each copied answer at the new record. Without that, the
        // mappedBy side would write no foreign key.
        respostaTerrenos.stream()
                .map(RespostaTerreno::copy)
                .forEach(cadastroImobiliario::addRespostaTerreno);
        areasVerde.stream()
                .map(CadastroImobiliarioAreaVerde::copy)
                .forEach(cadastroImobiliario::addAreasVerde);
        // Each copied Sanepar registration is tied to the new entity through its setCadastroGeral.
        getSaneparMatriculas().stream()
                .map(SaneparMatricula::copy)
                .forEach(cadastroImobiliario::addSaneparMatricula);

        return cadastroImobiliario;
    }

    /**
     * Plain appends: for unidirectional join-column lists, being in the list is what links the
     * child when the owner is persisted.
     */
    private void addProfundidades(CadastroImobiliarioProfundidade profundidade) {
        profundidades.add(profundidade);
    }

    /**
     * Sets the segment's cadastroGeral code from this record, so that code must already be set
     * when copy calls this.
     */
    private void addSegmentos(CadastroImobiliarioSegmento segmento) {
        segmento.setCadastroGeral(getCadastroGeral());
        segmentos.add(segmento);
    }

    private void addTestadas(CadastroImobiliarioTestada testada) {
        testadas.add(testada);
    }

    private void addAreasVerde(CadastroImobiliarioAreaVerde areasVerde) {
        this.areasVerde.add(areasVerde);
    }

    private void addSaneparMatricula(SaneparMatricula saneparMatricula) {
        saneparMatricula.setCadastroGeral(this);
        getSaneparMatriculas().add(saneparMatricula);
    }

    private void addTestadaGenerica(CadastroImobiliarioTestadaGenerica testadaGenerica) {
        testadasGenericas.add(testadaGenerica);
    }

    private void addRespostaTerreno(RespostaTerreno respostaTerreno) {
        respostaTerreno.setCadastroImobiliario(this);
        respostaTerrenos.add(respostaTerreno);
    }

    /**
     * Pushes this record's tipoCadastro and cadastroGeral code down to every segment. It should
     * run after either value changes, since segments keep their own copies.
     */
    public void atualizaReferenciaSegmentos() {
        getSegmentos().forEach(segmento -> {
            segmento.setTipoCadastro(getTipoCadastro());
            segmento.setCadastroGeral(getCadastroGeral());
        });
    }


    /**
     * Sums areaConstruida over the segments. When the flag is true, only segments whose
     * lancaImposto holds are counted. For example, areas 100 (taxed) and 50 (untaxed) give 100
     * with true and 150 with false, and no segments give ZERO. The flag is unboxed, so null
     * throws, and every counted segment needs a non-null area.
     */
    @JsonIgnore
    public BigDecimal getAreaTotalSegmentos(Boolean somenteLancaImposto) {
        return segmentos.stream()
                .filter(segmento -> !somenteLancaImposto || segmento.lancaImposto())
                .reduce(ZERO, (acc, curr) -> acc.add(curr.getAreaConstruida()), BigDecimal::add);
    }

    /**
     * Narrower merge keyed on the cadastroGeral code rather than the id. A null incoming code
     * throws before the assertion. It also copies the Fiscalizacao texts and correspondenciaLocal,
     * but only three lists are reconciled. It does not call atualizaReferenciaCamposDinamicos, so
     * answers inside incoming segments keep whatever segment reference they arrived with.
     */
    public CadastroImobiliario mergeGeomais(CadastroImobiliario cadastroImobiliarioToMerge) {
        Assert.isTrue(cadastroImobiliarioToMerge.getCadastroGeral().equals(this.getCadastroGeral()), "Para fazer o merge, os cadastros devem ter o mesmo código");

        setComplemento(cadastroImobiliarioToMerge.getComplemento());
        setCep(cadastroImobiliarioToMerge.getCep());
        setCorrespondenciaLocal(cadastroImobiliarioToMerge.getCorrespondenciaLocal());
        setTipoLote(cadastroImobiliarioToMerge.getTipoLote());
        setTipoImovel(cadastroImobiliarioToMerge.getTipoImovel());
        setBairro(cadastroImobiliarioToMerge.getBairro());

        setDistritoLocalizacao(cadastroImobiliarioToMerge.getDistritoLocalizacao());
        setSetorLocalizacao(cadastroImobiliarioToMerge.getSetorLocalizacao());
        setQuadraLocalizacao(cadastroImobiliarioToMerge.getQuadraLocalizacao());
        setLoteLocalizacao(cadastroImobiliarioToMerge.getLoteLocalizacao());
        setUnidadeLocalizacao(cadastroImobiliarioToMerge.getUnidadeLocalizacao());

        setDistritoFiscalizacao(cadastroImobiliarioToMerge.getDistritoFiscalizacao());
        setSetorFiscalizacao(cadastroImobiliarioToMerge.getSetorFiscalizacao());
        setQuadraFiscalizacao(cadastroImobiliarioToMerge.getQuadraFiscalizacao());
        setLoteFiscalizacao(cadastroImobiliarioToMerge.getLoteFiscalizacao());
        setUnidadeFiscalizacao(cadastroImobiliarioToMerge.getUnidadeFiscalizacao());

        setMatricula(cadastroImobiliarioToMerge.getMatricula());
        setCartorio(cadastroImobiliarioToMerge.getCartorio());
        setDataMatricula(cadastroImobiliarioToMerge.getDataMatricula());
        setFolha(cadastroImobiliarioToMerge.getFolha());
        setLivro(cadastroImobiliarioToMerge.getLivro());

        setAreaComum(cadastroImobiliarioToMerge.getAreaComum());
        setAreaUtilLote(cadastroImobiliarioToMerge.getAreaUtilLote());
        setAreaPrivativa(cadastroImobiliarioToMerge.getAreaPrivativa());
        setAreaLote(cadastroImobiliarioToMerge.getAreaLote());

        setAreaTotalConstruida(cadastroImobiliarioToMerge.getAreaTotalConstruida());
        setComplementoLote(cadastroImobiliarioToMerge.getComplementoLote());
        setCondominio(cadastroImobiliarioToMerge.getCondominio());
        setLoteamento(cadastroImobiliarioToMerge.getLoteamento());

        mergeTestadas(cadastroImobiliarioToMerge.getTestadas());
        mergeTestadasGenericas(cadastroImobiliarioToMerge.getTestadasGenericas());
        mergeSegmentos(cadastroImobiliarioToMerge.getSegmentos());


        return this;
    }

    /**
     * Fills each null Fiscalizacao text from its location counterpart and leaves values that are
     * already set. A null distrito, setor or quadra text needs the matching relation to be
     * non-null, or the getter call throws. Lote and unidade are copied directly, so they can stay
     * null. For example, a null setor text with setor code "02" becomes "02".
     */
    public void validaCamposFiscalizacao() {
        if (Objects.isNull(getDistritoFiscalizacao())) {
            setDistritoFiscalizacao(getDistritoLocalizacao().getDistrito());
        }
        if (Objects.isNull(getSetorFiscalizacao())) {
            setSetorFiscalizacao(getSetorLocalizacao().getSetor());
        }
        if (Objects.isNull(getQuadraFiscalizacao())) {
            setQuadraFiscalizacao(getQuadraLocalizacao().getQuadra());
        }
        if (Objects.isNull(getLoteFiscalizacao())) {
            setLoteFiscalizacao(getLoteLocalizacao());
        }
        if (Objects.isNull(getUnidadeFiscalizacao())) {
            setUnidadeFiscalizacao(getUnidadeLocalizacao());
        }
    }

    /**
     * Starts from the parent's DTO and overrides only values that are present. The three
     * description getters never return null, so tipoImovel, tipoLote and situacao are always
     * written, possibly as "". setLote is unconditional, so a null lote clears anything the parent
     * set. Distrito and quadricula pass ids, while setor and quadra pass their codes.
     */
    @Override
    public EnderecoCadastroGeralDTO toEnderecoCadastroGeralDTO() {
        EnderecoCadastroGeralDTO dto = super.toEnderecoCadastroGeralDTO();
        ofNullable(getSetorLocalizacao())
                .map(Setor::getSetor)
                .ifPresent(dto::setSetor);
        ofNullable(getQuadraLocalizacao())
                .map(SetorQuadra::getQuadra)
                .ifPresent(dto::setQuadra);
        ofNullable(getQuadraFiscalizacao())
                .ifPresent(dto::setQuadraFiscalizacao);
        ofNullable(getLoteFiscalizacao())
                .ifPresent(dto::setLoteFiscalizacao);
        ofNullable(getTipoImovelDescricao())
                .ifPresent(dto::setTipoImovel);
        ofNullable(getTipoLoteDescricao())
                .ifPresent(dto::setTipoLote);
        ofNullable(getComplementoLote())
                .ifPresent(dto::setComplementoLote);
        ofNullable(getSituacaoImobiliarioDescricao())
                .ifPresent(dto::setSituacao);
        ofNullable(getDistritoLocalizacao())
                .map(Distrito::getId)
                .ifPresent(dto::setDistrito);
        ofNullable(getUnidadeLocalizacao())
                .ifPresent(dto::setUnidade);
        ofNullable(getQuadriculaLocalizacao())
                .map(Quadricula::getId)
                .ifPresent(dto::setQuadricula);
        dto.setLote(getLoteLocalizacao());

        return dto;
    }

    /**
     * Writes into the given DTO rather than returning one. The setor code goes to zona and the
     * lote to data. JsonIgnore stops Jackson from reading this one-argument set method as a
     * bindable property.
     */
    @JsonIgnore
    public void setEnderecoCadastroGeralDTO(CadastroGeralDTO dto) {
        ofNullable(getComplementoLote())
                .ifPresent(dto::setComplementoLoteCadastro);
        ofNullable(getSetorLocalizacao())
                .map(Setor::getSetor)
                .ifPresent(dto::setZona);
        ofNullable(getQuadraLocalizacao())
                .map(SetorQuadra::getQuadra)
                .ifPresent(dto::setQuadra);
        ofNullable(getLoteLocalizacao())
                .ifPresent(dto::setData);

        ofNullable(getInscricaoCadastral())
                .ifPresent(dto::setInscricaoCadastral);

        ofNullable(getTipoImovel())
                .map(TipoImovel::getValue)
                .ifPresent(dto::setTipoImovel);
    }

    /**
     * Lets the parent build the DTO first, then layers the fields from setEnderecoCadastroGeralDTO
     * over it, so this class's values win wherever both set the same field.
     */
    @Override
    @JsonIgnore
    public CadastroGeralDTO toCadastroGeralDTO() {
        CadastroGeralDTO cadastroGeralDTO = super.toCadastroGeralDTO();
        setEnderecoCadastroGeralDTO(cadastroGeralDTO);

        return cadastroGeralDTO;
    }
}
