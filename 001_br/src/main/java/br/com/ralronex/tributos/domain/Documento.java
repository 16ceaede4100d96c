package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.converter.BooleanToStringConverter;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.enumerable.common.TipoPessoa;
import br.com.ralronex.core.metamodel.annotation.MetaModelIgnore;
import br.com.ralronex.tributos.dto.DocumentoAutenticadoDTO;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.annotations.JoinColumnOrFormula;
import org.hibernate.annotations.JoinFormula;
import org.hibernate.envers.Audited;
import org.hibernate.envers.NotAudited;
import org.hibernate.validator.constraints.Length;

import static br.com.ralronex.tributos.security.SecurityUtils.getUserAise;
import static java.lang.Boolean.FALSE;
import static java.util.Arrays.asList;
import static java.util.Objects.nonNull;
import static javax.persistence.CascadeType.ALL;
import static javax.persistence.FetchType.LAZY;

/**
 * Equality and hash code use only id, so they change once the id is assigned. toString is limited
 * to scalar fields, so printing never touches the lazy associations.
 */
@Audited
@Entity
@Table(name = "TRIBDOCUMENTO")
@ToString(of = {"id", "entidade", "exercicio", "tipoDocumento", "documento"})
@NoArgsConstructor
@Getter
@Setter
@EqualsAndHashCode(of = "id")
public class Documento implements EloEntity<Long>, Serializable {

    @Id
    @Column(name = "idkey")
    @EloSequence(sequenceName = "S_TRIBDOCUMENTO_ID")
    private Long id;

    @NotAudited
    @NotNull
    @ManyToOne(fetch = LAZY)
    @JoinColumn(name = "TRIBENTIDADETRIBUTACAO_IDKEY")
    @JsonIgnoreProperties({"modeloBci", "modeloBce", "parametroITBI", "entidade.brasao"})
    private EntidadeTributacao entidadeTributacao;

    @NotNull
    private Long entidade;

    @NotNull
    private Long exercicio;

    @NotNull
    private Long tipoDocumento;

    @NotNull
    private Long documento;

    // The join reads the tipodocumento column that also backs the tipoDocumento field. The
    // association is resolved through that formula, and the stored column value comes from
    // tipoDocumento, so the two must be kept in step, as the factory does.
    @NotAudited
    @NotNull
    @ManyToOne(fetch = LAZY)
    @JoinColumnOrFormula(
            formula = @JoinFormula(value = "tipodocumento", referencedColumnName = "tipodocumento")
    )
    @JsonIgnoreProperties({"outros", "textos", "assinaturas", "relatorios"})
    private DocumentoTipo documentoTipo;

    @Length(max = 20)
    @Column(name = "CNPJ_CPF")
    private String cnpjCpf;

    private LocalDate dataEmissao;

    private LocalDate dataSolicitacao;

    private LocalDate dataValidade;

    @Length(max = 150)
    private String outraFinalidade;

    // This link uses its own join column and is independent of codigoCadastroGeral below, which
    // maps a separate "cadastrogeral" column; the factory fills only this association.
    @ManyToOne
    @JoinColumn(name = "TRIBCADASTROGERAL_IDKEY")
    @MetaModelIgnore
    @JsonIgnoreProperties({"cadastroGeralIsencoes", "cadastroImobiliarioAvaliacoes", "cadastroImobiliarioSegmentos",
            "cadastroImobiliarioTestadas", "boletinsImobiliarioTerreno", "imobiliarioTestadasGenericas"})
    private CadastroGeral cadastroGeral;

    private TipoCadastro tipoCadastro;

    @Column(name = "cadastrogeral")
    private Long codigoCadastroGeral;

    @Length(max = 150)
    private String requerente;

    @Length(max = 20)
    private String cpfRequerente;

    private TipoPessoa tipoPessoaRequerente;

    @Length(max = 1)
    private String subTipo;

    @Length(max = 100)
    private String codigoValidacao;

    @NotAudited
    @ManyToOne
    @JoinColumn(name = "TRIBDOCUMENTOFINALIDADE_IDKEY")
    @JsonIgnoreProperties({"entidadeTributacao", "tipoDocumento"})
    private DocumentoFinalidade documentoFinalidade;

    private Long sequenciaFinalidade;

    @NotAudited
    @ManyToOne
    private Pessoa pessoa;

    @Length(max = 250)
    private String usuario;

    // Unlike the other Boolean flags, this one is stored through BooleanToStringConverter. It
    // starts as FALSE so new documents are not cancelled.
    @Convert(converter = BooleanToStringConverter.class)
    private Boolean cancelado = FALSE;

    @Column(name = "datacancelamento")
    private LocalDate dataCancelamento;

    @Column(name = "usuariocancelamento")
    private String usuarioCancelamento;

    @Column(name = "observacaocancelamento")
    private String observacaoCancelamento;

    @Column(name = "exercicioprocesso")
    private Long exercicioProcesso;

    @Column(name = "idprocesso")
    private Long idProcesso;

    // History entries cascade every operation but lack orphanRemoval, so removing one from this
    // list does not delete its row; the two lists below do delete orphans.
    @NotAudited
    @OneToMany(mappedBy = "documento", cascade = ALL)
    private List<DocumentoHistoricoSituacao> documentoHistoricoSituacoes = new ArrayList<>();

    @OneToMany(mappedBy = "documento", cascade = ALL, orphanRemoval = true)
    private List<DocumentoPessoa> documentoPessoas = new ArrayList<>();

    @OneToMany(mappedBy = "documento", cascade = ALL, orphanRemoval = true)
    private List<DocumentoItemDividaAtiva> documentoItemDividaAtivas = new ArrayList<>();

    // The join table pairs this document (idpeticao) with other Documento rows
    // (idcertidaodividaativa), and getValorTotalDividaAtivasPeticao sums over those linked
    // documents.
    @NotAudited
    @OneToMany
    @JoinTable(name = "tribdocumentopeticaocda",
            joinColumns = @JoinColumn(name = "idpeticao", referencedColumnName = "idkey"),
            inverseJoinColumns = @JoinColumn(name = "idcertidaodividaativa", referencedColumnName = "idkey")
    )
    @MetaModelIgnore
    private List<Documento> certidoesDividaAtivaPeticao = new ArrayList<>();

    @NotAudited
    @ManyToOne
    @JoinColumn(name = "situacao", referencedColumnName = "idsituacaodocumento")
    private SituacaoDocumento situacao;

    private Boolean impresso = FALSE;

    private String situacaoCadastral;

    private Boolean web = FALSE;

    private Boolean assinadoDigitalmente = FALSE;

    @Length(max = 4000)
    private String observacao;

    @Column(name = "id_arquivo_unico")
    private Long idArquivoUnico;

    private Boolean certidaoEspecial = FALSE;

    @Column(name = "idsequenciaitbi")
    private Long idSequenciaItbi;

    @NotAudited
    @Column(name = "enviadoprocuradoria")
    private Boolean enviadoProcuradoria = FALSE;

    @Column(name = "idlaudo")
    private UUID idLaudo;

    // Sums getTotal of every item, starting from BigDecimal.ZERO, so an empty list yields zero;
    // each item total must be non-null for the add to succeed.
    @JsonIgnore
    public BigDecimal getValorTotalDividaAtivas() {
        return documentoItemDividaAtivas.stream()
                .map(DocumentoItemDividaAtiva::getTotal)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    // Flattens the items of every linked document before summing, loading each one's item list.
    // For example, linked documents with item totals 10, 5 and 2.5 give 17.5; no linked documents
    // give zero.
    @JsonIgnore
    public BigDecimal getValorTotalDividaAtivasPeticao() {
        return certidoesDividaAtivaPeticao.stream()
                .flatMap(peticao -> peticao.getDocumentoItemDividaAtivas().stream())
                .map(DocumentoItemDividaAtiva::getTotal)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    // Chooses the subtype enum by document type: location permits map subTipo through
    // TipoAlvaraLocalizacao, the two debt-certificate types through TipoCertidaoDebitos. Any other
    // type, or a subTipo the enum does not recognise (null from fromValue), yields an empty
    // string.
    public String getSubTipoDescricao() {
        if (TipoDocumentoEnum.ALVARA_LOCALIZACAO.getCodigo().equals(this.tipoDocumento)) {
            return Optional.ofNullable(TipoAlvaraLocalizacao.fromValue(this.subTipo)).map(TipoAlvaraLocalizacao::getDescricao).orElse("");
        }
        // Both certificate codes share the TipoCertidaoDebitos subtype table, so the same subTipo
        // letter gives the same label for either.
        if (asList(TipoDocumentoEnum.CERTIDAO_CONTRIBUINTE.getCodigo(), TipoDocumentoEnum.CERTIDAO_CADASTRO_MUNICIPAL.getCodigo())
                .contains(this.tipoDocumento)) {
            return Optional.ofNullable(TipoCertidaoDebitos.fromValue(this.subTipo)).map(TipoCertidaoDebitos::getDescricao).orElse("");
        }
        return "";
    }

    // Copies plain fields directly and guards each nullable association, so a document without
    // type, registry, purpose or situation still maps, leaving those DTO fields unset.
    public DocumentoAutenticadoDTO toDocumentoAutenticadoDTO() {
        DocumentoAutenticadoDTO documentoAutenticado = new DocumentoAutenticadoDTO();
        documentoAutenticado.setExercicio(this.exercicio);
        documentoAutenticado.setTipoDocumento(this.tipoDocumento);
        if (nonNull(this.documentoTipo)) {
            documentoAutenticado.setDescricao(this.documentoTipo.getDescricao());
            documentoAutenticado.setImpressaoWeb(this.documentoTipo.getImpressaoWeb());
        }
        // The numeric document number is sent as text, and it stays unset when the number is null.
        if (nonNull(this.documento)) {
            documentoAutenticado.setDocumento(this.documento.toString());
        }

        documentoAutenticado.setCnpjCpf(this.cnpjCpf);
        documentoAutenticado.setDataEmissao(this.dataEmissao);
        documentoAutenticado.setDataValidade(this.dataValidade);
        documentoAutenticado.setOutraFinalidade(this.outraFinalidade);
        documentoAutenticado.setRequerente(this.requerente);
        documentoAutenticado.setCpfRequerente(this.cpfRequerente);
        documentoAutenticado.setSubTipo(this.subTipo);
        if (nonNull(this.tipoPessoaRequerente)) {
            documentoAutenticado.setTipoPessoaRequerente(this.tipoPessoaRequerente.getValue());
        }
        if (nonNull(this.cadastroGeral)) {
            // The DTO's cadastro type comes from the linked registry entry, not from this entity's
            // own tipoCadastro field, and that registry entry must have a non-null type.
            documentoAutenticado.setTipoCadastro(this.cadastroGeral.getTipoCadastro().getValue());
            documentoAutenticado.setCadastroGeral(this.cadastroGeral.getCadastroGeral());
        }
        Optional.ofNullable(this.documentoFinalidade).ifPresent(finalidade -> documentoAutenticado.setFinalidade(finalidade.getDescricao()));
        // The situation label gets the subtype appended when one exists, for example "Situation"
        // plus " - " plus "Subtype"; otherwise the bare situation description is used.
        Optional.ofNullable(this.situacao).ifPresent(situacaoDocumento -> {
            String subTipoDescricao = getSubTipoDescricao();
            if (subTipoDescricao.isEmpty())
                documentoAutenticado.setDescricaoSituacao(situacaoDocumento.getDescricao());
            else
                documentoAutenticado.setDescricaoSituacao(situacaoDocumento.getDescricao() + " - " + getSubTipoDescricao());
            // This runs after the web-print flag was copied from documentoTipo, so a cancelling
            // situation overrides it to FALSE.
            if (situacaoDocumento.getCancelamento()) {
                documentoAutenticado.setImpressaoWeb(FALSE);
            }
        });
        return documentoAutenticado;
    }

    // documentoTipo, cadastroGeral and pessoa are dereferenced here and must be non-null. Fields
    // not set here, such as codigoCadastroGeral, keep their defaults.
    public static Documento to(Long entidade, CadastroGeral cadastroGeral, LocalDate dataReferencia,
                               Long numeroCertidao, Long anoCertidao, Pessoa pessoa,
                               EntidadeTributacao entidadeTributacao, DocumentoTipo documentoTipo) {
        Documento documento = new Documento();
        documento.setDocumento(numeroCertidao);
        documento.setEntidade(entidade);
        // The type id fills the tipoDocumento column, which the documentoTipo association is read
        // through; both are set so the in-memory object matches what is persisted.
        documento.setTipoDocumento(documentoTipo.getId());
        documento.setExercicio(anoCertidao);
        documento.setDocumentoTipo(documentoTipo);
        documento.setDataEmissao(dataReferencia);
        documento.setEntidadeTributacao(entidadeTributacao);
        documento.setTipoCadastro(cadastroGeral.getTipoCadastro());
        documento.setCadastroGeral(cadastroGeral);
        documento.setPessoa(pessoa);
        // The CNPJ/CPF is copied from the person at creation, so later changes to the person do
        // not alter this document.
        documento.setCnpjCpf(documento.getPessoa().getCnpjCpf());
        // New documents always start in the open situation and record the logged-in user from the
        // security context.
        documento.setSituacao(SituacaoDocumento.aberto());
        documento.setUsuario(getUserAise());
        return documento;
    }

}
