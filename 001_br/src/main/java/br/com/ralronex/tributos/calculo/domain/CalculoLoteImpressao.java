/*
 * Maps one print lot to table calculoloteimpressao, tied to the generation configuration that
 * produced it. Separate identifier and date pairs track the print-shop file and the merged carnê
 * PDF.
 */
package br.com.ralronex.tributos.calculo.domain;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;

import java.time.LocalDate;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A print lot of a calculation: its carnês are generated together, and a print-shop file and a
 * merged carnê PDF are made for it.
 */
@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode(of = "id")
@ToString(of = "id")
@Entity
@Table(name = "calculoloteimpressao")
public class CalculoLoteImpressao implements EloEntity<Long> {

  @Id
  @EloSequence(sequenceName = "seq_calculoloteimpressao")
  private Long id;

  /**
   * This is an eager many-to-one by default, so loading a lot also loads its configuration. The
   * link is mandatory.
   */
  @ManyToOne
  @JoinColumn(name = "idcalculogeracaolote", nullable = false)
  private CalculoGeracaoLote calculoGeracaoLote;

  @Column(length = 500)
  private String descricao;

  /**
   * Position of the lot among those of the same configuration.
   */
  private Long ordem;

  private Long quantidadeItens;

  /**
   * Stored by constant name; tracks the print-shop file only.
   */
  @Enumerated(EnumType.STRING)
  @Column(length = 30)
  private SituacaoLoteGeracaoArquivo situacao;

  /**
   * UUIDs of the stored files. Each stays null until its file is generated.
   */
  private UUID idArquivoGrafica;

  private LocalDate dataGeracaoArquivo;

  private UUID idCarnePdf;

  private LocalDate dataGeracaoCarnePdf;
}
