/*
 * Streams debt-query rows over a JDBC cursor for the manual communiqué step. The SQL is not fixed:
 * tipoComunicado picks, through GerarComunicadoManualService, a resource path. The text of that
 * file becomes the query once the filtroUtilizado parameter is formatted into it.
 */
package br.com.ralronex.tributos.batch.comunicado.manual;

import br.com.ralronex.core.domain.support.RalronexBeanPropertyRowMapper;
import br.com.ralronex.core.utils.FileUtils;
import br.com.ralronex.tributos.dto.ComunicadoDebitoConsultaDTO;
import br.com.ralronex.tributos.enums.comunicado.TipoComunicadoGeracaoManual;
import br.com.ralronex.tributos.service.comunicado.GerarComunicadoManualService;

import java.util.Map;

import javax.sql.DataSource;

import org.springframework.batch.core.configuration.annotation.StepScope;
import org.springframework.batch.item.database.JdbcCursorItemReader;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
@StepScope
public class ComunicadoManualBatchReader extends JdbcCursorItemReader<ComunicadoDebitoConsultaDTO> {

    public ComunicadoManualBatchReader(
            @Value("#{jobParameters}") Map<String, Object> jobParameters,
            DataSource dataSource,
            GerarComunicadoManualService gerarComunicadoManualService) {
        setFetchSize(1000);
        setName("comunicadoManualId");
        setDataSource(dataSource);
        // Turns off the check that the row mapper left the cursor on the same row it was given.
        setVerifyCursorPosition(false);
        setRowMapper(new RalronexBeanPropertyRowMapper(ComunicadoDebitoConsultaDTO.class));

        setSql(getSqlFinal(jobParameters, gerarComunicadoManualService));
    }

    private String getSqlFinal(Map<String, Object> jobParameters, GerarComunicadoManualService gerarComunicadoManualService) {
        String tipoComunicado = (String) jobParameters.get("tipoComunicado");
        String filtos = (String) jobParameters.get("filtroUtilizado");

        String sql = getSqlCadastros(tipoComunicado, gerarComunicadoManualService);
        // A %s in the file text receives the filter, and a null filter is inserted as the word
        // null. A file without placeholders comes back unchanged, and a literal percent sign in it
        // must be written %%.
        return String.format(sql, filtos);
    }

    private String getSqlCadastros(String tipoComunicado, GerarComunicadoManualService gerarComunicadoManualService) {
        // valueOf throws IllegalArgumentException for a name not in TipoComunicadoGeracaoManual,
        // so an unknown type fails while the reader is built.
        String path = gerarComunicadoManualService.getSqlString(TipoComunicadoGeracaoManual.valueOf(tipoComunicado));
        return FileUtils.readResourceAsString(path);
    }
}
