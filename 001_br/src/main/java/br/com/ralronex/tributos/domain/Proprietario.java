/*
 * JPA entity, audited by Envers, that ties one Pessoa to a CadastroGeral as an owner entry, with a
 * vínculo, an ownership percentual and principal and co-responsible flags. Pessoa is embedded into
 * the search index and the CadastroGeral is reindexed when this entry changes. merge overwrites
 * the editable fields from another instance, and copy builds a detached duplicate without identity
 * or parent.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.audit.reader.DiffRevisionIgnore;
import br.com.ralronex.audit.reader.DiffRevisionIgnoreProperties;
import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.converter.BooleanToStringConverter;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.metamodel.annotation.Caption;
import br.com.ralronex.core.metamodel.annotation.MetaModelIgnore;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Optional;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.envers.Audited;
import org.hibernate.envers.RelationTargetAuditMode;
import org.hibernate.search.annotations.ContainedIn;
import org.hibernate.search.annotations.IndexedEmbedded;
import org.springframework.beans.BeanUtils;

/**
 * Equality and hash use only id, so two unsaved instances whose id is null compare equal to each
 * other.
 */
@Entity
@Table(name = "TRIBPROPRIETARIO")
@EqualsAndHashCode(of = "id")
@Getter @Setter
@NoArgsConstructor
@ToString(of = {"id", "pessoa"})
@Audited
public class Proprietario implements EloEntity<Long>, Serializable {

    // With applyOnMerge set, the EloSequence annotation is configured to fill this id from
    // S_TRIBPROPRIETARIO_ID on merge as well.
    @Id
    @Column(name = "idkey")
    @EloSequence(applyOnMerge = true, sequenceName = "S_TRIBPROPRIETARIO_ID")
    private Long id;

    // The relation is audited with target mode NOT_AUDITED, so revisions of this entry point at
    // the current Pessoa row rather than at an audited Pessoa revision.
    @IndexedEmbedded
    @ManyToOne
    @NotNull
    @Audited(targetAuditMode = RelationTargetAuditMode.NOT_AUDITED)
    @Caption(value = "Pessoa")
    @DiffRevisionIgnoreProperties({
            "id", "enderecos", "bancos", "contatos", "rg", "orgaoEmissor", "dataEmissao", "inscricaoEstadual",
            "sequenciaEndereco", "sequenciaContato", "sequenciaBanco",
            "contribuinte", "fornecedor",
            "pessoal", "dataInclusao", "observacao", "usuarioInclusao", "estadoEmissor", "microEmpresa",
            "dataAlteracao", "estrangeiro", "autonomo", "atividadePrincipal", "inscricaoMunicipal", "dataIssqn",
            "fornecedorSiscop", "codigoSistemaAnterior", "inativo", "sequenciaImagem", "activeFormOrigem",
            "dataNascimento", "nit", "nire", "pis", "dataAberturaCnpj", "idTcePR", "idUnico", "enderecoPrincipal", "contatoPrincipal",
            "contaBancariaPrincipal"
    })
    private Pessoa pessoa;

    // Stored as a string through BooleanToStringConverter and defaults to FALSE, so a new instance
    // is never principal until set.
    @Convert(converter = BooleanToStringConverter.class)
    @Caption("Principal")
    private Boolean principal = Boolean.FALSE;

    // insertable and updatable are false, so assigning this field never writes
    // TRIBCADASTROGERAL_IDKEY, and JsonIgnore keeps the lazy parent out of serialized JSON.
    @ContainedIn
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "TRIBCADASTROGERAL_IDKEY", referencedColumnName = "idkey", insertable = false,
        updatable = false)
    @JsonIgnore
    @MetaModelIgnore
    private CadastroGeral cadastroGeral;

    @ManyToOne
    @Audited(targetAuditMode = RelationTargetAuditMode.NOT_AUDITED)
    @DiffRevisionIgnoreProperties({
            "tiposCadastro",
    })
    @Caption("Vínculo")
    private Vinculo vinculo;

    // Validation bounds the value to the range 0 to 100, and a new instance starts at zero.
    @Caption("Percentual")
    @Min(0)
    @Max(100)
    private BigDecimal percentual = BigDecimal.ZERO;

    @Convert(converter = BooleanToStringConverter.class)
    @Caption("Co-Responsável Principal")
    private Boolean coResponsavelPrincipal = Boolean.FALSE;

    @DiffRevisionIgnore
    public Long getIdPessoa() {
        // Returns null when no Pessoa is set instead of throwing.
        return Optional.ofNullable(pessoa).map(Pessoa::getId).orElse(null);
    }

    // Copies the five editable fields by reference and leaves id and cadastroGeral untouched, so
    // the target keeps its identity and parent; a null argument throws NullPointerException.
    public void merge(Proprietario proprietario) {
        this.setPessoa(proprietario.getPessoa());
        this.setPrincipal(proprietario.getPrincipal());
        this.setVinculo(proprietario.getVinculo());
        this.setPercentual(proprietario.getPercentual());
        this.setCoResponsavelPrincipal(proprietario.getCoResponsavelPrincipal());
    }

    public Proprietario copy() {
        Proprietario proprietario = new Proprietario();
        // The copy is shallow, so pessoa and vinculo are shared with the source, and id and
        // cadastroGeral stay null so the copy is a new, unattached entry.
        BeanUtils.copyProperties(this, proprietario, new String[]{"id", "cadastroGeral"});
        return proprietario;
    }
}
