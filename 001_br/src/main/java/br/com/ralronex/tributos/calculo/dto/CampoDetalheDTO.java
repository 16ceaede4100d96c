/*
 * Describes one field that a calculation can read, and builds the SQL expression that selects its
 * value. generateSelect returns either a plain TABELA.NOME column reference or, when
 * idCampoDinamico is set, a parenthesized subquery. That subquery is assembled from a SELECT whose
 * cast depends on tipo, a FROM that joins ALTERNATIVA for multiple-choice fields, and a WHERE that
 * ties it to an outer table chosen by origem and filters by IDCAMPO. Each constructor fills a
 * different subset of fields and leaves the rest null.
 */
package br.com.ralronex.tributos.calculo.dto;

import br.com.ralronex.tributos.domain.camposdinamicos.FuncionalidadeCampo;
import br.com.ralronex.tributos.domain.camposdinamicos.TipoCampo;

import java.util.Objects;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class CampoDetalheDTO {

  private String nome;
  private String descricao;
  /**
   * Chooses which outer table the subquery's WHERE refers to; it is null when the
   * FuncionalidadeCampo has no mapping.
   */
  private OrigemCampoDetalhe origem;
  private TipoCampo tipo;
  /**
   * Used both as the table name and as its own alias in the generated SQL.
   */
  private String tabela;
  private String aliasCampo;
  private Long idCampoDinamico;
  private Boolean armazenaResultadoCalculo;

  /**
   * Derives origem from funcionalidade but leaves tabela, aliasCampo and idCampoDinamico unset.
   */
  public CampoDetalheDTO(String nome, String descricao, FuncionalidadeCampo funcionalidade,
      TipoCampo tipo, Boolean armazenaResultadoCalculo) {
    this.nome = nome;
    this.descricao = descricao;
    this.origem = OrigemCampoDetalhe.from(funcionalidade);
    this.tipo = tipo;
    this.armazenaResultadoCalculo = armazenaResultadoCalculo;
  }

  public CampoDetalheDTO(String nome, String descricao, OrigemCampoDetalhe origem, TipoCampo tipo) {
    this.nome = nome;
    this.descricao = descricao;
    this.origem = origem;
    this.tipo = tipo;
  }

  /**
   * origem stays null and aliasCampo copies nome. With tabela "tribx" and nome "area",
   * generateSelect yields "TRIBX.AREA".
   */
  public CampoDetalheDTO(String nome, String descricao, TipoCampo tipo, String tabela) {
    this.nome = nome;
    this.descricao = descricao;
    this.tipo = tipo;
    this.tabela = tabela;
    this.aliasCampo = nome;
  }

  /**
   * This is the only constructor that sets idCampoDinamico, so only its instances produce
   * subqueries. funcionalidade must be non-null because it is switched on and dereferenced for
   * getTabelaResposta().
   */
  public CampoDetalheDTO(String identificador, String descricao,
      FuncionalidadeCampo funcionalidade,
      TipoCampo tipo, Long idCampoDinamico, Boolean armazenaResultadoCalculo) {
    this.nome = identificador;
    this.descricao = descricao;
    this.origem = OrigemCampoDetalhe.from(funcionalidade);
    this.tipo = tipo;
    this.tabela = funcionalidade.getTabelaResposta();
    this.aliasCampo = identificador;
    this.idCampoDinamico = idCampoDinamico;
    this.armazenaResultadoCalculo = armazenaResultadoCalculo;
  }

  /**
   * The whole result is uppercased, including table and column names.
   */
  public String generateSelect() {
    if (Objects.nonNull(idCampoDinamico)) {
      return generateSelectCampoTabelaDinamica().toUpperCase();
    }
    return generateSelectCampoTabela().toUpperCase();
  }

  private String generateSelectCampoTabela() {
    return String.format("%s.%s", this.tabela, this.nome);
  }

  private String generateSelectCampoTabelaDinamica() {
    return String.format("(%s)", generateSelectCampoDinamico());
  }

  /**
   * Returns the subquery without the surrounding parentheses or the uppercasing that
   * generateSelect adds.
   */
  public String generateSelectCampoDinamico() {
    return String.format("%s %s %s", generateSelectStatement(), generateFromStatement(),
        generateWhereStatement());
  }

  /**
   * Casts the text VALOR column by type. With DECIMAL and tabela "R" it gives "SELECT CAST(R.VALOR
   * as NUMERIC(15,2))"; any type not listed falls through to UPPER(R.VALOR).
   */
  private String generateSelectStatement() {
    if (TipoCampo.INTEIRO.equals(this.getTipo())) {
      return String.format("SELECT CAST(%s.VALOR as NUMERIC(10))", this.getTabela());
    }
    if (TipoCampo.DECIMAL.equals(this.getTipo())) {
      return String.format("SELECT CAST(%s.VALOR as NUMERIC(15,2))", this.getTabela());
    }

    if (TipoCampo.DATA.equals(this.getTipo())) {
      return String.format("SELECT TO_DATE(%s.VALOR, 'YYYY-MM-DD')", this.getTabela());
    }

    // Returns the code of the joined ALTERNATIVA row rather than VALOR, which is why the FROM step
    // adds the join.
    if (TipoCampo.MULTIPLA_ESCOLHA.equals(this.getTipo())) {
      return "SELECT ALTERNATIVA.CODIGO";
    }

    return String.format("SELECT UPPER(%s.VALOR)", this.getTabela());
  }

  private String generateFromStatement() {
    StringBuilder from = new StringBuilder();
    from.append(String.format("FROM %s %s", this.getTabela(), this.getTabela()));
    if (TipoCampo.MULTIPLA_ESCOLHA.equals(this.getTipo())) {
      from.append(String.format(" JOIN ALTERNATIVA ALTERNATIVA ON %s.IDALTERNATIVA = ALTERNATIVA.ID",
          this.getTabela()));
    }

    return from.toString();
  }

  private String generateWhereStatement() {
    StringBuilder where = new StringBuilder();
    // Without idCampoDinamico the clause is empty. With origem SEGMENTO, tabela "R" and id 7 it
    // becomes "WHERE R.REFERENCIA = TRIBIMOBILIARIOSEGMENTO.IDKEY AND R.IDCAMPO = 7". For other
    // origins, the IDCAMPO filter opens the clause with WHERE.
    if (Objects.nonNull(this.getIdCampoDinamico())) {
      if (OrigemCampoDetalhe.CADASTRO.equals(this.getOrigem())) {
        where.append(String.format("WHERE %s.REFERENCIA = TRIBCADASTROGERAL.IDKEY ", this.getTabela()));
      }
      if (OrigemCampoDetalhe.SEGMENTO.equals(this.getOrigem())) {
        where.append(
            String.format("WHERE %s.REFERENCIA = TRIBIMOBILIARIOSEGMENTO.IDKEY ", this.getTabela()));
      }
      if (OrigemCampoDetalhe.TESTADA.equals(this.getOrigem())) {
        where.append(String.format(
            "WHERE %s.REFERENCIA = TRIBLOGRADOUROTESTADA.IDLOGRADOUROTESTADA ", this.getTabela()));
      }
      where.append(String.format("%s %s.IDCAMPO = %d", where.length() == 0 ? "WHERE" : "AND",
          this.getTabela(), this.getIdCampoDinamico()));
    }

    return where.toString();
  }

  public enum OrigemCampoDetalhe {
    CADASTRO, SEGMENTO, TESTADA, TESTADA_GENERICA, ATIVIDADE, CNAE, SERVICO;

    /**
     * TERRENO and MOBILIARIO both map to CADASTRO. Any other value returns null, so
     * TESTADA_GENERICA, ATIVIDADE, CNAE and SERVICO are never produced here. A null argument makes
     * the switch throw NullPointerException.
     */
    public static OrigemCampoDetalhe from(FuncionalidadeCampo funcionalidadeCampo) {
      switch (funcionalidadeCampo) {
        case TERRENO:
        case MOBILIARIO:
          return CADASTRO;
        case SEGMENTO:
          return SEGMENTO;
        case LOGRADOURO:
          return TESTADA;
        default:
          return null;
      }

    }
  }

}
