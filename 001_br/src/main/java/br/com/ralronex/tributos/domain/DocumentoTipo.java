package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.converter.BooleanToStringConverter;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.metamodel.annotation.Caption;
import br.com.ralronex.tributos.domain.protocolo.Assunto;
import br.com.ralronex.tributos.domain.relatorio.Relatorio;
import br.com.ralronex.tributos.dto.DocumentoTipoAssinaturaDTO;

import java.io.Serializable;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.persistence.CascadeType;
import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;
import org.hibernate.validator.constraints.Length;

/**
 * Tipo de documento emitido (certidões, alvarás...): o relatório que o imprime, a validade, as
 * finalidades, as assinaturas e os tipos de cadastro para os quais pode ser emitido. O id é o
 * código do tipo (ver TipoDocumentoEnum).
 */
@Getter
@Setter
@EqualsAndHashCode(of = "id")
@ToString(of = {"id", "descricao"})
@Entity
@Table(name = "tribdocumentotipo")
public class DocumentoTipo implements EloEntity<Long>, Serializable {

    @Id
    @Column(name = "tipodocumento")
    private Long id;

    @Length(max = 100)
    @Caption("Descrição")
    private String descricao;

    @Convert(converter = BooleanToStringConverter.class)
    private Boolean inativo = Boolean.FALSE;

    @Convert(converter = BooleanToStringConverter.class)
    private Boolean impressaoWeb = Boolean.FALSE;

    /**
     * Issued for a cadastro of one of tiposCadastro rather than for a person.
     */
    @Convert(converter = BooleanToStringConverter.class)
    private Boolean porCadastroGeral = Boolean.FALSE;

    @Convert(converter = BooleanToStringConverter.class)
    private Boolean exigeProcesso = Boolean.FALSE;

    @Convert(converter = BooleanToStringConverter.class)
    private Boolean exigeProjeto = Boolean.FALSE;

    @Convert(converter = BooleanToStringConverter.class)
    private Boolean possuiCabecalho = Boolean.FALSE;

    @Convert(converter = BooleanToStringConverter.class)
    private Boolean possuiRodape = Boolean.FALSE;

    @Convert(converter = BooleanToStringConverter.class)
    private Boolean possuiObservacao = Boolean.FALSE;

    @Convert(converter = BooleanToStringConverter.class)
    private Boolean possuiHistorico = Boolean.FALSE;

    @Convert(converter = BooleanToStringConverter.class)
    private Boolean armazenarComoPdf = Boolean.FALSE;

    @Convert(converter = BooleanToStringConverter.class)
    private Boolean maisDeUmLayout = Boolean.FALSE;

    @Convert(converter = BooleanToStringConverter.class)
    private Boolean verificaDebitoPendente = Boolean.FALSE;

    @Convert(converter = BooleanToStringConverter.class)
    private Boolean verificaAssinaturaDigital = Boolean.FALSE;

    /**
     * Documents of this type are issued through the central document screen.
     */
    @Convert(converter = BooleanToStringConverter.class)
    private Boolean geraDocumentoCentral = Boolean.FALSE;

    @ManyToOne
    @JoinColumn(name = "idassunto")
    private Assunto assunto;

    private TipoValidadeDocumento validade = TipoValidadeDocumento.NAO_POSSUI;

    /**
     * With validity POR_TIPO_DOCUMENTO, either a number of days or a fixed date.
     */
    private Integer validadeDia;

    private LocalDate validadeData;

    @NotFound(action = NotFoundAction.IGNORE)
    @ManyToOne
    @JoinColumns({@JoinColumn(name = "modulo", referencedColumnName = "modulo"),
            @JoinColumn(name = "tiporelatorio", referencedColumnName = "tiporelatorio"),
            @JoinColumn(name = "relatorio", referencedColumnName = "relatorio")})
    private Relatorio relatorio;

    /**
     * Other layouts the document may be printed with.
     */
    @ManyToMany
    @JoinTable(name = "tribdocumentotiporelatorio",
            joinColumns = @JoinColumn(name = "tipodocumento", referencedColumnName = "tipodocumento"),
            inverseJoinColumns = {@JoinColumn(name = "modulo", referencedColumnName = "modulo"),
                    @JoinColumn(name = "tiporelatorio", referencedColumnName = "tiporelatorio"),
                    @JoinColumn(name = "relatorio", referencedColumnName = "relatorio")})
    private List<Relatorio> relatorios = new ArrayList<>();

    @ElementCollection
    @CollectionTable(name = "tribdocumentotipocadastro",
            joinColumns = @JoinColumn(name = "tipodocumento", referencedColumnName = "tipodocumento"))
    @Column(name = "tipocadastro")
    private List<TipoCadastro> tiposCadastro = new ArrayList<>();

    /**
     * Codes of the document groups this type belongs to.
     */
    @ElementCollection
    @CollectionTable(name = "tribdocumentotipogrupo",
            joinColumns = @JoinColumn(name = "tipodocumento", referencedColumnName = "tipodocumento"))
    @Column(name = "grupodocumento")
    private List<Long> gruposDocumento = new ArrayList<>();

    @OneToMany(mappedBy = "tipoDocumento", cascade = CascadeType.ALL, orphanRemoval = true)
    private List<DocumentoFinalidade> finalidades = new ArrayList<>();

    @OneToMany(mappedBy = "documentoTipo", cascade = CascadeType.ALL, orphanRemoval = true)
    private List<DocumentoTipoAssinatura> assinaturas = new ArrayList<>();

    /**
     * Finalidades of exercises other than the given one, which an update of the current exercise
     * keeps as they are.
     */
    public List<DocumentoFinalidade> getFinalidadesForaDoExercicio(Long exercicio) {
        return finalidades.stream()
                .filter(finalidade -> !Objects.equals(exercicio, finalidade.getExercicio()))
                .collect(Collectors.toList());
    }

    /**
     * The signatures after applying the given ones: a DTO with the sequence of an existing
     * signature updates it, one without a sequence becomes a new signature numbered after the
     * highest, and existing signatures missing from the list are left out.
     */
    public List<DocumentoTipoAssinatura> mergeAssinaturas(List<DocumentoTipoAssinaturaDTO> assinaturasDTO) {
        long proximaSequencia = assinaturas.stream()
                .map(DocumentoTipoAssinatura::getSequencia)
                .filter(Objects::nonNull)
                .max(Long::compare)
                .orElse(0L) + 1L;

        final List<DocumentoTipoAssinatura> resultado = new ArrayList<>();
        for (DocumentoTipoAssinaturaDTO dto : assinaturasDTO) {
            DocumentoTipoAssinatura assinatura = assinaturas.stream()
                    .filter(existente -> Objects.nonNull(dto.getSequencia()) && dto.getSequencia().equals(existente.getSequencia()))
                    .findFirst()
                    .orElse(null);
            if (Objects.isNull(assinatura)) {
                assinatura = new DocumentoTipoAssinatura();
                assinatura.setDocumentoTipo(this);
                assinatura.setSequencia(proximaSequencia++);
            }
            assinatura.setNome(dto.getNome());
            assinatura.setCargo(dto.getCargo());
            assinatura.setPeriodoInicial(dto.getPeriodoInicial());
            assinatura.setPeriodoFinal(dto.getPeriodoFinal());
            resultado.add(assinatura);
        }
        return resultado;
    }
}
