/*
 * Maps the current row of a JDBC ResultSet into a DTO describing a batch job execution, reading
 * each value by column label.
 */
package br.com.ralronex.tributos.dto;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@EqualsAndHashCode
@AllArgsConstructor
@NoArgsConstructor
public class LoteBatchInstanceDTO {

    private Long executionId;
    private Long instanceId;
    private String nomeJob;
    private String status;
    private LocalDate dataInicio;
    private LocalDate dataFim;

    /**
     * The caller must first move the cursor to a row. getLong returns 0 for SQL NULL, so missing
     * ids become 0. dataInicio and dataFim must be non-null, since toLocalDate runs on getDate's
     * result.
     */
    public static LoteBatchInstanceDTO from(ResultSet rs) throws SQLException {
        LoteBatchInstanceDTO dto = new LoteBatchInstanceDTO();
        dto.setExecutionId(rs.getLong("executionId"));
        dto.setInstanceId(rs.getLong("instanceId"));
        dto.setNomeJob(rs.getString("nomeJob"));
        dto.setStatus(rs.getString("status"));
        dto.setDataInicio(rs.getDate("dataInicio").toLocalDate());
        dto.setDataFim(rs.getDate("dataFim").toLocalDate());

        return dto;
    }

}
