/*
 * Maps one notice row of table TribComunicado, keyed by the composite ComunicadoId (entidade,
 * exercicio, idComunicado). The row holds the notice's content, dates and status, plus links to a
 * report, a notification type and a batch job execution. Its recipient rows, ComunicadoCadastro,
 * are owned through the cadastros list and point back to it through their own embedded key. Lombok
 * generates the accessors, and equality, hash and toString use only id.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.tributos.domain.batch.BatchJobExecution;
import br.com.ralronex.tributos.domain.relatorio.Relatorio;
import br.com.ralronex.tributos.dto.SituacaoComunicado;
import br.com.ralronex.tributos.enums.OrigemComunicado;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.persistence.CascadeType;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;

@Entity
@Table(name = "TribComunicado")
@EqualsAndHashCode(of = "id")
@ToString(of = "id")
@NoArgsConstructor
@Getter
@Setter
public class Comunicado implements EloEntity<ComunicadoId> {

    /**
     * Composite key that equals and hashCode depend on exclusively, so set it before putting the
     * entity into a hash-based collection; changing it later changes the hash.
     */
    @EmbeddedId
    private ComunicadoId id;

    @EloSequence(sequenceName = "S05COMUNICADO")
    private Long comunicado;

    private String descricao;

    @Enumerated(EnumType.STRING)
    private OrigemComunicado origem;

    private byte[] texto;

    /**
     * Joined on three columns; if no Relatorio row matches, Hibernate leaves this null instead of
     * throwing.
     */
    @NotFound(action = NotFoundAction.IGNORE)
    @ManyToOne
    @JoinColumns({@JoinColumn(name = "modulo", referencedColumnName = "modulo"),
            @JoinColumn(name = "tiporelatorio", referencedColumnName = "tiporelatorio"),
            @JoinColumn(name = "relatorio", referencedColumnName = "relatorio") })
    private Relatorio relatorio;

    @ManyToOne
    @JoinColumn(name = "tiponotificacao")
    private TipoNotificacaoComunicado tipoNotificacao;

    private UUID idArquivoImpressao;

    private LocalDate dataGeracao;

    private LocalDate dataValidade;

    private String usuario;

    private String filtroUtilizado;

    private Boolean enderecoValidado;

    private SituacaoComunicado situacao;

    /**
     * Inverse side: ComunicadoCadastroId.comunicado owns the foreign key. All operations cascade,
     * and removing an element from this list deletes its row.
     */
    @OneToMany(mappedBy = "id.comunicado", fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    private List<ComunicadoCadastro> cadastros = new ArrayList<>();

    @ManyToOne
    @JoinColumn(name = "idJobComunicado", referencedColumnName = "job_execution_id")
    private BatchJobExecution batchJobExecutionComunicado;

}
