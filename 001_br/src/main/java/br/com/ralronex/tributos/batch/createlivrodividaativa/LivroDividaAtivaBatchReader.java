/*
 * Configures a JDBC cursor reader of débito ids from three job parameters. "entidade" is bound to
 * the query's single placeholder. The JSON "filtro" is parsed into a FiltroGeraLivroDTO, whose SQL
 * fragment, chosen by whether "inscricaoPorParcela" is "P", is spliced into the query template
 * before the reader opens its cursor. Each row is mapped to the Long in its first column.
 */
package br.com.ralronex.tributos.batch.createlivrodividaativa;

import br.com.ralronex.tributos.dto.dividaativa.FiltroGeraLivroDTO;
import br.com.ralronex.tributos.exception.JobParameterSerializationException;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.batch.core.configuration.annotation.StepScope;
import org.springframework.batch.item.database.JdbcCursorItemReader;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.ArgumentPreparedStatementSetter;
import org.springframework.stereotype.Component;

/**
 * Lê os ids dos débitos que o livro de dívida ativa vai inscrever: os débitos constituídos da
 * entidade, ainda sem livro, com parcela em aberto de valor positivo, que atendem ao filtro da
 * geração (o mesmo filtro e as mesmas junções com que GeraLivroRepository carrega as parcelas de
 * cada débito no processamento). Cada débito é lido uma vez, em ordem de id.
 */
@Component
@StepScope
public class LivroDividaAtivaBatchReader extends JdbcCursorItemReader<Long> {

    /**
     * A débito is joined to every parcela and every receita of each parcela, so one débito yields
     * many rows, e.g. 2 parcelas with 3 receitas each give 6; DISTINCT collapses them to one id.
     * The %s is filled by String.format with the filter fragment, placed after the last fixed
     * condition, so the fragment must be empty or begin with a connective such as AND, and it must
     * add no "?" since only entidade is bound.
     */
    private static final String SQL_DEBITOS = "SELECT DISTINCT TD.IDDEBITO "
            + "FROM TRIBDEBITO TD "
            + "JOIN TRIBDEBITOPARCELA TDP "
            + " ON TD.ENTIDADE = TDP.ENTIDADE "
            + "AND TD.EXERCICIO = TDP.EXERCICIO "
            + "AND TD.TIPOCADASTRO = TDP.TIPOCADASTRO "
            + "AND TD.CADASTROGERAL = TDP.CADASTROGERAL "
            + "AND TD.GUIARECOLHIMENTO = TDP.GUIARECOLHIMENTO "
            + "AND TD.SUBDIVIDA = TDP.SUBDIVIDA "
            + "JOIN TRIBDEBITOPARCELARECEITA TDPR "
            + " ON TDP.ENTIDADE = TDPR.ENTIDADE "
            + "AND TDP.EXERCICIO = TDPR.EXERCICIO "
            + "AND TDP.TIPOCADASTRO = TDPR.TIPOCADASTRO "
            + "AND TDP.CADASTROGERAL = TDPR.CADASTROGERAL "
            + "AND TDP.GUIARECOLHIMENTO = TDPR.GUIARECOLHIMENTO "
            + "AND TDP.SUBDIVIDA = TDPR.SUBDIVIDA "
            + "AND TDP.PARCELA = TDPR.PARCELA "
            + "JOIN TRIBCADASTROGERAL TCG "
            + " ON TCG.TIPOCADASTRO = TD.TIPOCADASTRO "
            + "AND TCG.CADASTROGERAL = TD.CADASTROGERAL "
            + "JOIN PESSOA PES "
            + " ON TCG.PESSOA = PES.PESSOA "
            + "JOIN TRIBSITUACAOPARCELA TSP "
            + " ON TSP.SITUACAOPARCELA = TDP.SITUACAODEBITO "
            + "JOIN TRIBTIPOSITUACAOPARCELA TTSP "
            + " ON TSP.TIPOSITUACAOPARCELA = TTSP.TIPOSITUACAOPARCELA "
            + "JOIN TRIBGUIARECOLHIMENTO TGR "
            + " ON TD.ENTIDADE = TGR.ENTIDADE "
            + "AND TD.EXERCICIO = TGR.EXERCICIO "
            + "AND TD.GUIARECOLHIMENTO = TGR.GUIARECOLHIMENTO "
            + "WHERE TD.ENTIDADE = ? "
            + "  AND TD.CONSTITUIDO = 'S' "
            + "  AND TDP.LIVRO IS NULL "
            + "  AND COALESCE(TCG.EXCLUSAOLOGICA,'N') = 'N' "
            + "  AND TDPR.VALOR > 0 "
            + "  AND TTSP.TIPO = 'A' "
            + " %s "
            + "ORDER BY TD.IDDEBITO";

    /**
     * Step-scoped, so the jobParameters map is resolved for each step execution and the query is
     * built with that run's values.
     */
    public LivroDividaAtivaBatchReader(@Value("#{jobParameters}") Map<String, Object> jobParameters,
            DataSource dataSource, ObjectMapper objectMapper) {
        // The cast requires "entidade" to be stored as a Long parameter; any other type fails with
        // ClassCastException here.
        Long entidade = (Long) jobParameters.get("entidade");
        // Only "P" selects inscription per parcel, as in LivroDividaAtivaJobListener.
        Boolean inscricaoPorParcela = "P".equals(jobParameters.get("inscricaoPorParcela"));
        // Parsing happens before the reader is configured, so a malformed filter fails step
        // creation with JobParameterSerializationException.
        FiltroGeraLivroDTO filtro = getFiltro((String) jobParameters.get("filtro"), objectMapper);

        setName("livroDividaAtivaDebitos");
        // Rows are fetched from the driver 1000 at a time while the cursor stays open across
        // chunks.
        setFetchSize(1000);
        setDataSource(dataSource);
        // The row mapper only reads column 1 and never moves the cursor, so the check that it left
        // the cursor in place is turned off.
        setVerifyCursorPosition(false);
        // The same filter object yields a different fragment depending on inscricaoPorParcela, so
        // both parameters must agree with the ones the processing step uses.
        setSql(String.format(SQL_DEBITOS, filtro.getFiltro(inscricaoPorParcela)));
        // entidade is the only bound argument and matches the single "?" in the WHERE clause.
        setPreparedStatementSetter(new ArgumentPreparedStatementSetter(new Object[] {entidade}));
        setRowMapper((resultSet, rowNum) -> resultSet.getLong(1));
    }

    /**
     * Deserializes the JSON filter; an IOException is wrapped in
     * JobParameterSerializationException with the cause kept.
     */
    private static FiltroGeraLivroDTO getFiltro(String filtro, ObjectMapper objectMapper) {
        try {
            return objectMapper.readValue(filtro, FiltroGeraLivroDTO.class);
        } catch (IOException e) {
            throw new JobParameterSerializationException("Erro ao deserializar o filtro no parametro do job", e);
        }
    }
}
