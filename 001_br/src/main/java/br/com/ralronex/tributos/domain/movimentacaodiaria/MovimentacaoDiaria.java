/*
 * Maps tribmovimentacaodiaria, with one row per composite MovimentacaoDiariaId. Each row holds
 * where that day's movement stands and who integrated it, and when. Lombok @Data supplies the
 * accessors, and equality is restricted to the id.
 */
package br.com.ralronex.tributos.domain.movimentacaodiaria;

import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.tributos.domain.MovimentacaoDiariaId;

import java.io.Serializable;
import java.time.LocalDateTime;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * The movement of one day of an entidade and where it stands towards accounting.
 */
@Data
@EqualsAndHashCode(of = "id")
@Entity
@Table(name = "tribmovimentacaodiaria")
public class MovimentacaoDiaria implements EloEntity<MovimentacaoDiariaId>, Serializable {

    @EmbeddedId
    private MovimentacaoDiariaId id;

    /**
     * Saved as the enum name in a 20-character column. It starts as TRIBUTACAO, so a newly created
     * day stays open to the tax department until its situation is changed.
     */
    @NotNull
    @Enumerated(EnumType.STRING)
    @Column(length = 20, nullable = false)
    private SituacaoMovimentacaoDiaria situacao = SituacaoMovimentacaoDiaria.TRIBUTACAO;

    private LocalDateTime dataIntegracao;

    @Column(length = 250)
    private String usuarioIntegracao;
}
