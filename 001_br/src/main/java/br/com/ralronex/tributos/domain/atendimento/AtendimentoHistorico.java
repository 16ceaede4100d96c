/*
 * History entry of a service session. It is either created empty by the persistence layer or built
 * from a session. The second way copies the session's attendant and cadastro and writes a
 * description of that cadastro.
 */
package br.com.ralronex.tributos.domain.atendimento;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.tributos.domain.CadastroGeral;
import br.com.ralronex.tributos.enums.TipoAcaoAtendimento;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.Optional;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * An entry of the history of a service session: when, by whom, on which cadastro and what was done.
 */
@Data
@EqualsAndHashCode(of = "id")
@ToString(of = {"id", "data", "descricao"})
@NoArgsConstructor
@Entity
@Table(name = "tribatendimentohistorico")
public class AtendimentoHistorico implements EloEntity<Long>, Serializable {

    @Id
    @EloSequence(sequenceName = "S05IDATENDIMENTOHISTORICO")
    private Long id;

    // Required link to the session. The session constructor sets it; the no-arg constructor leaves
    // it null until it is set.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idatendimento", nullable = false)
    private Atendimento atendimento;

    // Defaults to the creation time, so an entry made with the no-arg constructor is also dated.
    // The session constructor sets it again.
    private LocalDateTime data = LocalDateTime.now();

    // The value is copied at construction, so a later change to the session's attendant does not
    // alter this entry.
    @Column(length = 20)
    private String atendenteCpfCnpj;

    // Optional, unlike atendimento. It is null when the session had no cadastro, which goes with
    // the "Atendimento sem cadastro" description.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "TRIBCADASTROGERAL_IDKEY")
    private CadastroGeral cadastroGeral;

    // Stored by constant name in at most 30 characters, so renaming a TipoAcaoAtendimento constant
    // stops stored rows from reading back. The session constructor leaves it null.
    @Enumerated(EnumType.STRING)
    @Column(length = 30)
    private TipoAcaoAtendimento tipoAcao;

    @Column(length = 4000)
    private String descricao;

    /**
     * The session now attends the cadastro it holds: the entry records that cadastro, dated now,
     * for the session's attendant.
     */
    public AtendimentoHistorico(Atendimento atendimento) {
        // The session must not be null, because its getters are called straight away.
        this.atendimento = atendimento;
        this.atendenteCpfCnpj = atendimento.getAtendenteCpfCnpj();
        this.cadastroGeral = atendimento.getCadastroGeral();
        this.data = LocalDateTime.now();
        // A cadastro with type value 1 and cadastro 123 gives "Atendimento do cadastro 1/123". A
        // null type leaves the part before the slash empty ("/123"). No cadastro gives
        // "Atendimento sem cadastro".
        this.descricao = Optional.ofNullable(atendimento.getCadastroGeral())
                .map(cadastro -> String.format("Atendimento do cadastro %s/%s",
                        Optional.ofNullable(cadastro.getTipoCadastro()).map(tipo -> tipo.getValue().toString()).orElse(""),
                        cadastro.getCadastroGeral()))
                .orElse("Atendimento sem cadastro");
    }
}
