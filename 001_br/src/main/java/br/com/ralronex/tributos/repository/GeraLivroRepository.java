/*
 * JDBC queries for building a book of active-debt registrations. getDebitoParcelas and
 * getParcelaTributos share one SQL builder that finds constituted, still unbooked installments,
 * either summed per installment (paged) or split per tribute line. updateDebitoParcela then stamps
 * an installment with its book registration, using parameters from getParametros. The last two
 * methods read the next sequencers and the money totals of an existing book.
 */
package br.com.ralronex.tributos.repository;

import br.com.ralronex.core.domain.support.RalronexBeanPropertyRowMapper;
import br.com.ralronex.tributos.domain.DebitoParcelaId;
import br.com.ralronex.tributos.domain.LivroId;
import br.com.ralronex.tributos.domain.LivroRegistro;
import br.com.ralronex.tributos.dto.dividaativa.GeraLivroDebitoParcelaDTO;
import br.com.ralronex.tributos.dto.dividaativa.GeraLivroDebitoParcelaTributoDTO;
import br.com.ralronex.tributos.dto.dividaativa.LivroExistenteSequenciadoresDTO;
import br.com.ralronex.tributos.dto.dividaativa.TotalizadorLivroDTO;
import br.com.ralronex.tributos.util.SqlUtils;

import java.sql.Date;
import java.sql.Types;
import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class GeraLivroRepository {

    /**
     * Used only by getParcelaTributos, which takes the entity from the principal entity instead of
     * a parameter.
     */
    private final EntidadeRepository entidadeRepository;
    /**
     * Named-parameter template for every query; its DataSource is also handed to SqlUtils when
     * building the paged SQL.
     */
    private final NamedParameterJdbcTemplate jdbcTemplate;

    public GeraLivroRepository(EntidadeRepository entidadeRepository, NamedParameterJdbcTemplate jdbcTemplate) {
        this.entidadeRepository = entidadeRepository;
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * filtros is spliced in as text after the fixed WHERE conditions, so it must be a SQL fragment
     * starting with a connective such as AND and may use no named parameter but :Entidade, the
     * only one the callers bind. Only constituted debts qualify, with installments not yet in a
     * book, a registration not logically excluded, positive tribute values and a situation of type
     * 'A'. With agrupaPorParcela true, tribute columns are dropped and values summed per
     * installment: lines of 100.00 and 50.00 give one row of 150.00. With false, each line is a
     * row with its own tribute id. A null flag fails on unboxing.
     */
    private String getSqlDebitos(String filtros, Boolean agrupaPorParcela) {
        return String.format("SELECT DISTINCT " +
                "   TD.IDDEBITO, " +
                "   TD.ENTIDADE, " +
                "   TD.EXERCICIO, " +
                "   TD.TIPOCADASTRO, " +
                "   TD.CADASTROGERAL, " +
                "   TCG.IDKEY AS IDCADASTROGERAL, " +
                "   TD.GUIARECOLHIMENTO AS DIVIDA, " +
                "   TGR.DESCRICAO AS DESCRICAODIVIDA, " +
                "   TGR.IDKEY AS IDDIVIDA, " +
                "   TD.SUBDIVIDA, " +
                "   TDP.PARCELA, " +
                "   TDP.SITUACAODEBITO, " +
                ((agrupaPorParcela) ? "" : " TDPR.RECEITA AS TRIBUTO, ") +
                ((agrupaPorParcela) ? "" : " TDPR.IDDEBITOPARCELARECEITA AS IDDEBITOPARCELATRIBUTO, ") +
                "  TDP.DATAVENCIMENTO, " +
                "  TDP.DATALANCAMENTO, " +
                "  TD.DATAPRIMEIRAPARCELA, " +
                "  (SELECT MIN(X.DATAVENCIMENTO) " +
                "   FROM  TRIBDEBITOPARCELA X " +
                "           JOIN TRIBSITUACAOPARCELA TSP ON TSP.SITUACAOPARCELA = X.SITUACAODEBITO " +
                "           JOIN TRIBTIPOSITUACAOPARCELA TTSP ON TTSP.TIPOSITUACAOPARCELA = TSP.TIPOSITUACAOPARCELA " +
                "     WHERE TD.ENTIDADE = X.ENTIDADE " +
                "       AND TD.EXERCICIO = X.EXERCICIO " +
                "       AND TD.TIPOCADASTRO = X.TIPOCADASTRO " +
                "       AND TD.CADASTROGERAL = X.CADASTROGERAL " +
                "       AND TD.GUIARECOLHIMENTO = X.GUIARECOLHIMENTO " +
                "       AND TD.SUBDIVIDA = X.SUBDIVIDA " +
                "       AND TTSP.TIPO = 'A') MINDATAVENCIMENTOPARCELA, " +
                "  TDP.SITUACAOLEGAL, " +
                "  TD.FORMACORRECAO, " +
                "  PES.PESSOA, " +
                "  PES.NOME AS PESSOANOME, " +
                "  PES.CNPJ_CPF, " +
                "  CASE WHEN COALESCE(TD.PARCELADO, 'N') = 'S' THEN 1 ELSE 0 END AS PARCELADO , " +
                "  CASE WHEN COALESCE(TD.REPARCELADO, 'N') = 'S' THEN 1 ELSE 0 END AS REPARCELADO, " +
                ((agrupaPorParcela) ? " SUM(TDPR.VALOR) AS VALOR " : " TDPR.VALOR ") +
                "FROM TRIBDEBITO TD " +
                "JOIN TRIBDEBITOPARCELA TDP  " +
                " ON TD.ENTIDADE = TDP.ENTIDADE " +
                "AND TD.EXERCICIO = TDP.EXERCICIO " +
                "AND TD.TIPOCADASTRO = TDP.TIPOCADASTRO " +
                "AND TD.CADASTROGERAL = TDP.CADASTROGERAL " +
                "AND TD.GUIARECOLHIMENTO = TDP.GUIARECOLHIMENTO " +
                "AND TD.SUBDIVIDA = TDP.SUBDIVIDA " +
                "JOIN TRIBDEBITOPARCELARECEITA TDPR  " +
                " ON TDP.ENTIDADE = TDPR.ENTIDADE " +
                "AND TDP.EXERCICIO = TDPR.EXERCICIO " +
                "AND TDP.TIPOCADASTRO = TDPR.TIPOCADASTRO " +
                "AND TDP.CADASTROGERAL = TDPR.CADASTROGERAL " +
                "AND TDP.GUIARECOLHIMENTO = TDPR.GUIARECOLHIMENTO " +
                "AND TDP.SUBDIVIDA = TDPR.SUBDIVIDA " +
                "AND TDP.PARCELA = TDPR.PARCELA " +
                "JOIN TRIBCADASTROGERAL TCG  " +
                " ON TCG.TIPOCADASTRO = TD.TIPOCADASTRO " +
                "AND TCG.CADASTROGERAL = TD.CADASTROGERAL " +
                "JOIN PESSOA PES  " +
                " ON TCG.PESSOA = PES.PESSOA " +
                "JOIN TRIBSITUACAOPARCELA TSP  " +
                " ON TSP.SITUACAOPARCELA = TDP.SITUACAODEBITO " +
                "JOIN TRIBTIPOSITUACAOPARCELA TTSP  " +
                " ON TSP.TIPOSITUACAOPARCELA = TTSP.TIPOSITUACAOPARCELA " +
                "JOIN TRIBGUIARECOLHIMENTO TGR  " +
                " ON TD.ENTIDADE = TGR.ENTIDADE " +
                "AND TD.EXERCICIO = TGR.EXERCICIO " +
                "AND TD.GUIARECOLHIMENTO = TGR.GUIARECOLHIMENTO " +
                "WHERE TD.ENTIDADE = :Entidade " +
                "  AND TD.CONSTITUIDO = 'S' " +
                "  AND TDP.LIVRO IS NULL " +
                "  AND COALESCE(TCG.EXCLUSAOLOGICA,'N') = 'N' " +
                "  AND TDPR.VALOR > 0 " +
                "  AND TTSP.TIPO = 'A' " +
                " %s " +
                ((agrupaPorParcela) ? "GROUP BY TD.IDDEBITO, TD.ENTIDADE, TD.EXERCICIO, TD.TIPOCADASTRO, TD.CADASTROGERAL, TCG.IDKEY, TD.GUIARECOLHIMENTO, TGR.DESCRICAO, TGR.IDKEY, " +
                "  TD.SUBDIVIDA, TDP.PARCELA, TDP.SITUACAODEBITO, TDP.DATAVENCIMENTO, TDP.DATALANCAMENTO, TD.DATAPRIMEIRAPARCELA, TDP.SITUACAOLEGAL, TD.FORMACORRECAO, " +
                "  PES.PESSOA, PES.NOME, PES.CNPJ_CPF, TD.PARCELADO, TD.REPARCELADO " : "") +
                "ORDER BY TD.TIPOCADASTRO, TD.CADASTROGERAL, TD.EXERCICIO, TD.GUIARECOLHIMENTO, TD.SUBDIVIDA, TDP.PARCELA ", filtros);
    }

    /**
     * Runs two queries with the same SQL and the :Entidade parameter. A count over the grouped
     * query wrapped as a subquery gives the number of installments, then the page of rows follows.
     * Data changing between the two calls can leave the total and the page out of step.
     */
    public Page<GeraLivroDebitoParcelaDTO> getDebitoParcelas(String filtro, Pageable pageable, Long entidade) {
        MapSqlParameterSource parameters = new MapSqlParameterSource();
        parameters.addValue("Entidade", entidade);

        var sqlBase = getSqlDebitos(filtro, true);
        var sqlContagem = String.format("select count(*) as total from (%s) count_query", sqlBase);
        // A plain count always returns exactly one row, so queryForObject cannot fail for lack of
        // rows.
        Long numeroTotal = jdbcTemplate.queryForObject(sqlContagem, parameters, (rs, rowNum) -> rs.getLong("total"));

        var sqlComPaginacao = SqlUtils.withPagination(sqlBase, pageable, jdbcTemplate.getJdbcTemplate().getDataSource());

        List<GeraLivroDebitoParcelaDTO> pagedRecords = jdbcTemplate.query(sqlComPaginacao, parameters,
                new RalronexBeanPropertyRowMapper<>(GeraLivroDebitoParcelaDTO.class));

        // The page's total comes from the count query, not from the size of the fetched page.
        return new PageImpl<>(pagedRecords, pageable, numeroTotal);
    }


    /**
     * Unpaged and ungrouped, so it returns every matching tribute line. The filter text must
     * follow the same rules as in getDebitoParcelas.
     */
    public List<GeraLivroDebitoParcelaTributoDTO> getParcelaTributos(String filtro) {
        Long entidade = entidadeRepository.findByEntidadeprincipal().getId();

        MapSqlParameterSource parameters = new MapSqlParameterSource();
        parameters.addValue("Entidade", entidade);

        return jdbcTemplate.query(getSqlDebitos(filtro, Boolean.FALSE), parameters,
                new RalronexBeanPropertyRowMapper<>(GeraLivroDebitoParcelaTributoDTO.class));
    }

    /**
     * Writes the book, folha, inscription number, legal situation and inscription date onto the
     * single installment matched by its seven-part key. DATASITUACAO receives the same date as
     * DATADIVIDAATIVA. SITUACAODEBITO is set only when englobaDebitos is true; the placeholder and
     * its value are added under the same test so SQL and parameters stay in step, and
     * situacaoDebito is ignored otherwise. A key that matches no row updates nothing, and the
     * affected count is discarded.
     */
    public void updateDebitoParcela(DebitoParcelaId parcelaId, LivroRegistro livroRegistro,
                                    Integer situacaoLegal, Long situacaoDebito, Boolean englobaDebitos) {
        var sql = "UPDATE TRIBDEBITOPARCELA " +
                "SET EXERCICIOLIVRO = :EXERCICIOLIVRO, " +
                "LIVRO = :LIVRO, " +
                "NUMEROFOLHA = :NUMEROFOLHA, " +
                "NUMEROINSCRICAO = :NUMEROINSCRICAO, " +
                "SITUACAOLEGAL = :SITUACAOLEGAL, " +
                "DATADIVIDAATIVA = :DATADIVIDAATIVA, " +
                ((englobaDebitos) ? "SITUACAODEBITO = :SITUACAODEBITO, " : "") +
                "DATASITUACAO = :DATADIVIDAATIVA " +
                "WHERE ENTIDADE = :ENTIDADE " +
                "  AND EXERCICIO = :EXERCICIO " +
                "  AND TIPOCADASTRO = :TIPOCADASTRO " +
                "  AND CADASTROGERAL = :CADASTROGERAL " +
                "  AND GUIARECOLHIMENTO = :GUIARECOLHIMENTO " +
                "  AND SUBDIVIDA = :SUBDIVIDA " +
                "  AND PARCELA = :PARCELA ";

        var parameters = getParametros(parcelaId, livroRegistro, situacaoLegal);

        if (englobaDebitos) {
            parameters.addValue("SITUACAODEBITO", situacaoDebito);
        }

        jdbcTemplate.update(sql, parameters);
    }

    /**
     * Exercise and book number are read through livroRegistro.getId().getLivro().getId(). The
     * DivIDA field of the installment key feeds the GUIARECOLHIMENTO column. Date.valueOf throws
     * on a null inscription date, so the registration must carry one.
     */
    private MapSqlParameterSource getParametros(DebitoParcelaId parcelaId, LivroRegistro livroRegistro, Integer situacaoLegal) {
        MapSqlParameterSource parameters = new MapSqlParameterSource();
        parameters.addValue("EXERCICIOLIVRO", livroRegistro.getId().getLivro().getId().getExercicio());
        parameters.addValue("LIVRO", livroRegistro.getId().getLivro().getId().getLivro());
        parameters.addValue("NUMEROFOLHA", livroRegistro.getNumeroFolha());
        parameters.addValue("NUMEROINSCRICAO", livroRegistro.getNumeroInscricao());
        parameters.addValue("SITUACAOLEGAL", situacaoLegal);
        parameters.addValue("DATADIVIDAATIVA", Date.valueOf(livroRegistro.getDataInscricao()), Types.DATE);
        parameters.addValue("ENTIDADE", parcelaId.getEntidade());
        parameters.addValue("EXERCICIO", parcelaId.getExercicio());
        parameters.addValue("TIPOCADASTRO", parcelaId.getTipoCadastro());
        parameters.addValue("CADASTROGERAL", parcelaId.getCadastroGeral());
        parameters.addValue("GUIARECOLHIMENTO", parcelaId.getDivida());
        parameters.addValue("SUBDIVIDA", parcelaId.getSubDivida());
        parameters.addValue("PARCELA", parcelaId.getParcela());
        return parameters;
    }

    /**
     * The inner query takes, per book, the highest sequence, inscription number and folha, each
     * defaulting to 0. The outer join goes back to the rows on that last folha to get their
     * highest SEQUENCIAFOLHA. Example: rows on folhas 1, 1 and 2 with sequences on the folha of 1,
     * 2 and 1 give lastNumeroFolha 2 and lastSequenciaFolha 1. If no row has a folha number, the
     * join looks for folha 0, usually finds nothing, and the defaults apply.
     */
    public LivroExistenteSequenciadoresDTO getLastLivroExistenteSequenciadores(LivroId livroId) {
        String sql = "select seq.lastSequencia, " +
                "       seq.lastNumeroInscricao, " +
                "       seq.lastNumeroFolha, " +
                "       max(SEQUENCIAFOLHA) lastSequenciaFolha" +
                " from (SELECT tlr.entidade, " +
                "             tlr.EXERCICIO, " +
                "             tlr.livro, " +
                "             coalesce(max(tlr.sequencia), 0)       lastSequencia, " +
                "             coalesce(max(tlr.numeroInscricao), 0) lastNumeroInscricao, " +
                "             coalesce(max(tlr.numeroFolha), 0)     lastNumeroFolha " +
                "      FROM TribLivroRegistro tlr " +
                "      WHERE tlr.entidade = :entidade " +
                "        AND tlr.exercicio = :exercicio " +
                "        AND tlr.livro = :livro " +
                "      group by tlr.entidade, tlr.EXERCICIO, tlr.livro) seq inner join TRIBLIVROREGISTRO tlr2 " +
                "        on seq.ENTIDADE = tlr2.entidade and seq.EXERCICIO = tlr2.EXERCICIO and seq.LIVRO = tlr2.livro " +
                "            and tlr2.NUMEROFOLHA = seq.lastNumeroFolha" +
                " group by seq.entidade, seq.EXERCICIO, seq.livro, seq.lastSequencia, seq.lastNumeroInscricao, " +
                "         seq.lastNumeroFolha";

        var parameters = new MapSqlParameterSource();
        parameters.addValue("entidade", livroId.getEntidade());
        parameters.addValue("exercicio", livroId.getExercicio());
        parameters.addValue("livro", livroId.getLivro());

        // Grouping by the single book key yields at most one row, so taking the first element
        // loses nothing.
        var sequenciadoresDTO = jdbcTemplate.query(sql, parameters, new RalronexBeanPropertyRowMapper<>(LivroExistenteSequenciadoresDTO.class));

        // Livro sem registros: sequenciadores iniciais
        return sequenciadoresDTO.isEmpty() ? LivroExistenteSequenciadoresDTO.of(0L,1L,0L) : sequenciadoresDTO.get(0);
    }

    /**
     * An aggregate without GROUP BY always yields one row, so an empty book returns zeros instead
     * of failing. numerofolhas is the highest folha number, not a count of distinct folhas, and
     * count(*) is never null, so its coalesce has no effect.
     */
    public TotalizadorLivroDTO getTotalizadores(LivroId livroId) {
        var sql = "select coalesce(sum(VALORORIGINAL),0) as valororiginal, " +
                "            coalesce(sum(VALORJUROS),0)    as valorjuros, " +
                "            coalesce(sum(VALORMULTA),0)    as valormulta, " +
                "            coalesce(sum(VALORCORRECAO),0)  as valorcorrecao, " +
                "            coalesce(count(*),0)           as totalregistros, " +
                "           coalesce(max(NUMEROFOLHA),0)   as numerofolhas" +
                " from triblivroregistro tlr " +
                " WHERE tlr.entidade = :entidade " +
                " AND tlr.exercicio = :exercicio " +
                " AND tlr.livro = :livro";

        var parameters = new MapSqlParameterSource();
        parameters.addValue("entidade", livroId.getEntidade());
        parameters.addValue("exercicio", livroId.getExercicio());
        parameters.addValue("livro", livroId.getLivro());

        return jdbcTemplate.queryForObject(sql, parameters, new RalronexBeanPropertyRowMapper<>(TotalizadorLivroDTO.class));
    }

}
