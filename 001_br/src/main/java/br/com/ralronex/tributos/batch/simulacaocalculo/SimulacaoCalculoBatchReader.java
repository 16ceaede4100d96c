package br.com.ralronex.tributos.batch.simulacaocalculo;

import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.batch.core.configuration.annotation.StepScope;
import org.springframework.batch.item.database.JdbcCursorItemReader;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Reads the ids (idkey) of the cadastros gerais, not logically deleted, that the cálculo's filter
 * selects. The "filtro" job parameter holds the SQL condition built by Calculo.buildFilterCadastros
 * over the alias "cadastrogeral"; with no cadastro list it starts with " and ", which is removed.
 */
@Component
@StepScope
public class SimulacaoCalculoBatchReader extends JdbcCursorItemReader<Long> {

    public SimulacaoCalculoBatchReader(@Value("#{jobParameters}") Map<String, Object> jobParameters,
                                       DataSource dataSource) {

        String condicao = StringUtils.removeStartIgnoreCase(
                StringUtils.trimToEmpty((String) jobParameters.get("filtro")), "and ");

        this.setFetchSize(1000);
        this.setName("simulacaoCalculoCadastroGeralId");
        this.setDataSource(dataSource);
        this.setVerifyCursorPosition(Boolean.FALSE);
        this.setRowMapper((rs, rowNum) -> rs.getLong("idkey"));
        this.setSql("select cadastrogeral.idkey from tribcadastrogeral cadastrogeral "
                + "where cadastrogeral.exclusaologica = 'N'"
                + (StringUtils.isBlank(condicao) ? "" : String.format(" and (%s)", condicao))
                + " order by cadastrogeral.idkey");
    }
}
