package br.com.ralronex.tributos.domain.integracaoboleto;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * One import of paid Pix charges of a convênio (by query or by the bank's webhook): how many
 * came, how many write-offs were made, and one detail per Pix received.
 */
@Data
@EqualsAndHashCode(of = "id")
@ToString(exclude = "detalhes")
@Entity
@Table(name = "tribintegracaopixpagolog")
public class IntegracaoPixPagoLog implements EloEntity<Long>, Serializable {

    @Id
    @EloSequence(sequenceName = "S05IDINTEGRACAOPIXPAGOLOG")
    private Long id;

    /**
     * Id of the convênio.
     */
    private Long convenio;

    private LocalDateTime dataIntegracao;

    private LocalDate dataReferencia;

    @Column(length = 250)
    private String usuario;

    private Integer quantidadeRegistros;

    private Integer quantidadeBaixasGeradas;

    @Column(columnDefinition = "text")
    private String erro;

    /**
     * Details are saved with the log; the log's id is written into each detail's column.
     */
    @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "idintegracaopixpagolog", updatable = false, nullable = false)
    private List<IntegracaoPixPagoDetalhe> detalhes = new ArrayList<>();
}
