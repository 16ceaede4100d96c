/*
 * Step-scoped JDBC cursor reader for the communication-generation step. It produces one
 * ComunicadoDebitoConsultaDTO per distinct combination of debt query, registration and person for
 * the idConsultaDebito job parameter. Columns are mapped to DTO properties by their names or
 * aliases.
 */
package br.com.ralronex.tributos.batch;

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
public class ComunicadoByConsultaDebitoBatchReader extends JdbcCursorItemReader<ComunicadoDebitoConsultaDTO> {

    /**
     * The job parameter map is injected at step scope, so a new reader with its own SQL is built
     * for each step execution.
     */
    public ComunicadoByConsultaDebitoBatchReader(@Value("#{jobParameters}") Map<String, Object> jobParameters, DataSource dataSource) {

        // The parameter must be stored as a Long, otherwise this cast throws ClassCastException,
        // and a missing parameter produces the text "null" in the WHERE clause.
        Long idConsultaDebito = (Long) jobParameters.get("idConsultaDebito");

        // Rows are fetched from the driver 1000 at a time while the cursor stays open across
        // chunks.
        setFetchSize(1000);
        // The name prefixes the keys this reader saves in the step's ExecutionContext for restart.
        setName("comunicadoDebitoId");
        setDataSource(dataSource);
        // Disables the check that the row mapper left the cursor on the same row it received.
        setVerifyCursorPosition(Boolean.FALSE);
        setRowMapper(new RalronexBeanPropertyRowMapper<>(ComunicadoDebitoConsultaDTO.class));
        // The inner joins to tribdebitoparcelareceita and tribdebito keep only items whose receita
        // links to an existing debt. The left joins leave nomePessoa and idCadastro null when no
        // person or cadastro row matches. Because the GROUP BY includes td.iddebito, which is not
        // selected, rows for different debts would repeat, and DISTINCT collapses them back to one
        // row per registration and person.
        setSql("select " +
            "       distinct " +
            "                consultadebito.id as id, " +
            "                        consultadebitoitem.tipocadastro, " +
            "                        tcg.idkey as idCadastro, " +
            "                       consultadebitoitem.cadastrogeral, " +
            "                        consultadebitoitem.pessoa as codigoPessoa, " +
            "                        pessoa.nome as nomePessoa " +
            "                        from consultadebito " +
            "                        join consultadebitoitem on " +
            "                        consultadebito.id = consultadebitoitem.idconsultadebito " +
            "                      join tribdebitoparcelareceita tdpr on " +
            "                      consultadebitoitem.iddebitotributo  = tdpr.iddebitoparcelareceita " +
            "                    join tribdebito td on " +
            "                      td.entidade = tdpr.entidade and " +
            "                       td.exercicio = tdpr.exercicio and " +
            "                      td.tipocadastro = tdpr.tipocadastro and " +
            "                      td.cadastrogeral = tdpr.cadastrogeral and " +
            "                       td.guiarecolhimento = tdpr.guiarecolhimento and " +
            "                       td.subdivida = tdpr.subdivida " +
            "                    left join pessoa on " +
            "                        consultadebitoitem.pessoa = pessoa.pessoa " +
            "                        left join tribguiarecolhimento divida on " +
            "                        consultadebitoitem.entidade = divida.entidade " +
            "                        and " +
            "                            consultadebitoitem.exercicio = divida.exercicio " +
            "                        and " +
            "                            consultadebitoitem.divida = divida.guiarecolhimento " +
            "                        left join tribcadastrogeral tcg on " +
            "                       tcg.tipocadastro = consultadebitoitem.tipocadastro and " +
            "                       tcg.cadastrogeral = consultadebitoitem.cadastrogeral " +
            "                        left join tribreceitatipo tipotributo on " +
            "                        consultadebitoitem.tipotributo = tipotributo.tiporeceita " +
            "                        where " +
            "                        consultadebito.id =  " + idConsultaDebito + " " +
            " " +
            "                 group by " +
            "                        consultadebito.id, " +
            "                        consultadebitoitem.tipocadastro, " +
            "                        consultadebitoitem.cadastrogeral, " +
            "                        consultadebitoitem.pessoa, " +
            "                        tcg.idkey, " +
            "                   td.iddebito, " +
            "                   pessoa.nome; ");
    }

}
