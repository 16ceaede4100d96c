/*
 * Audited JPA entity linking one general registration to one exemption, with start and end years,
 * process year and number, a reason of at most 40 characters, and four reduction amounts. The
 * owning registration is set once on insert, loaded lazily and only accepted from JSON input. The
 * exemption itself is not audited; revisions record only the reference. The four amounts start at
 * zero.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.audit.reader.DiffRevisionIgnoreProperties;
import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.metamodel.annotation.Caption;
import br.com.ralronex.core.metamodel.annotation.MetaModelIgnore;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.hibernate.envers.Audited;
import org.hibernate.envers.RelationTargetAuditMode;
import org.hibernate.validator.constraints.Length;

@Data
@EqualsAndHashCode(of = "id")
@ToString(of = {"id", "isencao"})
@Entity
@Table(name = "TRIBCADASTROGERALISENCAO")
@Audited
public class CadastroGeralIsencao implements EloEntity<Long>, Serializable {

    // The id comes from the named sequence; applyOnMerge asks the sequence support to assign it on
    // merge as well as on persist.
    @Id
    @Column(name = "idkey")
    @EloSequence(sequenceName = "S_TRIBCADASTROGERALISENCAO_ID", applyOnMerge = true)
    private Long id;

    // The foreign key is not nullable and not updatable, so the owner must be set before the first
    // insert and cannot be changed afterwards. WRITE_ONLY means JSON can set it but serialisation
    // never outputs it, and it is left out of the metamodel.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(updatable = false, nullable = false, name = "TRIBCADASTROGERAL_IDKEY")
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    @MetaModelIgnore
    private CadastroGeral cadastroGeral;

    // Envers stores only the reference to Isencao, not its revisions. Revision diffs skip the
    // listed Isencao properties, so mainly its other properties show up as changes.
    @ManyToOne
    @Audited(targetAuditMode = RelationTargetAuditMode.NOT_AUDITED)
    @Caption("Isenção")
    @DiffRevisionIgnoreProperties({"id", "isentoImposto", "isentoTaxa", "isentoContribuicao",
            "isentoReceitaNaoTributaria", "contabiliza", "contabilizaTaxa", "contabilizaContribuicao",
            "contabilizaReceitaNaoTributaria", "reducaoImposto", "reducaoTaxa",
            "reducaoContribuicao", "reducaoReceitaNaoTributaria", "valorReducaoImposto",
            "valorReducaoTaxa", "valorReducaoContribuicao", "valorReducaoReceitaNaoTributaria", "motivoDeducao",
            "novo", "inativo", "ato", "tipoDeducao", "geraAlvara", "aprovacaoIsencaoRemissaoTaxa",
            "aprovacaoIsencaoRemissaoAlvara", "aprovacaoIsencaoRemissaoIss", "aprovacaoIsencaoRemissaoHabite"})
    private Isencao isencao;

    // Start and end of the exemption are stored as plain Long years.
    @Caption("Ano da Isenção")
    private Long anoIsencao;

    @Caption("Fim da Isenção")
    private Long fimIsencao;

    @Caption("Exercício do Processo da Isenção")
    private Long exercicioProcessoIsencao;

    @Caption("Número do Processo da Isenção")
    private Long processoIsencao;

    // Validation rejects a reason longer than 40 characters.
    @Length(max = 40)
    @Caption("Motivo Isenção")
    private String motivoIsencao;

    // All four reduction amounts start at BigDecimal.ZERO, so sums over a new instance need no
    // null checks.
    @Caption("Valor da redução de Imposto")
    private BigDecimal valorReducaoImposto = BigDecimal.ZERO;

    @Caption("Valor da redução de Taxa")
    private BigDecimal valorReducaoTaxa = BigDecimal.ZERO;

    @Caption("Valor da redução de Contribuição")
    private BigDecimal valorReducaoContribuicao = BigDecimal.ZERO;

    @Caption("Valor da redução de Receitas Não Tributáveis")
    private BigDecimal valorReducaoRnt = BigDecimal.ZERO;

}
