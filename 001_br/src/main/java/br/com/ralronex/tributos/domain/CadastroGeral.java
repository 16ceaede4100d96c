/*
 * JPA entity that stores the record shared by every registration type: owner, address,
 * correspondence address and status flags. Subclasses such as CadastroImobiliario keep their own
 * columns in joined tables, so one query on this type spans all kinds. The entity is audited,
 * indexed for full-text search, and owns child collections of exemptions, owners, answers, fiscal
 * regimes, observations and matrícula records. Merge and add methods fold incoming lists into
 * these collections in place. The DTO methods flatten the entity for callers, filling each field
 * only when its source is present.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.audit.reader.DiffRevisionIgnore;
import br.com.ralronex.audit.reader.DiffRevisionIgnoreProperties;
import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.converter.BooleanToStringConverter;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.enumerable.common.TipoPessoa;
import br.com.ralronex.core.metamodel.annotation.Caption;
import br.com.ralronex.tributos.domain.camposdinamicos.Resposta;
import br.com.ralronex.tributos.domain.camposdinamicos.RespostaAvulso;
import br.com.ralronex.tributos.domain.imobiliario.CadastroImobiliario;
import br.com.ralronex.tributos.domain.mobiliario.RegimeFiscalPeriodo;
import br.com.ralronex.tributos.domain.sanepar.SaneparMatricula;
import br.com.ralronex.tributos.dto.CadastroGeralDTO;
import br.com.ralronex.tributos.dto.EnderecoCadastroGeralDTO;
import br.com.ralronex.tributos.dto.PessoaDTO;
import br.com.ralronex.tributos.util.ListUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;
import org.hibernate.envers.AuditJoinTable;
import org.hibernate.envers.Audited;
import org.hibernate.envers.NotAudited;
import org.hibernate.envers.RelationTargetAuditMode;
import org.hibernate.search.annotations.Analyze;
import org.hibernate.search.annotations.Analyzer;
import org.hibernate.search.annotations.Facet;
import org.hibernate.search.annotations.Field;
import org.hibernate.search.annotations.FieldBridge;
import org.hibernate.search.annotations.Fields;
import org.hibernate.search.annotations.Index;
import org.hibernate.search.annotations.Indexed;
import org.hibernate.search.annotations.IndexedEmbedded;
import org.hibernate.search.annotations.SortableField;
import org.hibernate.search.annotations.Store;
import org.hibernate.search.bridge.builtin.LongBridge;
import org.hibernate.validator.constraints.Length;

/**
 *
 * Tabela pai para subclasses de imobiliario,mobiliario e diversos
 * Fornece uma consulta generica entre estas tabelas
 */
@Getter
@Setter
@EqualsAndHashCode(of = "id")
@ToString(of = {"id", "tipoCadastro", "cadastroGeral"})
@NoArgsConstructor
@Entity
@Table(name = "TRIBCADASTROGERAL")
@Indexed
@Inheritance(strategy = InheritanceType.JOINED)
@DynamicInsert
@DynamicUpdate
@Audited
public class CadastroGeral implements EloEntity<Long>, Serializable {

    // Bidirectional and owned by CadastroGeralIsencao.cadastroGeral; with orphanRemoval, dropping
    // an element from this list deletes its row on flush.
    @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true, mappedBy = "cadastroGeral")
    @Caption("Isenções")
    @DiffRevisionIgnoreProperties({"id"})
    private final List<CadastroGeralIsencao> cadastroGeralIsencoes = new ArrayList<>();

    // Unidirectional: the TRIBCADASTROGERAL_IDKEY column on the owner table is written from this
    // side at insert and is never updated afterwards. @IndexedEmbedded copies owner fields into
    // this entity's search document.
    @IndexedEmbedded()
    @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "TRIBCADASTROGERAL_IDKEY", updatable = false, nullable = false)
    @AuditJoinTable(name = "TRIBPROPRIETARIO_CAD_AUD")
    @Caption("Proprietários")
    @DiffRevisionIgnoreProperties({"id"})
    private final List<Proprietario> proprietarios = new ArrayList<>();

    // Mapped by RespostaAvulso.cadastroGeral, so the child's back-reference decides the foreign
    // key; addRespostaAvulso sets it.
    @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true, mappedBy = "cadastroGeral")
    @Caption("Campos Dinâmicos Avulso")
    private final List<RespostaAvulso> respostasAvulso = new ArrayList<>();

    // Generated from a fixed sequence; @DiffRevisionIgnore keeps it out of revision diffs.
    @Id
    @Column(name = "idkey")
    @EloSequence(sequenceName = "S_TRIBCADASTROGERAL_ID")
    @DiffRevisionIgnore
    private Long id;

    // Indexed only as a sortable column (index = NO), so it can order search results but cannot be
    // matched in queries.
    @NotNull
    @Caption("Tipo de Cadastro")
    @Field(name = "tipoCadastro_sort", analyze = Analyze.NO, store = Store.NO, index = Index.NO)
    @SortableField(forField = "tipoCadastro_sort")
    private TipoCadastro tipoCadastro;

    // NOT_AUDITED target: audit revisions point at the current row of the reason, not a historical
    // copy.
    @ManyToOne()
    @Audited(targetAuditMode = RelationTargetAuditMode.NOT_AUDITED)
    @Caption("Motivo Exclusao Logica")
    private MotivoExclusaoLogica motivoExclusaoLogica;

    @Caption("Data Restauracao Logica")
    private LocalDate dataRestauracaoLogica;

    @Caption("Data Exclusao Logica")
    private LocalDate dataExclusaoLogica;

    // Indexed twice: a plain long field for exact matches and a separate non-indexed field used
    // only for sorting.
    @Fields({
        // LongBridge turns the number into an index term, so searches must match the whole code
        // exactly.
        @Field(analyze = Analyze.NO, bridge = @FieldBridge(impl = LongBridge.class)),
        @Field(name = "cadastroGeral_sort", analyze = Analyze.NO, store = Store.NO, index = Index.NO)
    })
    @SortableField(forField = "cadastroGeral_sort")
    @EloSequence(sequenceNameFactory = "#{sequenceCadastroGeralService.getExpression(#entity)}")
    @Min(1)
    @Caption("Código do Cadastro")
    private Long cadastroGeral;

    // Indexed like cadastroGeral so records can also be found by their previous code.
    @Field(analyze = Analyze.NO, bridge = @FieldBridge(impl = LongBridge.class))
    private Long cadastroGeralAnterior;

    // Most Pessoa attributes are excluded from revision diffs, so a diff of this record shows only
    // a change of person and the remaining listed-out fields.
    @IndexedEmbedded
    @Audited(targetAuditMode = RelationTargetAuditMode.NOT_AUDITED)
    @ManyToOne()
    @Caption("Pessoa")
    @DiffRevisionIgnoreProperties({"id", "enderecos", "bancos", "contatos", "rg", "orgaoEmissor", "dataEmissao",
        "inscricaoEstadual", "sequenciaEndereco", "sequenciaContato",
        "sequenciaBanco", "contribuinte", "fornecedor", "pessoal",
        "dataInclusao", "observacao", "usuarioInclusao",
        "estadoEmissor", "microEmpresa", "dataAlteracao", "estrangeiro",
        "autonomo", "atividadePrincipal", "inscricaoMunicipal", "dataIssqn",
        "fornecedorSiscop", "codigoSistemaAnterior", "inativo", "sequenciaImagem",
        "activeFormOrigem", "dataNascimento", "nit", "nire", "pis",
        "dataAberturaCnpj", "idTcePR", "idUnico", "enderecoPrincipal",
        "contatoPrincipal", "contaBancariaPrincipal"})
    private Pessoa pessoa;

    // Street number stored as text (up to 10 characters), so values like letters or ranges are
    // allowed; indexed unanalyzed for exact lookup.
    @Field(analyze = Analyze.NO)
    @org.hibernate.validator.constraints.Length(max = 10)
    @Caption("Número")
    private String numero;

    // Analyzed into words on whitespace and punctuation so partial terms match, and also kept
    // sortable.
    @Field(analyzer = @Analyzer(definition = "dividePalavrasNoEspacoEmBrancoEPontuacao"))
    @org.hibernate.validator.constraints.Length(max = 100)
    @Caption("Complemento")
    @SortableField(forField = "complemento")
    private String complemento;

    // The city is referenced, not copied; its audit history is not tracked here.
    @ManyToOne()
    @Audited(targetAuditMode = RelationTargetAuditMode.NOT_AUDITED)
    @JoinColumn()
    @Caption("Cidade")
    @DiffRevisionIgnoreProperties({"id", "pais", "descricaoAbreviada", "codigoNacional", "ativa", "dataCriacao",
        "programa", "usuario", "idUnico"})
    private Cidade cidade;

    // Embedded in the index so street names are searchable from this record.
    @IndexedEmbedded()
    @ManyToOne()
    @Audited(targetAuditMode = RelationTargetAuditMode.NOT_AUDITED)
    @JoinColumn(name = "LOGRADOURO_IDKEY")
    @Caption("Logradouro")
    @DiffRevisionIgnoreProperties({"id", "descLogradouroInicio", "inativo", "descricaoAnterior", "logradouroInicio",
        "dataCriacao", "programa", "usuario", "idunico"})
    private Logradouro logradouro;

    // Embedded in the index so the neighbourhood description is searchable from this record.
    @IndexedEmbedded()
    @Audited(targetAuditMode = RelationTargetAuditMode.NOT_AUDITED)
    @ManyToOne()
    @JoinColumn(name = "BAIRRO_IDKEY")
    @Caption("Bairro")
    @DiffRevisionIgnoreProperties({"id", "inativo", "exclusaoLogica", "idunico"})
    private Bairro bairro;

    // Numeric postal code; the analyzer strips special characters before indexing.
    @Field(analyzer = @Analyzer(definition = "removeCaracteresEspeciais"))
    @FieldBridge(impl = LongBridge.class)
    @Caption("CEP")
    private Long cep;

    // Separate number from its own sequence; applyOnMerge also assigns it when an existing entity
    // is merged.
    @Column(name = "IDCADASTROGERALISS")
    @EloSequence(sequenceName = "s26tribcadastrogeral", applyOnMerge = true)
    @DiffRevisionIgnore
    private Long cadastroGeralISS;

    // Boolean flags use BooleanToStringConverter, so they are stored as text. Defaults to false,
    // which getExclusaoLogicaDescricao relies on.
    @Convert(converter = BooleanToStringConverter.class)
    @Caption("Exclusão Lógica")
    private Boolean exclusaoLogica = false;

    @Convert(converter = BooleanToStringConverter.class)
    @Caption("Englobado")
    private Boolean englobado = false;

    @Convert(converter = BooleanToStringConverter.class)
    @Caption("Suspenso Emissão")
    private Boolean suspensoEmissao = false;

    @Convert(converter = BooleanToStringConverter.class)
    @Caption("Correspondência Local")
    private Boolean correspondenciaLocal = false;

    // Set to the current date whenever an instance is constructed; values loaded from the database
    // overwrite it.
    @Caption("Data da Inclusão")
    private LocalDate dataInclusao = LocalDate.now();

    @Caption("Data de Alteração")
    private LocalDate dataAlteracao = LocalDate.now();

    // No default; with @DynamicInsert a null value is left out of the INSERT, so the column takes
    // its database default.
    @Convert(converter = BooleanToStringConverter.class)
    @Caption("Débito Automático")
    private Boolean debitoAutomatico;

    @Length(max = 25)
    @Caption("Identificação")
    private String identificacao;

    @Convert(converter = BooleanToStringConverter.class)
    @Caption("Endereço Entrega Carne Anual")
    private Boolean enderecoEntregaCarneAnual;

    // The correspondence fields are free text, independent of the Cidade, Bairro and Logradouro
    // references used for the main address.
    @Length(max = 100)
    @Caption("Endereço Correspondência")
    private String enderecoCorrespondencia;

    @Length(max = 20)
    @Caption("Número Correspondência")
    private String numeroCorrespondencia;

    @Length(max = 100)
    @Caption("Complemento Correspondência")
    private String complementoCorrespondencia;

    @Length(max = 100)
    @Caption("Cidade/UF Correspondência")
    private String cidadeUfCorrespondencia;

    @Length(max = 20)
    @Caption("CEP Correspondência")
    private String cepCorrespondencia;

    @Length(max = 100)
    @Caption("Bairro Correspondencia")
    private String bairroCorrespondencia;

    @Length(max = 2)
    @Caption("UF Correspondência")
    private String ufCorrespondencia;

    @Length(max = 250)
    @Caption("Usuário da Última alteração")
    private String usuario;

    // Unlike the other flags it has no converter, so it is persisted with the provider's default
    // boolean mapping.
    @Caption("Visível NFSe")
    private Boolean visivelNfse = false;

    // Mapped by RegimeFiscalPeriodo.cadastroGeral; mergeRegimeFiscalPeriodo resets that
    // back-reference on every element.
    @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true, mappedBy = "cadastroGeral")
    @AuditJoinTable(name = "REGIMEFISCALPER_CADASTRO_AUD")
    @Caption("Regimes Fiscais por Período")
    @DiffRevisionIgnoreProperties({"id"})
    private List<RegimeFiscalPeriodo> regimeFiscalPeriodo = new ArrayList<>();

    // Loaded newest first by the observation date.
    @OneToMany(mappedBy = "cadastroGeral", cascade = CascadeType.ALL, orphanRemoval = true)
    @Caption("Observações")
    @OrderBy("data desc")
    private List<CadastroGeralObservacao> observacoes = new ArrayList<>();

    // Excluded from auditing and loaded lazily, so reading it outside an open session can fail.
    @NotAudited
    @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.LAZY, mappedBy = "cadastroGeral")
    @Caption("Convênio Sanepar")
    private final List<SaneparMatricula> saneparMatriculas = new ArrayList<>();

    // Stored by constant name, so renaming an enum constant orphans existing rows.
    @Enumerated(EnumType.STRING)
    private TipoEnderecoCorrespondencia tipoEnderecoCorrespondencia;

    // Computed address, indexed both as analyzed text and as an unanalyzed sort key.
    @DiffRevisionIgnore
    @Fields({
        @Field(analyzer = @Analyzer(definition = "dividePalavrasNoEspacoEmBrancoEPontuacao")),
        @Field(name = "enderecoCompleto_sort", analyze = Analyze.NO),})
    @SortableField(forField = "enderecoCompleto_sort")
    public String getEnderecoFormatado() {
        // Each part is appended only when its source is non-null, so the result is never null and
        // is "" when nothing is set.
        StringBuilder result = new StringBuilder();
        // Example: street type "Rua", name "Alfa", number "10", neighbourhood "Centro" gives "Rua
        // Alfa, 10 - Centro". A null number leaves a trailing ", ".
        if (logradouro != null) {
            result.append(logradouro.getTipoLogradouroDescricao())
                    .append(" ")
                    .append(logradouro.getDescricao())
                    .append(", ")
                    .append(StringUtils.defaultString(numero));
        }

        // Without a street the text starts with " - ", e.g. " - Centro".
        if (bairro != null) {
            result.append(" - ")
                    .append(bairro.getDescricao());
        }

        if (complemento != null) {
            result.append(" - ")
                    .append(complemento);
        }
        return result.toString();
    }

    // Yields "description/UF" from the city, or "" when no city is set.
    @DiffRevisionIgnore
    public String getCidadeFormatada() {
        StringBuilder result = new StringBuilder();
        if (cidade != null) {
            result.append(cidade.getDescricao())
                    .append('/')
                    .append(cidade.getUnidadeFederacao());
        }
        return result.toString();
    }

    @DiffRevisionIgnore
    public Optional<Proprietario> getProprietarioPrincipal() {
        return proprietarios.stream()
                .filter(Proprietario::getPrincipal)
                .findFirst();
    }

    // Counts only exemptions whose id is above 0, so an exemption with id 0 does not qualify. An
    // empty list gives false.
    public Boolean possuiIsencaoCadastrada() {
        Long idIsencaoPadrao = 0L;
        return getCadastroGeralIsencoes().stream()
                .anyMatch(isencao -> isencao.getIsencao().getId() > idIsencaoPadrao);
    }

    // Faceted search field; requires tipoCadastro to be set, as @NotNull enforces on validation.
    @Field(analyze = Analyze.NO)
    @Facet
    @DiffRevisionIgnore
    public String getTipoCadastroDescricao() {
        return getTipoCadastro().getDescricao();
    }

    // Yields "true" or "false" for faceting; relies on the field's false default never being
    // replaced by null.
    @Field(analyze = Analyze.NO)
    @Facet
    @DiffRevisionIgnore
    public String getExclusaoLogicaDescricao() {
        return exclusaoLogica.toString();
    }

    // No imobiliário, o co-responsável principal prevalece sobre a pessoa do cadastro
    @JsonIgnore
    @DiffRevisionIgnore
    public Pessoa getPessoaResponsavel() {
        // The proprietor filter keeps only co-responsible principals; findAny means that if
        // several are flagged, any one of them may win. With none flagged, the record's own person
        // is returned, which may be null.
        if (TipoCadastro.IMOBILIARIO.equals(getTipoCadastro())) {
            return getProprietarios()
                    .stream()
                    .filter(Proprietario::getCoResponsavelPrincipal)
                    .map(Proprietario::getPessoa)
                    .findAny()
                    .orElse(getPessoa());
        }

        return getPessoa();
    }

    // Syncs observations to the incoming list. Inside the lambdas, "observacoes" is this
    // parameter, not the field. Membership is decided by CadastroGeralObservacao.equals.
    public void addObservacoes(List<CadastroGeralObservacao> observacoes) {
        // Both difference lists are computed before the collection changes, so items added below
        // are never in the removal list.
        List<CadastroGeralObservacao> novasObservacoes = observacoes.stream()
                .filter(novoRegistro -> !getObservacoes().contains(novoRegistro))
                .collect(Collectors.toList());

        // Example: current {A, B}, incoming {B', C} with B' equal to B gives new {C}, removed {A},
        // and final {B, C}.
        List<CadastroGeralObservacao> removerObservacoes = getObservacoes().stream()
                .filter(registroDeletar -> !observacoes.contains(registroDeletar))
                .collect(Collectors.toList());

        // New items take this record's code and type value into their composite id and point back
        // here, so they persist under this parent.
        novasObservacoes.forEach(observacao -> {
            observacao.getId().setCadastroGeral(this.getCadastroGeral());
            observacao.getId().setTipoCadastro(this.getTipoCadastro().getValue());
            observacao.setCadastroGeral(this);
        });

        // Existing items matched by id take the incoming description. New items are not yet in the
        // field, so they are skipped here.
        this.observacoes
                .forEach(observacao -> observacoes.forEach(observacaoNova -> {
                    if (observacao.getId().equals(observacaoNova.getId())
                            && !observacao.getDescricao().equals(observacaoNova.getDescricao())) {
                        observacao.setDescricao(observacaoNova.getDescricao());
                    }
                }));

        // Adds first and removes second, operating on the managed list so orphanRemoval deletes
        // the dropped rows.
        getObservacoes().addAll(novasObservacoes);
        getObservacoes().removeAll(removerObservacoes);
    }

    // Owners are matched by person id, with Proprietario::merge combining matching pairs.
    public void mergeProprietarios(List<Proprietario> novosProprietarios) {
        List<Proprietario> merged = ListUtils.merge(
                this.getProprietarios(),
                novosProprietarios,
                Proprietario::getIdPessoa,
                Proprietario::merge);
        // The list is cleared and refilled rather than replaced, so Hibernate keeps tracking the
        // same collection instance.
        this.getProprietarios().clear();
        this.getProprietarios().addAll(merged);
    }

    // Answers are matched by Resposta id and combined with RespostaAvulso::merge; the list is then
    // refilled in place.
    public void mergeRespostaAvulso(List<RespostaAvulso> respostas) {
        List<RespostaAvulso> merged = ListUtils.merge(
                this.getRespostasAvulso(),
                respostas,
                Resposta::getId,
                RespostaAvulso::merge);
        this.getRespostasAvulso().clear();
        this.getRespostasAvulso().addAll(merged);
    }

    // Periods are matched by their fiscal regime's id, so regime is read on every element and must
    // be non-null.
    public void mergeRegimeFiscalPeriodo(List<RegimeFiscalPeriodo> regimes) {
        List<RegimeFiscalPeriodo> merged = ListUtils.merge(
                this.getRegimeFiscalPeriodo(),
                regimes,
                regime -> regime.getRegimeFiscal().getId(),
                RegimeFiscalPeriodo::merge);
        // Since the child owns the foreign key (mappedBy), each merged period must point here
        // before the list is refilled.
        merged.forEach(regime -> regime.setCadastroGeral(this));
        this.getRegimeFiscalPeriodo()
                .clear();
        this.getRegimeFiscalPeriodo()
                .addAll(merged);
    }

    // Matrícula records are matched by their own id and combined with SaneparMatricula::merge; the
    // list is then refilled in place.
    public void mergeSaneparMatriculas(List<SaneparMatricula> saneparMatriculas) {
        List<SaneparMatricula> merged = ListUtils.merge(
                this.getSaneparMatriculas(),
                saneparMatriculas,
                SaneparMatricula::getId,
                SaneparMatricula::merge);
        this.getSaneparMatriculas().clear();
        this.getSaneparMatriculas().addAll(merged);
    }

    // Sets both sides of the association, because the child's back-reference is what gets
    // persisted.
    public void addRespostaAvulso(RespostaAvulso respostaAvulso) {
        getRespostasAvulso().add(respostaAvulso);
        respostaAvulso.setCadastroGeral(this);
    }

    // Sets the back-reference as well as adding to the list that writes the join column.
    protected void addProprietarios(Proprietario proprietario) {
        proprietario.setCadastroGeral(this);
        proprietarios.add(proprietario);
    }

    // Rebuilds the composite id from this record's code and type value, keeping only the incoming
    // sequence. cadastroGeral and tipoCadastro must already be set, and the observation must
    // already have an id.
    protected void addObservacoes(CadastroGeralObservacao observacao) {
        observacao.setId(CadastroGeralObservacaoId.builder()
                .cadastroGeral(this.getCadastroGeral())
                .tipoCadastro(this.getTipoCadastro().getValue())
                .sequencia(observacao.getId().getSequencia())
                .build());
        observacao.setCadastroGeral(this);
        this.observacoes.add(observacao);
    }

    // Re-stamps each observation id with the current code and type value; call it after either of
    // them changes, such as when the code is first generated, so the children keep matching the
    // parent.
    public void atualizaReferenciaObservacoes() {
        this.getObservacoes()
                .stream()
                .map(CadastroGeralObservacao::getId)
                .forEach(cadastroGeralObservacaoId -> {
                    cadastroGeralObservacaoId.setTipoCadastro(this.getTipoCadastro().getValue());
                    cadastroGeralObservacaoId.setCadastroGeral(this.getCadastroGeral());
                });
    }

    // Each DTO field is set only when its source is non-null; the others keep the DTO's defaults.
    public EnderecoCadastroGeralDTO toEnderecoCadastroGeralDTO() {
        EnderecoCadastroGeralDTO dto = new EnderecoCadastroGeralDTO();
        Optional.ofNullable(this.getId()).ifPresent(dto::setIdCadastro);
        Optional.ofNullable(this.getTipoCadastro()).map(TipoCadastro::getValue).ifPresent(dto::setTipoCadastro);
        Optional.ofNullable(this.getCadastroGeral()).ifPresent(dto::setCadastroGeral);
        Optional.ofNullable(this.getCep()).ifPresent(dto::setCep);
        Optional.ofNullable(this.getNumero()).ifPresent(dto::setNumero);
        Optional.ofNullable(this.getCidade()).map(Cidade::getDescricao).ifPresent(dto::setCidade);
        Optional.ofNullable(this.getCidade()).map(Cidade::getUnidadeFederacao).ifPresent(dto::setUnidadeFederacao);
        Optional.ofNullable(this.getBairro()).map(Bairro::getDescricao).ifPresent(dto::setBairro);
        // getEnderecoFormatado never returns null, so the full address is always set, possibly as
        // "".
        Optional.ofNullable(this.getEnderecoFormatado()).ifPresent(dto::setEnderecoCompleto);
        Optional.ofNullable(this.getLogradouro()).map(Logradouro::getTipoLogradouro).map(TipoLogradouro::getDescricao).ifPresent(dto::setTipoLogradouro);
        Optional.ofNullable(this.getLogradouro()).map(Logradouro::getDescricao).ifPresent(dto::setLogradouro);
        Optional.ofNullable(this.getPessoa()).map(Pessoa::getNome).ifPresent(dto::setPessoaNome);
        Optional.ofNullable(this.getPessoa()).map(Pessoa::getCnpjCpf).ifPresent(dto::setCnpjCpf);
        Optional.ofNullable(this.getPessoa()).map(Pessoa::getId).ifPresent(dto::setCodigoPessoa);
        Optional.ofNullable(this.getPessoa()).map(Pessoa::getTipoPessoa).ifPresent(dto::setTipoPessoa);
        Optional.ofNullable(this.getPessoa()).map(Pessoa::getRg).ifPresent(dto::setRg);
        Optional.ofNullable(this.getComplemento()).ifPresent(dto::setComplemento);
        // The responsible person follows getPessoaResponsavel: on property records a
        // co-responsible principal owner, otherwise the record's own person.
        Optional<Pessoa> responsavel = Optional.ofNullable(getPessoaResponsavel());
        if (responsavel.isPresent()) {
            responsavel.map(Pessoa::getNome).ifPresent(dto::setPessoaNomeResponsavel);
            responsavel.map(Pessoa::getCnpjCpf).ifPresent(dto::setCnpjCpfResponsavel);
            responsavel.map(Pessoa::getId).ifPresent(dto::setCodigoPessoaResponsavel);
            responsavel.map(Pessoa::getTipoPessoa).ifPresent(dto::setTipoPessoaResponsavel);
        }
        return dto;
    }

    @JsonIgnore
    public CadastroGeralDTO toCadastroGeralDTO() {
        // The person is left out here; toCadastroGeralDTOWithPessoa adds it.
        CadastroGeralDTO dto = new CadastroGeralDTO();
        Optional.ofNullable(this.getTipoCadastro()).map(TipoCadastro::getValue).ifPresent(dto::setTipoCadastro);
        Optional.ofNullable(this.getCadastroGeral()).ifPresent(dto::setCadastroGeral);
        Optional.ofNullable(this.getCidade()).ifPresent(cidade -> dto.setCidadeCadastro(cidade.getDescricao()));
        Optional.ofNullable(this.getCidade()).ifPresent(cidade -> dto.setUfCadastro(cidade.getUnidadeFederacao()));
        Optional.ofNullable(this.getBairro()).ifPresent(bairro -> dto.setBairroCadastro(bairro.getDescricao()));
        // Street type acronym and description fall back to "" when there is no street or it has no
        // type.
        Optional.ofNullable(this.getLogradouro()).map(Logradouro::getTipoLogradouro).ifPresentOrElse(tipoLogradouro -> {
            dto.setTipoLogradouroCadastro(tipoLogradouro.getSigla());
            dto.setTipoLogradouroDescricaoCadastro(tipoLogradouro.getDescricao());
        }, () -> {
            dto.setTipoLogradouroCadastro("");
            dto.setTipoLogradouroDescricaoCadastro("");
        });
        Optional.ofNullable(this.getLogradouro()).ifPresent(logradouro -> dto.setLogradouroCadastro(logradouro.getDescricao()));
        Optional.ofNullable(this.getNumero()).ifPresent(dto::setNumeroCadastro);
        // The postal code is sent as its plain decimal text.
        Optional.ofNullable(this.getCep()).ifPresent(cep -> dto.setCepCadastro(cep.toString()));
        // Complement defaults to "" instead of null.
        dto.setComplementoCadastro(ObjectUtils.firstNonNull(this.getComplemento(), ""));
        Optional.ofNullable(this.getDataInclusao()).ifPresent(dto::setDataInclusao);
        Optional.ofNullable(this.getDataAlteracao()).ifPresent(dto::setDataAlteracao);
        return dto;
    }

    @JsonIgnore
    public CadastroGeralDTO toCadastroGeralDTOWithPessoa() {
        // Starts from toCadastroGeralDTO and adds person data only when a person is set.
        CadastroGeralDTO dto = toCadastroGeralDTO();
        if (Objects.nonNull(getPessoa())) {
            PessoaDTO pessoaDTO = new PessoaDTO();
            pessoaDTO.setPessoa(getPessoa().getId());
            // Person type is copied only when present; id, document and name are copied as they
            // are.
            Optional.ofNullable(getPessoa().getTipoPessoa()).map(TipoPessoa::getValue).ifPresent(pessoaDTO::setTipoPessoa);
            pessoaDTO.setCnpjCpf(getPessoa().getCnpjCpf());
            pessoaDTO.setNome(getPessoa().getNome());
            dto.setPessoaDTO(pessoaDTO);
            dto.setPessoa(getPessoa().getId());
            dto.setNome(getPessoa().getNome());
            dto.setNomeFantasia(getPessoa().getNomeFantasia());
            dto.setCnpjCpf(getPessoa().getCnpjCpf());
        }
        // Side effect: a property record stores the built DTO on itself, so each call replaces the
        // previous one.
        if (this instanceof CadastroImobiliario) {
            CadastroImobiliario imobiliario = (CadastroImobiliario) this;
            imobiliario.setEnderecoCadastroGeralDTO(dto);
        }
        return dto;
    }

    // Implements the id setter that EloEntity declares.
    @Override
    public void setId(Long id) {
        this.id = id;
    }

}
