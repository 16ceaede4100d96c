/*
 * JPA entity for a tax calculation run, holding its type, situation, year, selected debts,
 * registration filter, audit users and dates, per-registration results, payment forms and links to
 * the simulation, debt and carne job executions. Two counters are read-only SQL subqueries that
 * Hibernate evaluates on load. Its methods expand batch results into one CalculoCadastro per
 * registration and debt, and build SQL filter fragments over cadastrogeral from a filter string
 * and the debt type. They also replace payment forms inside the managed list so that orphan
 * removal applies.
 */
package br.com.ralronex.tributos.calculo.domain;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.tributos.calculo.dto.CadastroCalculoRoot;
import br.com.ralronex.tributos.domain.Divida;
import br.com.ralronex.tributos.domain.TipoCadastro;
import br.com.ralronex.tributos.domain.TipoDivida;
import br.com.ralronex.tributos.domain.batch.BatchJobExecution;
import br.com.ralronex.tributos.dto.CalculoFormaPagamentoDTO;
import br.com.ralronex.tributos.util.MultiValueFilter;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.annotations.Formula;

@Getter
@Setter
@EqualsAndHashCode(of = "id")
@ToString(of = "id")
@Entity
@Table(name = "calculo")
public class Calculo implements EloEntity<Long> {

  @Id
  @EloSequence(sequenceName = "seq_calculo")
  private Long id;

  @Enumerated(EnumType.STRING)
  private TipoCalculo tipo;

  @Enumerated(EnumType.STRING)
  private SituacaoCalculo situacao;

  @NotNull
  private Long exercicio;

  /**
   * Loaded eagerly through the calculo_divida join table, so debts are available as soon as the
   * calculation is read.
   */
  @ManyToMany(fetch = FetchType.EAGER)
  @JoinTable(
      name = "calculo_divida",
      joinColumns = @JoinColumn(name = "idcalculo"),
      inverseJoinColumns = @JoinColumn(name = "iddivida")
  )
  private List<Divida> dividas = new ArrayList<>();

  /**
   * Decides which tipocadastro clause buildFilterCadastros appends.
   */
  private TipoDivida tipoDivida;

  @Column(length = 400)
  private String filtroCadastro;

  private LocalDate dataCalculo;

  private LocalDate dataLancamento;

  @Column(length = 250)
  private String usuario;

  @Column(length = 250)
  private String usuarioGeracaoDebito;

  private LocalDate dataGeracaoDebito;

  @Column(length = 250)
  private String usuarioCancelamento;

  private LocalDate dataCancelamento;

  /**
   * New calculations start as not constituted.
   */
  private Boolean constituido = Boolean.FALSE;

  /**
   * Cascade ALL with orphanRemoval means a CalculoCadastro dropped from this list is deleted when
   * the session flushes; the back-reference is left out of JSON to avoid a cycle.
   */
  @JsonIgnoreProperties("calculo")
  @OneToMany(orphanRemoval = true, cascade = CascadeType.ALL, mappedBy = "calculo")
  private List<CalculoCadastro> cadastros = new ArrayList<>();

  @JsonIgnore
  @OneToMany(orphanRemoval = true, cascade = CascadeType.ALL, mappedBy = "calculo")
  private List<CalculoFormaPagamento> formasPagamento = new ArrayList<>();

  @ManyToOne
  @JoinColumn(name = "idjobsimulacao", referencedColumnName = "job_execution_id")
  private BatchJobExecution batchJobExecutionSimulacao;

  @ManyToOne
  @JoinColumn(name = "idjobdebito", referencedColumnName = "job_execution_id")
  private BatchJobExecution batchJobExecutionDebito;

  @ManyToOne
  @JoinColumn(name = "idjobcarne", referencedColumnName = "job_execution_id")
  private BatchJobExecution batchJobExecutionCarne;

  /**
   * Computed by the database when the entity loads, so it does not reflect unflushed changes to
   * cadastros.
   */
  @Formula("( select count(*) from calculocadastro calculocadastro where calculocadastro.calculo = id ) ")
  private Long totalCadastros;

  /**
   * Counts only registrations with at least one inconsistency row; five registrations with two
   * flagged give 5 for totalCadastros and 2 here.
   */
  @Formula("( select count(*) from calculocadastro calculocadastro where calculocadastro.calculo = id "
      + " and exists ("
      + "select 1"
      + "              from calculoinconsistencia calculoinconsistencia"
      + "             where calculoinconsistencia.calculocadastro = calculocadastro.id) )")
  private Long totalCadastrosComInconsistencia;


  /**
   * Pairs every root with every debt and keeps only pairs whose calculou() is TRUE, so 3 roots and
   * 2 debts yield at most 6 entries; the results are not added to cadastros.
   */
  public List<CalculoCadastro> parseResultados(List<CadastroCalculoRoot> result) {
    List<CalculoCadastro> resultadoPorCadastroDivida = new ArrayList<>();
    result.forEach(root -> this.getDividas().forEach(divida -> {
      CalculoCadastro cadastro = this.parseResultado(root, divida);
      if (Boolean.TRUE.equals(cadastro.calculou())) {
        resultadoPorCadastroDivida.add(cadastro);
      }
    }));
    return resultadoPorCadastroDivida;
  }

  private CalculoCadastro parseResultado(CadastroCalculoRoot root, Divida divida) {
    CalculoCadastro cadastro = CalculoCadastro.from(root, divida);
    // Setting the owning side is needed because cadastros is mapped by calculo, so the foreign key
    // comes from this reference.
    cadastro.setCalculo(this);
    return cadastro;
  }

  /**
   * Joins with commas the ids of registrations that have inconsistencies, skipping entries without
   * a cadastro; for example "7,9", or an empty string when none qualify.
   */
  public String filterCadastrosInconsistentes() {
    return this.getCadastros().stream()
        .filter(calculoCadastro -> Objects.nonNull(calculoCadastro.getCadastro())
            && calculoCadastro.hasInconsistencia())
        .map(calculoCadastro -> calculoCadastro.getCadastro().getId().toString())
        .collect(Collectors.joining(","));
  }

  public String buildFilterCadastrosById(String cadastros) {
    return MultiValueFilter.generateFilters(cadastros, "cadastrogeral.idkey");
  }

  public String buildFilterCadastros() {
    return buildFilterCadastros(this.getFiltroCadastro());
  }

  public String buildFilterCadastros(String cadastrosFiltrados) {
    StringBuilder filtro = new StringBuilder();
    filtro.append(MultiValueFilter.generateFilters(
        cadastrosFiltrados, "cadastrogeral.cadastrogeral"
    ));
    // IPTU appends tipocadastro = 1, and ISS_FIXO or ALVARA append = 2; every other debt type
    // throws from the lookup, so no path returns the bare filter.
    if (TipoCadastro.IMOBILIARIO.equals(getTipoCadastroByTipoDivida(tipoDivida))) {
      filtro.append(" and cadastrogeral.tipocadastro = 1");
    } else if (TipoCadastro.MOBILIARIO.equals(getTipoCadastroByTipoDivida(tipoDivida))) {
      filtro.append(" and cadastrogeral.tipocadastro = 2");
    }
    return filtro.toString();
  }

  /**
   * Resolves ITBI through the registration's own type (imobiliario or rural), while IPTU, ISS_FIXO
   * and ALVARA ignore it. tipoCadastro is consulted only for ITBI, and an ITBI registration that
   * is neither type throws.
   */
  public static TipoCadastro getTipoCadastroByTipoDivida(
      TipoDivida tipoDivida, TipoCadastro tipoCadastro
  ) {
    if (tipoDivida.equals(TipoDivida.IPTU)
        || (tipoDivida.equals(TipoDivida.ITBI) && tipoCadastro.isImobiliario())) {
      return TipoCadastro.IMOBILIARIO;
    } else if (TipoDivida.ISS_FIXO.equals(tipoDivida) || TipoDivida.ALVARA.equals(tipoDivida)) {
      return TipoCadastro.MOBILIARIO;
    } else if (tipoDivida.equals(TipoDivida.ITBI) && tipoCadastro.isRural()) {
      return TipoCadastro.RURAL;
    } else {
      throw new EloValidationException(
          String.format(
              "Não há implementação de cálculo para o tipo de dívida %s.",
              tipoDivida
          )
      );
    }
  }

  /**
   * Unlike the two-argument overload, this one cannot resolve ITBI and throws for it.
   */
  public static TipoCadastro getTipoCadastroByTipoDivida(TipoDivida tipoDivida) {
    if (tipoDivida.equals(TipoDivida.IPTU)) {
      return TipoCadastro.IMOBILIARIO;
    } else if (TipoDivida.ISS_FIXO.equals(tipoDivida) || TipoDivida.ALVARA.equals(tipoDivida)) {
      return TipoCadastro.MOBILIARIO;
    } else {
      throw new EloValidationException(
          String.format(
              "Não há implementação de cálculo para o tipo de dívida %s.",
              tipoDivida
          )
      );
    }
  }

  /**
   * Sorting by debt number makes the text independent of the join-table order.
   */
  public String getFiltroDivida() {
    return dividas.stream()
        .sorted(Comparator.comparing(Divida::getDivida))
        .map(divida -> divida.getDivida().toString())
        .collect(Collectors.joining(", "));
  }

  @JsonIgnore
  public boolean getNecessitaConfigurarFormasPagamento() {
    // True only for the LOTE_GERADO or ERRO_GERACAO_CARNE situations while no payment form exists
    // yet.
    return (SituacaoCalculo.LOTE_GERADO.equals(getSituacao())
        || SituacaoCalculo.ERRO_GERACAO_CARNE.equals(getSituacao()))
        && getFormasPagamento().isEmpty();
  }

  public void replaceAllCalculoFormaPagamento(List<CalculoFormaPagamentoDTO> formasPagamento) {
    // The list is cleared in place rather than reassigned, so orphan removal deletes the old rows,
    // and each DTO is rebuilt with this calculation as its owner.
    getFormasPagamento().clear();
    formasPagamento.forEach(
        formaPagamentoDTO -> getFormasPagamento().add(formaPagamentoDTO.toEntity(this))
    );
  }
}
