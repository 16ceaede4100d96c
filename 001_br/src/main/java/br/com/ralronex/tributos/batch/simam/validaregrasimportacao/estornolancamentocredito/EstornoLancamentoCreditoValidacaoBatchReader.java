/*
 * Step-scoped JDBC cursor reader that runs the SQL in the resource
 * sql/simam/EstornoLancamentoCreditoValidacao.sql after replacing its :dataInicial, :dataFinal and
 * :entidade placeholders with job parameters. Each row is mapped to an
 * EstornoLancamentoCreditoValidacaoDTO by property name.
 */
package br.com.ralronex.tributos.batch.simam.validaregrasimportacao.estornolancamentocredito;

import br.com.ralronex.core.domain.support.RalronexBeanPropertyRowMapper;
import br.com.ralronex.core.utils.FileUtils;
import br.com.ralronex.tributos.dto.simam.validacaoimportacao.EstornoLancamentoCreditoValidacaoDTO;
import br.com.ralronex.tributos.util.DateUtils;

import java.time.LocalDate;
import java.util.Date;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.batch.core.configuration.annotation.StepScope;
import org.springframework.batch.item.database.JdbcCursorItemReader;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
@StepScope
public class EstornoLancamentoCreditoValidacaoBatchReader extends JdbcCursorItemReader<EstornoLancamentoCreditoValidacaoDTO> {

    public EstornoLancamentoCreditoValidacaoBatchReader(@Value("#{jobParameters}") Map<String, Object> jobParameters,
                                                        DataSource dataSource) {

        // entidade must be a Long and both dates java.util.Date job parameters; a missing entidade
        // makes entidade.toString() throw NullPointerException while the bean is built.
        Long entidade = (Long) jobParameters.get("entidade");
        LocalDate dataInicial   = DateUtils.dateToLocalDate((Date) jobParameters.get("dataInicial"));
        LocalDate dataFinal     = DateUtils.dateToLocalDate((Date) jobParameters.get("dataFinal"));

        // Asks the driver to fetch 10000 rows per round trip from the open cursor.
        this.setFetchSize(10000);
        this.setName("simamEstornoLancamentoCreditoId");
        this.setDataSource(dataSource);
        // Turns off Spring Batch's check that the row mapper left the result set on the row it was
        // given.
        this.setVerifyCursorPosition(Boolean.FALSE);
        this.setRowMapper(new RalronexBeanPropertyRowMapper<>(EstornoLancamentoCreditoValidacaoDTO.class));
        String sqlBase = FileUtils.readResourceAsString("sql/simam/EstornoLancamentoCreditoValidacao.sql");
        // Placeholders are replaced as text, not bound, and every occurrence of each is replaced:
        // each date becomes its ISO yyyy-MM-dd form in single quotes, and entidade its decimal
        // digits, so entidade 42 turns :entidade into 42.
        String sqlComParametros = sqlBase
                .replace(":dataInicial", StringUtils.wrap(dataInicial.toString(), "'"))
                .replace(":dataFinal", StringUtils.wrap(dataFinal.toString(), "'"))
                .replace(":entidade", entidade.toString());
        this.setSql(sqlComParametros);
    }

}
