/*
 * Keeps a business's situation history. Each row records one situation from the SituacaoMobiliario
 * catalogue, with its sequence number, the flag marking the current entry, inclusion and change
 * dates, the user who included it, a closing date and the process behind it. createNewSituacao
 * builds the next entry from a request DTO and the cadastro, numbering it from the cadastro's last
 * sequence. It does not touch earlier entries, so their atual flag must be cleared elsewhere to
 * keep a single current entry.
 */
package br.com.ralronex.tributos.domain.mobiliario;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.converter.BooleanToStringConverter;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.tributos.domain.SituacaoMobiliario;
import br.com.ralronex.tributos.dto.CadastroMobiliarioSituacaoDTO;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.time.LocalDate;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.envers.Audited;
import org.hibernate.envers.RelationTargetAuditMode;

/**
 * An entry of a business's situation history. Only the current entry has atual set; a new entry
 * takes the next sequence.
 */
@Entity
@Table(name = "TRIBMOBILIARIOSITUACAO")
@Audited
@Getter
@Setter
@EqualsAndHashCode(of = "id")
@ToString(of = {"id", "sequencia", "atual"})
@NoArgsConstructor
public class CadastroMobiliarioSituacao implements EloEntity<Long>, Serializable {

    @Id
    @Column(name = "idkey")
    @EloSequence(sequenceName = "S_TRIBMOBILIARIOSITUACAO_ID", applyOnMerge = true)
    private Long id;

    /**
     * Joined by the cadastro's type and code, the columns the native searches use.
     */
    @JsonIgnore
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumns({
            @JoinColumn(name = "tipoCadastro", referencedColumnName = "tipoCadastro"),
            @JoinColumn(name = "cadastroGeral", referencedColumnName = "cadastroGeral")})
    private CadastroMobiliario cadastroMobiliario;

    // Position in the cadastro's history. A new entry gets the last value plus one, so a history
    // with entries 1, 2 and 3 gets 4 next.
    private Long sequencia;

    @ManyToOne
    @JoinColumn(name = "situacaomobiliario", nullable = false)
    @Audited(targetAuditMode = RelationTargetAuditMode.NOT_AUDITED)
    private SituacaoMobiliario situacaoMobiliario;

    // Stored as a string through BooleanToStringConverter. It defaults to false, so only entries
    // explicitly built as current are flagged.
    @Convert(converter = BooleanToStringConverter.class)
    private Boolean atual = Boolean.FALSE;

    private LocalDate dataInclusao;

    private LocalDate dataAlteracao;

    @Column(length = 250)
    private String usuarioInclusao;

    private LocalDate dataEncerramento;

    private Long idProcesso;

    private Long exercicioProcesso;

    /**
     * The new current entry of the cadastro for the situation asked: next sequence after the last
     * one, dated today, with the closing date and process of the request.
     */
    public static CadastroMobiliarioSituacao createNewSituacao(CadastroMobiliarioSituacaoDTO dto,
                                                               CadastroMobiliario cadastroMobiliario,
                                                               String usuario) {
        CadastroMobiliarioSituacao situacao = new CadastroMobiliarioSituacao();
        situacao.setCadastroMobiliario(cadastroMobiliario);
        // Unboxes the Long returned by getLastSequenciaSituacao, so a null there throws
        // NullPointerException before the entry exists. For example, a last sequence of 3 gives 4.
        situacao.setSequencia(cadastroMobiliario.getLastSequenciaSituacao() + 1);
        situacao.setSituacaoMobiliario(dto.getSituacaoMobiliario());
        situacao.setAtual(Boolean.TRUE);
        // Inclusion and change dates are both today on creation. Each call to LocalDate.now() uses
        // the system default time zone.
        situacao.setDataInclusao(LocalDate.now());
        situacao.setDataAlteracao(LocalDate.now());
        situacao.setUsuarioInclusao(usuario);
        // The closing date and the process id and exercicio are copied from the request as given,
        // and stay null when the request carries none.
        situacao.setDataEncerramento(dto.getDataEncerramento());
        situacao.setIdProcesso(dto.getIdProcesso());
        situacao.setExercicioProcesso(dto.getExercicioProcesso());
        return situacao;
    }
}
