/*
 * JPA entity for a request row in tribrequerimento, keyed by RequerimentoId, tying a person, a
 * request type and a CadastroGeral to owned lists of observations, items and installments. Every
 * child list cascades all operations and removes orphans, so adding to or removing from these
 * lists is what saves or deletes the children. addParcela prices a new installment from the
 * current item total, so items must already be in place, and it keeps numeroParcelas equal to the
 * list size. JsonIgnoreProperties cuts the back-references and heavy collections out of JSON.
 */
package br.com.ralronex.tributos.domain.requerimento;

import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.tributos.domain.Bloqueto;
import br.com.ralronex.tributos.domain.CadastroGeral;
import br.com.ralronex.tributos.domain.Pessoa;
import br.com.ralronex.tributos.domain.TipoRequerimento;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.hibernate.annotations.JoinColumnOrFormula;
import org.hibernate.annotations.JoinColumnsOrFormulas;
import org.hibernate.annotations.JoinFormula;

@Table(name = "tribrequerimento")
@Entity
@Data
@EqualsAndHashCode(of = "id")
@ToString(of = "id")
public class Requerimento implements EloEntity<RequerimentoId> {

  @EmbeddedId
  private RequerimentoId id;

  @ManyToOne
  @JoinColumn(name = "pessoa")
  private Pessoa pessoa;

  @ManyToOne
  @JoinColumn(name = "tiporequerimento")
  @JsonIgnoreProperties("divida")
  private TipoRequerimento tipoRequerimento;

  private LocalDate dataRequerimento;

  private LocalDate data;

  @ManyToOne
  @JoinColumns({
      @JoinColumn(name = "tipoCadastro", referencedColumnName = "tipoCadastro"),
      @JoinColumn(name = "cadastroGeral", referencedColumnName = "cadastroGeral")
  })
  @JsonIgnoreProperties({
      "proprietarios",
      "cadastroGeralIsencoes",
      "cadastroImobiliarioAvaliacoes",
      "cadastroImobiliarioSegmentos",
      "cadastroImobiliarioTestadas",
      "boletinsImobiliarioTerreno",
      "imobiliarioTestadasGenericas"
  })
  private CadastroGeral cadastroGeral;

  private Long idProcesso;

  private Long exercicioProcesso;

  private String usuario;

  private Long exercicioDebito;

  @Column(name = "guiarecolhimento")
  private Long divida;

  private Long subDivida;

  private Long numeroParcelas;

  @JsonIgnoreProperties("requerimento")
  @OneToMany(mappedBy = "requerimento", cascade = CascadeType.ALL, orphanRemoval = true)
  private List<RequerimentoObservacao> observacoes = new ArrayList<>();

  @JsonIgnoreProperties("requerimento")
  @OneToMany(mappedBy = "requerimento", cascade = CascadeType.ALL, orphanRemoval = true)
  @OrderBy("descricao")
  private List<RequerimentoItem> itens = new ArrayList<>();

  @JsonIgnoreProperties("requerimento")
  @OneToMany(mappedBy = "requerimento", cascade = CascadeType.ALL, orphanRemoval = true)
  private List<RequerimentoParcela> parcelas = new ArrayList<>();

  /**
   * Entidade in this join is a formula over this table's own entidade column, so it is read-only;
   * assigning a boleto writes only exerciciobloqueto and bloqueto.
   */
  @ManyToOne
  @JoinColumnsOrFormulas({
      @JoinColumnOrFormula(formula = @JoinFormula(value = "entidade", referencedColumnName = "entidade")),
      @JoinColumnOrFormula(column = @JoinColumn(name = "exerciciobloqueto", referencedColumnName = "exercicioBloqueto")),
      @JoinColumnOrFormula(column = @JoinColumn(name = "bloqueto", referencedColumnName = "bloqueto"))
  })
  private Bloqueto boleto;

  /**
   * Adds each item's valorTotal to a zero start, so an empty list yields BigDecimal.ZERO.
   */
  public BigDecimal getValorTotalItens() {
    return this.itens.stream()
        .map(RequerimentoItem::getValorTotal)
        .reduce(BigDecimal.ZERO, BigDecimal::add);
  }

  /**
   * Same reduction over installment values; with no installments the result is zero.
   */
  public BigDecimal getValorTotalParcelas() {
    return this.parcelas.stream()
        .map(RequerimentoParcela::getValor)
        .reduce(BigDecimal.ZERO, BigDecimal::add);
  }

  public void addObservacoes(List<String> observacoes) {
    // Numbering restarts at 1 on each call. Two strings become sequences 1 and 2, each paired with
    // this requerimento's id. An AtomicLong is used because the lambda cannot reassign a local
    // counter.
    final AtomicLong sequenciaObservacao = new AtomicLong(1);
    this.getObservacoes().addAll(
        observacoes.stream()
            .map(observacaoDto -> {
              final RequerimentoObservacao observacao = new RequerimentoObservacao();
              observacao.setId(new RequerimentoObservacaoId(this.getId(), sequenciaObservacao.getAndIncrement()));
              observacao.setObservacao(observacaoDto);
              return observacao;
            }).collect(Collectors.toList())
    );
  }

  public void addParcela(LocalDate dataVencimento) {
    final var parcelaId = new RequerimentoParcelaId(this.getId());
    final var parcela = new RequerimentoParcela();
    parcela.setId(parcelaId);
    parcela.setDataVencimento(dataVencimento);
    // Each new installment gets the whole current item total: with items of 30.00 and 20.00 it is
    // valued 50.00, however many installments already exist.
    parcela.setValor(this.getValorTotalItens());

    this.getParcelas().add(parcela);

    // Recounts after the add so the stored count matches the list; a third call sets it to 3.
    this.setNumeroParcelas((long) this.getParcelas().size());
  }
}
