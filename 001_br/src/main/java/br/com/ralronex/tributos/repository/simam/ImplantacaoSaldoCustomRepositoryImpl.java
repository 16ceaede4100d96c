/*
 * Reads balance-implantation data with plain SQL run through a NamedParameterJdbcTemplate. Every
 * query looks only at the items of one control record: the highest id in tcecontroleimplantacao
 * for the given entidade, exercicio and situacao, so only the newest run counts. Each public
 * method fills a MapSqlParameterSource under the shared name constants, takes its SQL text from a
 * private builder, and maps rows either with bean-property mapping or by hand. The paged debit
 * lookup runs the same SQL twice, once wrapped in a count and once with pagination applied.
 */
package br.com.ralronex.tributos.repository.simam;

import br.com.ralronex.core.domain.support.RalronexBeanPropertyRowMapper;
import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.tributos.dto.ImplantacaoSaldoReceitaDTO;
import br.com.ralronex.tributos.dto.simam.ImplantacaoSaldoContabilidadeDTO;
import br.com.ralronex.tributos.dto.simam.ImplantacaoSaldoContabilidadeGroupedDTO;
import br.com.ralronex.tributos.dto.simam.ImplantacaoSaldoDebitoParcelaDTO;
import br.com.ralronex.tributos.dto.simam.ImplantacaoSaldoInformationDTO;
import br.com.ralronex.tributos.dto.simam.ImplantacaoSaldoTributosDTO;
import br.com.ralronex.tributos.util.SqlUtils;

import java.util.List;

import lombok.AllArgsConstructor;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
@AllArgsConstructor
public class ImplantacaoSaldoCustomRepositoryImpl implements ImplantacaoSaldoCustomRepository {
    
    /**
     * These names must match the :placeholders written in the SQL builders below. Renaming one
     * without changing the SQL leaves that placeholder unbound and the query fails.
     */
    private final static String ENTIDADE = "entidade";
    private final static String EXERCICIO = "exercicio";
    private final static String SITUACAO = "situacao";
    private final static String SITUACAO_LEGAL = "situacaoLegal";
    private final static String IDTIPOCREDITO = "idTipoCredito";
    private final static String RECEITA = "receita";

    /**
     * Single template supplied through the Lombok-generated constructor and shared by every query
     * in this class.
     */
    private final NamedParameterJdbcTemplate namedParameterJdbcTemplate;

    /**
     * Returns one row per item of the latest matching control, ordered by situacaoLegal and then
     * dataLancamento. If no control matches, MAX(id) yields NULL, the join matches nothing and the
     * list is empty.
     */
    @Override
    public List<ImplantacaoSaldoContabilidadeDTO> findDadosContabilidade(final Long entidade, final Long exercicio, final String situacao) {
        final MapSqlParameterSource parameters = new MapSqlParameterSource();
        parameters.addValue(ENTIDADE, entidade);
        parameters.addValue(EXERCICIO, exercicio);
        parameters.addValue(SITUACAO, situacao);
        
        String sql = getSqlDadosContabilidade();

        return this.namedParameterJdbcTemplate.query(sql, parameters, new RalronexBeanPropertyRowMapper<>(ImplantacaoSaldoContabilidadeDTO.class));
    }

    /**
     * Sums valor per pair of situacaoLegal and receipt classification. The classification is
     * aliased IDTIPOCREDITO so the row mapper fills that property. For example, three items with
     * situacaoLegal 0 and classification 1 worth 10, 20 and 5 come back as one row with valor 35.
     */
    @Override
    public List<ImplantacaoSaldoContabilidadeGroupedDTO> findDadosContabilidadeGrouped(final Long entidade, final Long exercicio, final String situacao) {
        final MapSqlParameterSource parameters = new MapSqlParameterSource();
        parameters.addValue(ENTIDADE, entidade);
        parameters.addValue(EXERCICIO, exercicio);
        parameters.addValue(SITUACAO, situacao);
        
        String sql = getSqlDadosContabilidadeGrouped();

        return this.namedParameterJdbcTemplate.query(sql, parameters, new RalronexBeanPropertyRowMapper<>(ImplantacaoSaldoContabilidadeGroupedDTO.class));
    }

    /**
     * Unlike the list queries, this one has a required result. Its extractor reads only the first
     * row and throws EloValidationException when there is none, which happens when no control
     * matches, because the id subquery is then NULL.
     */
    @Override
    public ImplantacaoSaldoInformationDTO getInformationFromLastImplantacaoSaldo(final Long entidade, final Long exercicio, final String situacao) {

        final MapSqlParameterSource parameters = new MapSqlParameterSource();
        parameters.addValue(ENTIDADE, entidade);
        parameters.addValue(EXERCICIO, exercicio);
        parameters.addValue(SITUACAO, situacao);

        String sql = getSqlInformationFromLastImplantacaoSaldo();

        return this.namedParameterJdbcTemplate.query(sql, parameters, (rs) -> {
            if (rs.next()) {
                final ImplantacaoSaldoInformationDTO dto = new ImplantacaoSaldoInformationDTO();
                // usuario receives the person name from the left join, while cpfUsuario receives
                // the raw usuariocriacao value stored on the control.
                dto.setUsuario(rs.getString("usuario"));
                dto.setDataCriacao(rs.getDate("datacriacao").toLocalDate());
                dto.setDataReferencia(rs.getDate("datareferencia").toLocalDate());
                dto.setCpfUsuario(rs.getString("usuariocriacao"));
                return dto;
            }
            throw new EloValidationException("Nenhum registro encontrado para o exercício selecionado.");
        });
    }

    /**
     * Returns one page of debit parcels for a single receita inside one legal situation and
     * classification. The count and the page query share the same parameter set and base SQL, so
     * the total agrees with the rows being paged. For example, with 45 matching rows, a page size
     * of 20 and page index 2, the page holds 5 rows, reports a total of 45 and has 3 pages.
     */
    @Override
    public Page<ImplantacaoSaldoDebitoParcelaDTO> findDebitoParcelaTributos(final ImplantacaoSaldoReceitaDTO dto, final String situacao, final Pageable pageable) {

        final MapSqlParameterSource parameters = new MapSqlParameterSource();
        parameters.addValue(ENTIDADE, dto.getEntidade());
        parameters.addValue(EXERCICIO, dto.getExercicio());
        parameters.addValue(SITUACAO, situacao);
        parameters.addValue(SITUACAO_LEGAL, dto.getSituacaoLegal());
        parameters.addValue(IDTIPOCREDITO, dto.getIdTipoCredito());
        parameters.addValue(RECEITA, dto.getReceita());

        String sql = getSqlDebitoParcelaTributos();
        
        // Primeiro, contar o total de registros
        final String sqlContagem = String.format("select count(*) as total from (%s) count_query", sql);
        // The unpaginated SQL is wrapped as a derived table so that COUNT(*) sees every matching
        // row. It always returns exactly one row, which queryForObject requires.
        final Long numeroTotal = this.namedParameterJdbcTemplate.queryForObject(
                sqlContagem, 
                parameters, 
                (rs, rowNum) -> rs.getLong("total")
        );
        
        // Aplicar a paginação
        final String sqlComPaginacao = SqlUtils.withPagination(sql, pageable, this.namedParameterJdbcTemplate.getJdbcTemplate().getDataSource());

        // Runs the paginated text, which SqlUtils.withPagination built from the pageable and the
        // template's DataSource.
        final List<ImplantacaoSaldoDebitoParcelaDTO> pagedRecords = this.namedParameterJdbcTemplate.query(
                sqlComPaginacao, 
                parameters, 
                new RalronexBeanPropertyRowMapper<>(ImplantacaoSaldoDebitoParcelaDTO.class)
        );
        
        // PageImpl takes its page metadata from the separate count, not from the size of
        // pagedRecords.
        return new PageImpl<>(pagedRecords, pageable, numeroTotal);
    }

    /**
     * Totals valor per receita for one legal situation and classification. The SQL binds only five
     * parameters, so the receita on the dto plays no part here.
     */
    @Override
    public List<ImplantacaoSaldoTributosDTO> findTributosDetalhados(final ImplantacaoSaldoReceitaDTO dto, final String situacao) {
        final MapSqlParameterSource parameters = new MapSqlParameterSource();
        parameters.addValue(ENTIDADE, dto.getEntidade());
        parameters.addValue(EXERCICIO, dto.getExercicio());
        parameters.addValue(SITUACAO, situacao);
        parameters.addValue(SITUACAO_LEGAL, dto.getSituacaoLegal());
        parameters.addValue(IDTIPOCREDITO, dto.getIdTipoCredito());

        String sql = getSqlTributosDetalhados();
        
        return this.namedParameterJdbcTemplate.query(sql, parameters, new RalronexBeanPropertyRowMapper<>(ImplantacaoSaldoTributosDTO.class)); 
    }

    /**
     * situacaoLegal 0 is described as not inscribed in active debt, and any other value as
     * inscribed. tributavel is returned as the text 'true' or 'false' for the row mapper to
     * convert. The tribreceita join is limited to :exercicio, so each receita is read with that
     * year's definition.
     */
    private String getSqlDadosContabilidade() {
        return "select tcii.idDebitoParcelaReceita, " + 
                "       tcii.situacaoLegal, " + 
                "       case when(tcii.situacaoLegal = 0) then 'Não Inscrito em Dívida Ativa' " +
                "            else 'Inscrito em Dívida Ativa' " +
                "       end as situacaoLegalDescricao, " +
                "       tcii.situacaoDebito, " +
                "       tcii.valor, " +
                "       tcii.dataLancamento, " +
                "       tcii.dataSituacao, " +
                "       tcii.dataDividaAtiva, " +
                "       trt.classificacaoreceitatipo as ClassificacaoReceita, " +
                "       tcrt.descricao as ClassificacaoReceitaDescricao, " +
                "       case when tcrt.tributavel = 'S' then 'true' else 'false' end as tributavel, " +
                "       tr.receita " +
                "from tceControleImplantacaoItem tcii " + 
                "     join tribDebitoParcelaReceita     tdpr on tdpr.iddebitoparcelareceita = tcii.iddebitoparcelareceita " +
                "     join tribreceita                  tr   on tr.receita = tdpr.receita and tr.exercicio = :exercicio " +
                "     join tribreceitatipo              trt  on trt.tiporeceita = tr.tiporeceita " +
                "     join tribclassificacaoreceitatipo tcrt on tcrt.classificacaoreceitatipo = trt.classificacaoreceitatipo " +
                "     join  (select max(id) as id " +
                "            from tcecontroleimplantacao tcci2 " +
                "            where tcci2.entidade = :entidade " +
                "            and tcci2.exercicio = :exercicio " +
                "            and tcci2.situacao = :situacao " +
                "     ) filtro on filtro.id = tcii.idcontrole " +
                "order by tcii.situacaoLegal, tcii.dataLancamento";
    }

    /**
     * Same joins and control filter as the detail query above, but aggregated, with matching GROUP
     * BY and ORDER BY columns. This gives a stable order of situacaoLegal first, then
     * classification.
     */
    private String getSqlDadosContabilidadeGrouped() {
        return "SELECT TCII.SITUACAOLEGAL, "
                + "       TRT.CLASSIFICACAORECEITATIPO AS IDTIPOCREDITO, "
                + "       SUM(TCII.VALOR) AS VALOR "
                + "FROM TCECONTROLEIMPLANTACAOITEM TCII "
                + "JOIN TRIBDEBITOPARCELARECEITA TDPR ON TDPR.IDDEBITOPARCELARECEITA = TCII.IDDEBITOPARCELARECEITA "
                + "JOIN TRIBRECEITA TR ON TR.RECEITA = TDPR.RECEITA AND TR.EXERCICIO = :exercicio "
                + "JOIN TRIBRECEITATIPO TRT ON TRT.TIPORECEITA = TR.TIPORECEITA "
                + "JOIN TRIBCLASSIFICACAORECEITATIPO TCRT ON TCRT.CLASSIFICACAORECEITATIPO = TRT.CLASSIFICACAORECEITATIPO "
                + "JOIN "
                + "  (SELECT MAX(ID) AS ID "
                + "   FROM TCECONTROLEIMPLANTACAO TCCI2 "
                + "   WHERE TCCI2.ENTIDADE = :entidade "
                + "     AND TCCI2.EXERCICIO = :exercicio "
                + "     AND TCCI2.SITUACAO = :situacao "
                + ") FILTRO ON FILTRO.ID = TCII.IDCONTROLE "
                + "GROUP BY TCII.SITUACAOLEGAL, "
                + "         TRT.CLASSIFICACAORECEITATIPO "
                + "ORDER BY TCII.SITUACAOLEGAL, "
                + "         TRT.CLASSIFICACAORECEITATIPO";
    }

    /**
     * The WHERE clause keeps one situacaoLegal and one classification, then groups by receita and
     * descricao. A receita appears once with its summed item values, in receita order.
     */
    private String getSqlTributosDetalhados() {
        return " SELECT TR.receita, TR.descricao, SUM(TCII.VALOR) AS VALOR " +
               " FROM TCECONTROLEIMPLANTACAOITEM TCII " +
               " JOIN TRIBDEBITOPARCELARECEITA TDPR ON TDPR.IDDEBITOPARCELARECEITA = TCII.IDDEBITOPARCELARECEITA " +
               " JOIN TRIBRECEITA TR ON TR.RECEITA = TDPR.RECEITA " +
               " AND TR.EXERCICIO = :exercicio " +
               " JOIN TRIBRECEITATIPO TRT ON TRT.TIPORECEITA = TR.TIPORECEITA " +
               " JOIN TRIBCLASSIFICACAORECEITATIPO TCRT ON TCRT.CLASSIFICACAORECEITATIPO = TRT.CLASSIFICACAORECEITATIPO " +
               " JOIN " +
               "   (SELECT MAX(ID) AS ID " +
               "    FROM TCECONTROLEIMPLANTACAO TCCI2 " +
               "  WHERE TCCI2.ENTIDADE = :entidade " +
               " AND TCCI2.EXERCICIO = :exercicio " +
               " and TCCI2.SITUACAO = :situacao " +
               "      ) FILTRO ON FILTRO.ID = TCII.IDCONTROLE " +
               "where  TCII.SITUACAOLEGAL = :situacaoLegal " +
               "AND TRT.CLASSIFICACAORECEITATIPO = :idTipoCredito " +
               "     GROUP BY TR.receita, TR.descricao " +
               " ORDER BY TR.receita";
    }

    /**
     * The columns are aliased to DTO properties: the guide becomes DIVIDA, the receita becomes
     * TRIBUTO, the parcel value becomes valorOriginal and the item value becomes valorCorrecao.
     * The tribdebito join over six columns adds IDDEBITO. Unlike the other subqueries, the max-id
     * subquery here also joins items and receitas of :exercicio. It therefore picks the newest
     * control that has at least one such item. There is no ORDER BY, so row order across pages is
     * left to the database.
     */
    private String getSqlDebitoParcelaTributos() {
        return "SELECT TDPR.TIPOCADASTRO, "
                + "        TDPR.CADASTROGERAL, "
                + "        TDPR.EXERCICIO, "
                + "        TDPR.GUIARECOLHIMENTO AS DIVIDA, "
                + "        TDPR.SUBDIVIDA, "
                + "        TDPR.PARCELA, "
                + "        TDPR.RECEITA AS TRIBUTO, "
                + "        TDPR.VALOR AS valorOriginal, "
                + "        TCII.VALOR AS valorCorrecao, "
                + "       DEBITO.IDDEBITO "
                + " FROM TCECONTROLEIMPLANTACAOITEM TCII "
                + " JOIN TRIBDEBITOPARCELARECEITA TDPR ON TDPR.IDDEBITOPARCELARECEITA = TCII.IDDEBITOPARCELARECEITA "
                + " JOIN TRIBDEBITO DEBITO ON DEBITO.ENTIDADE = TDPR.ENTIDADE "
                + " AND DEBITO.EXERCICIO = TDPR.EXERCICIO "
                + " AND DEBITO.TIPOCADASTRO = TDPR.TIPOCADASTRO "
                + " AND DEBITO.CADASTROGERAL = TDPR.CADASTROGERAL "
                + " AND DEBITO.GUIARECOLHIMENTO = TDPR.GUIARECOLHIMENTO "
                + " AND DEBITO.SUBDIVIDA = TDPR.SUBDIVIDA "
                + " JOIN TRIBRECEITA TR ON TR.RECEITA = TDPR.RECEITA "
                + " AND TR.EXERCICIO = :exercicio "
                + " JOIN TRIBRECEITATIPO TRT ON TRT.TIPORECEITA = TR.TIPORECEITA "
                + " JOIN TRIBCLASSIFICACAORECEITATIPO TCRT ON TCRT.CLASSIFICACAORECEITATIPO = TRT.CLASSIFICACAORECEITATIPO "
                + " JOIN "
                + "   (SELECT MAX(TCCI2.ID) AS ID "
                + "    FROM TCECONTROLEIMPLANTACAO TCCI2 "
                + "    JOIN TCECONTROLEIMPLANTACAOITEM ITEM ON ITEM.IDCONTROLE = TCCI2.ID "
                + "    JOIN TRIBDEBITOPARCELARECEITA TDPR ON TDPR.IDDEBITOPARCELARECEITA = ITEM.IDDEBITOPARCELARECEITA "
                + "    JOIN TRIBRECEITA TR ON TR.RECEITA = TDPR.RECEITA "
                + "    AND TR.EXERCICIO = :exercicio "
                + "    JOIN TRIBRECEITATIPO TRT ON TRT.TIPORECEITA = TR.TIPORECEITA "
                + "    WHERE TCCI2.ENTIDADE = :entidade "
                + "      AND TCCI2.EXERCICIO = :exercicio "
                + "      AND TCCI2.SITUACAO = :situacao) "
                + " FILTRO ON FILTRO.ID = TCII.IDCONTROLE "
                + " WHERE TCII.SITUACAOLEGAL = :situacaoLegal "
                + " AND TRT.CLASSIFICACAORECEITATIPO = :idTipoCredito "
                + "AND TR.RECEITA = :receita";
    }

    /**
     * Reads creation date, reference date and creator document from the newest matching control.
     * The person is picked by MAX(pessoa) among rows sharing that CNPJ/CPF, so duplicates cannot
     * multiply the result. Because it is a LEFT JOIN, a creator with no person record still
     * returns the row, with usuario null.
     */
    private String getSqlInformationFromLastImplantacaoSaldo() {
        return "SELECT TCCI.DATACRIACAO, " 
                + " TCCI.DATAREFERENCIA, "
                + "TCCI.USUARIOCRIACAO, "
                + "       P.NOME AS usuario "
                + "FROM TCECONTROLEIMPLANTACAO TCCI "
                + "LEFT JOIN PESSOA P ON P.PESSOA = "
                + "  (SELECT MAX(P2.PESSOA) "
                + "   FROM PESSOA P2 "
                + "   WHERE P2.CNPJ_CPF = TCCI.USUARIOCRIACAO) "
                + "WHERE TCCI.ID = " 
                + "    (SELECT MAX(ID) AS ID "
                + "     FROM TCECONTROLEIMPLANTACAO TCCI2 "
                + "     WHERE TCCI2.ENTIDADE = :entidade "
                + "       AND TCCI2.EXERCICIO = :exercicio "
                + "       AND TCCI2.SITUACAO = :situacao)";
    }

}
