package br.com.ralronex.tributos.domain.atendimento;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.tributos.domain.CadastroGeral;

import java.io.Serializable;
import java.time.LocalDateTime;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * A service session (atendimento) of a taxpayer at the counter: the cadastro attended, the
 * attendant and when it started and ended (open while horarioFim is null).
 */
@Data
@EqualsAndHashCode(of = "id")
@ToString(of = {"id", "atendenteCpfCnpj", "horarioInicio", "horarioFim"})
@Entity
@Table(name = "tribatendimento")
public class Atendimento implements EloEntity<Long>, Serializable {

    @Id
    @EloSequence(sequenceName = "S05IDATENDIMENTO")
    private Long id;

    @NotNull
    @ManyToOne
    @JoinColumn(name = "TRIBCADASTROGERAL_IDKEY", nullable = false)
    private CadastroGeral cadastroGeral;

    @Column(length = 20)
    private String atendenteCpfCnpj;

    private LocalDateTime horarioInicio;

    private LocalDateTime horarioFim;
}
