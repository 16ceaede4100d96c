/*
 * Stores one free-text observation of a requerimento, keyed by RequerimentoObservacaoId, which is
 * the requerimento's key plus a sequence. Equality and toString use only that key, so neither one
 * touches the lazily loaded requerimento.
 */
package br.com.ralronex.tributos.domain.requerimento;

import br.com.ralronex.core.domain.support.EloEntity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * An observation of a requerimento.
 */
@Table(name = "tribrequerimentoobservacao")
@Entity
@Data
@EqualsAndHashCode(of = "id")
@ToString(of = "id")
public class RequerimentoObservacao implements EloEntity<RequerimentoObservacaoId>, Serializable {

  /**
   * The sequence in this key has no generator declared, so the caller must number each observation
   * of a requerimento.
   */
  @EmbeddedId
  private RequerimentoObservacaoId id;

  /**
   * The requerimento's key columns are written through the id; this association only reads them.
   */
  @JsonIgnore
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumns({
      // These are the same three columns as the embedded RequerimentoId, so they are read-only
      // here to avoid mapping a column twice.
      @JoinColumn(name = "entidade", referencedColumnName = "entidade", insertable = false, updatable = false),
      @JoinColumn(name = "exercicio", referencedColumnName = "exercicio", insertable = false, updatable = false),
      @JoinColumn(name = "requerimento", referencedColumnName = "requerimento", insertable = false, updatable = false)
  })
  private Requerimento requerimento;

  @Column(length = 4000)
  private String observacao;
}
