/*
 * Streams, through a JDBC cursor, the distinct contributor and registration rows of one book. The
 * book is identified by the entidade, exercicio and livro job parameters. The query starts from
 * the book's registry rows and left-joins its parcel revenues, the general registration, debit
 * parcel revenues and debits. Each row carries the registration key used later to look up
 * revenues. Rows come sorted by registration type and then registration number.
 */
package br.com.ralronex.tributos.batch.comunicadolivroda;

import br.com.ralronex.core.domain.support.RalronexBeanPropertyRowMapper;
import br.com.ralronex.tributos.dto.ComunicadoDebitoConsultaDTO;

import java.util.Map;

import javax.sql.DataSource;

import org.springframework.batch.core.configuration.annotation.StepScope;
import org.springframework.batch.item.database.JdbcCursorItemReader;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
@StepScope
public class ComunicadoLivroDABatchReader extends JdbcCursorItemReader<ComunicadoDebitoConsultaDTO> {

    public ComunicadoLivroDABatchReader(@Value("#{jobParameters}") Map<String, Object> jobParameters,
                                        DataSource dataSource) {

        // The three parameters are cast to Long and later inserted into the SQL as text.
        final var livro = (Long) jobParameters.get("livro");
        final var exercicio = (Long) jobParameters.get("exercicio");
        final var entidade = (Long) jobParameters.get("entidade");

        // Asks the JDBC driver to bring 1000 rows per round trip while the single cursor is read.
        this.setFetchSize(1000);
        // The reader name prefixes the keys it stores in the step's execution context.
        this.setName("comunicadoDebitoId");
        this.setDataSource(dataSource);
        // Switches off Spring Batch's check that the row mapper left the cursor on the same row.
        this.setVerifyCursorPosition(Boolean.FALSE);
        // The row mapper fills ComunicadoDebitoConsultaDTO from columns by name, so aliases such
        // as idCadastro, codigoPessoa and nomePessoa must match its properties.
        this.setRowMapper(new RalronexBeanPropertyRowMapper(ComunicadoDebitoConsultaDTO.class));
        // The values are formatted directly into the text: entidade 1, exercicio 7 and livro 5
        // give "where tlr.entidade = 1 and tlr.exercicio = 7 and tlr.livro = 5". Grouping by
        // td.iddebito first makes one group per debit; because iddebito is not selected,
        // "distinct" then merges those groups back into one row per contributor and registration.
        this.setSql(String.format("select distinct " +
        		"                    tlr.entidade, " +
        		"                         tlr.exercicio, " +
        		"                         tlr.livro as id, " +
        		"                         tcg.idkey as idCadastro, " +
        		"                         tlr.pessoacontribuinte as codigoPessoa, " +
        		"                         tlr.nomecontribuinte as nomePessoa, " +
        		"                         tlr.tipocadastro as tipocadastro, " +
        		"                         tlr.cadastrogeral as cadastrogeral " +
        		"                        from triblivroregistro tlr " +
        		"                        left join triblivroparcelareceita tlpr on " +
        		"                         tlr.entidade = tlpr.entidade and  " +
        		"                          tlr.exercicio = tlpr.exercicio and  " +
        		"                          tlr.livro = tlpr.livro and  " +
        		"                          tlr.sequencia = tlpr.sequencia  " +
        		"                        left join tribcadastrogeral tcg on " +
        		"                         tlr.tipocadastro = tcg.tipocadastro and  " +
        		"                          tlr.cadastrogeral = tcg.cadastrogeral and  " +
        		"                          tlr.pessoacontribuinte = tcg.pessoa " +
        		"                        left join tribdebitoparcelareceita tdpr on " +
        		"                      tlpr.iddebitoparcelareceita = tdpr.iddebitoparcelareceita " +
        		"                     left join tribdebito td on " +
        		"                      tdpr.entidade = td.entidade and  " +
        		"                       tdpr.exercicio = td.exercicio and " +
        		"                       tdpr.tipocadastro = td.tipocadastro and " +
        		"                       tdpr.cadastrogeral = td.cadastrogeral and " +
        		"                       tdpr.guiarecolhimento = td.guiarecolhimento and " +
        		"                       tdpr.subdivida = td.subdivida " +
        		"                    where tlr.entidade = %s " +
        		"                       and tlr.exercicio = %s  " +
        		"                        and tlr.livro = %s " +
        		"                   group by tlr.entidade, " +
        		"                         tlr.exercicio, " +
        		"                         tlr.livro, " +
        		"                         tlr.pessoacontribuinte, " +
        		"                         tlr.nomecontribuinte, " +
        		"                         tlr.tipocadastro, " +
        		"                         tlr.cadastrogeral,  " +
        		"                     tcg.idkey,  " +
        		"                      td.iddebito " +
        		"                   order by tlr.tipocadastro, " +
        		"                         tlr.cadastrogeral;", entidade, exercicio, livro));
    }
}
