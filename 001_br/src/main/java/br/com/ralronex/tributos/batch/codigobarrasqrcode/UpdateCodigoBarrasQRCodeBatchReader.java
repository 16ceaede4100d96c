/*
 * Configures a step-scoped JDBC cursor reader entirely in its constructor, so each step run builds
 * a fresh reader from its own job parameters. The reader streams boleto ids to the step one at a
 * time. The statement setter binds the SQL's two placeholders when the cursor opens.
 */
package br.com.ralronex.tributos.batch.codigobarrasqrcode;

import br.com.ralronex.tributos.enums.integracaoboleto.TipoIntegracaoBoletoPix;

import java.util.Map;

import javax.sql.DataSource;

import org.springframework.batch.core.configuration.annotation.StepScope;
import org.springframework.batch.item.database.JdbcCursorItemReader;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Reads the ids of the entidade's boletos that the single-boleto update accepts (unpaid, with a
 * CNAB 750 detail without error: BoletoRepository.findBloquetoNaoPagoAndcnab750arquivodetalhe),
 * that have a PIX txid and no successful bar code update logged yet (ALTERA_CODIGO_BARRAS_QR_CODE
 * without error).
 */
@Component
@StepScope
public class UpdateCodigoBarrasQRCodeBatchReader extends JdbcCursorItemReader<Long> {

    public UpdateCodigoBarrasQRCodeBatchReader(@Value("#{jobParameters}") Map<String, Object> jobParameters,
                                               DataSource dataSource) {
        // Read once per step. The cast expects a Long; if the parameter is missing, the null
        // reaches ps.setLong, where unboxing throws a NullPointerException as the cursor opens.
        final var entidade = (Long) jobParameters.get("entidade");

        // The driver hands rows over in batches of 1000 as the cursor advances, rather than
        // loading the whole result at once.
        this.setFetchSize(1000);
        // The name prefixes the keys under which the reader keeps its position in the execution
        // context.
        this.setName("updateCodigoBarrasQRCodeBoletoId");
        this.setDataSource(dataSource);
        // Skips the check that the row mapper left the cursor on the same row; the mapper only
        // reads the current row's idBloqueto.
        this.setVerifyCursorPosition(Boolean.FALSE);
        this.setRowMapper((rs, rowNum) -> rs.getLong("idBloqueto"));
        // distinct is needed because the joins pass through detail rows matched by txid, so one
        // boleto can come back once per matching row. Ordering by idkey keeps the sequence stable
        // between reads.
        this.setSql("select distinct tb.idkey as idBloqueto " +
                "  from tribcnab750arquivodetalhe ad " +
                "  join tribarquivoremessadetalhe ard on ad.identificadortxid = ard.identificadortxid " +
                "  join tribbloquetocalc tbc on ard.bloquetocalc = tbc.bloqueto and ard.exerciciobloquetocalc = tbc.exerciciobloqueto and ard.entidade = tbc.entidade " +
                "  join tribbloqueto tb on tbc.bloqueto = tb.bloqueto and tbc.exerciciobloqueto = tb.exerciciobloqueto and tbc.entidade = tb.entidade " +
                " where tb.pago = 'N' " +
                "   and ad.codigoerro is null " +
                "   and tb.txidpix is not null " +
                "   and tb.entidade = ? " +
                "   and not exists (select 1 from tribintegracaoboletopixlog log " +
                "                    where log.bloqueto = tb.idkey " +
                "                      and log.tipointegracao = ? " +
                "                      and log.descricaoerro is null) " +
                " order by tb.idkey");
        // Placeholders are bound by position: 1 is the entidade and 2 is the enum's name, compared
        // as text with the log's tipointegracao column.
        this.setPreparedStatementSetter(ps -> {
            ps.setLong(1, entidade);
            ps.setString(2, TipoIntegracaoBoletoPix.ALTERA_CODIGO_BARRAS_QR_CODE.name());
        });
    }
}
