/*
 * Pages through the distinct IDDEBITO values of constituted debits for one entity. Those values
 * must also have a nonzero parcel revenue and match the conditions built from the JSON filter job
 * parameter. The constructor configures the JDBC paging reader and asks queryProvider for a query
 * provider that is built for the given DataSource. The row mapper keeps only the id, so each item
 * is a single Long for the processor.
 */
package br.com.ralronex.tributos.batch.consultadebito;

import br.com.ralronex.tributos.dto.FiltroConsultaDebitoDTO;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;

import javax.sql.DataSource;

import org.springframework.batch.core.configuration.annotation.StepScope;
import org.springframework.batch.item.database.JdbcPagingItemReader;
import org.springframework.batch.item.database.support.SqlPagingQueryProviderFactoryBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
@StepScope
public class ConsultaDebitoBatchReader extends JdbcPagingItemReader<Long> {

    public ConsultaDebitoBatchReader(@Value("#{jobParameters}") Map<String, Object> jobParameters,
                                     DataSource dataSource, ObjectMapper objectMapper) throws Exception {

        // Fetch size is a hint to the JDBC driver for rows per round trip.
        this.setFetchSize(10);
        this.setName("debitoConsultaId");
        this.setDataSource(dataSource);
        // Each row becomes just its idDebito value.
        this.setRowMapper((rs, rowNum) -> rs.getLong("idDebito"));
        // getObject builds the paging query provider for the DataSource's database; requireNonNull
        // fails construction if none is produced.
        this.setQueryProvider(Objects.requireNonNull(queryProvider(jobParameters, objectMapper, dataSource).getObject()));
    }

    /**
     * Builds the paging query provider from the job parameters; the constructor then calls
     * getObject on the result.
     */
    private SqlPagingQueryProviderFactoryBean queryProvider(Map<String, Object> jobParameters,
                                                            ObjectMapper objectMapper,
                                                            DataSource dataSource) throws IOException {

        final SqlPagingQueryProviderFactoryBean provider = new SqlPagingQueryProviderFactoryBean();
        // The "filtro" parameter is a JSON string; a malformed value throws IOException and the
        // reader is not created.
        final FiltroConsultaDebitoDTO filtro = objectMapper.readValue((String) jobParameters.get("filtro"), FiltroConsultaDebitoDTO.class);

        // The entity is cast to Long and is inserted into the WHERE clause by String.format.
        final var entidade = (Long) jobParameters.get("entidade");

        provider.setDataSource(dataSource);
        //SELECT
        provider.setSelectClause("SELECT DISTINCT " +
                "IDDEBITO ");
        //FROM
        provider.setFromClause("FROM " +
                "TRIBDEBITO TD " +
                "LEFT OUTER JOIN TRIBDEBITOPARCELA TDP ON TD.ENTIDADE = TDP.ENTIDADE " +
                "AND TD.EXERCICIO = TDP.EXERCICIO " +
                "AND TD.TIPOCADASTRO = TDP.TIPOCADASTRO " +
                "AND TD.CADASTROGERAL = TDP.CADASTROGERAL " +
                "AND TD.GUIARECOLHIMENTO =TDP.GUIARECOLHIMENTO " +
                "AND TD.SUBDIVIDA = TDP.SUBDIVIDA " +
                "LEFT OUTER JOIN TRIBDEBITOPARCELARECEITA TDPR ON TDPR.ENTIDADE = TDP.ENTIDADE " +
                "AND TDPR.EXERCICIO = TDP.EXERCICIO " +
                "AND TDPR.TIPOCADASTRO = TDP.TIPOCADASTRO " +
                "AND TDPR.CADASTROGERAL = TDP.CADASTROGERAL " +
                "AND TDPR.GUIARECOLHIMENTO =TDP.GUIARECOLHIMENTO " +
                "AND TDPR.SUBDIVIDA = TDP.SUBDIVIDA " +
                "AND TDPR.PARCELA = TDP.PARCELA " +
                "LEFT OUTER JOIN TRIBRECEITA RECEITA ON " +
                "    TDPR.ENTIDADE = RECEITA.ENTIDADE AND " +
                "    TDPR.EXERCICIO = RECEITA.EXERCICIO AND " +
                "    TDPR.RECEITA = RECEITA.RECEITA " +
                "LEFT OUTER JOIN TRIBRECEITATIPO RECEITATIPO ON " +
                "    RECEITA.TIPORECEITA = RECEITATIPO.TIPORECEITA " +
                "LEFT OUTER JOIN TRIBSITUACAOPARCELA TSP ON TDP.SITUACAODEBITO = TSP.SITUACAOPARCELA " +
                "LEFT OUTER JOIN TRIBTIPOSITUACAOPARCELA TTSP ON TTSP.TIPOSITUACAOPARCELA = TSP.TIPOSITUACAOPARCELA " +
                "LEFT OUTER JOIN TRIBCADASTROGERAL TCG ON TD.TIPOCADASTRO = TCG.TIPOCADASTRO AND TD.CADASTROGERAL = TCG.CADASTROGERAL " +
                "LEFT OUTER JOIN PESSOA P on TCG.PESSOA = P.PESSOA ");
        //WHERE
        provider.setWhereClause(String.format("WHERE " +
                "TD.CONSTITUIDO = 'S' AND " +
                "TD.ENTIDADE = %d AND " +
                "TDPR.VALOR <> 0 %s", entidade, filtro.generateWhere()));
        //ORDER BY
        provider.setSortKey("IDDEBITO");
        return provider;
    }
}
