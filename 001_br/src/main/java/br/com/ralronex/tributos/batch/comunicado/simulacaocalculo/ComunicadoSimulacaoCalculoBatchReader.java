/*
 * Reads, page by page through JPA, the results of the one calculation named by the idCalculo job
 * parameter. Each DTO covers one registration of that calculation and carries the sum of its
 * result values. The registration and person are left-joined, so a row can still appear when
 * either is absent. Rows are ordered by registration id, which keeps page boundaries consistent
 * between queries.
 */
package br.com.ralronex.tributos.batch.comunicado.simulacaocalculo;

import br.com.ralronex.tributos.dto.ComunicadoSimulacaoCalculoDTO;

import java.util.Collections;
import java.util.Map;

import javax.persistence.EntityManagerFactory;

import org.springframework.batch.core.configuration.annotation.StepScope;
import org.springframework.batch.item.database.JpaPagingItemReader;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
@StepScope
public class ComunicadoSimulacaoCalculoBatchReader extends JpaPagingItemReader<ComunicadoSimulacaoCalculoDTO> {

    private static final String ID_CALCULO = "idCalculo";

    public ComunicadoSimulacaoCalculoBatchReader(@Value("#{jobParameters}") Map<String, Object> jobParameters,
                                                 EntityManagerFactory entityManagerFactory) {

        // The parameter is cast straight to Long, so a value of any other type fails here with
        // ClassCastException.
        final var idConsulta = (Long) jobParameters.get(ID_CALCULO);

        // Each query fetches at most 500 rows; the next page is requested only after the previous
        // one has been consumed.
        this.setPageSize(500);
        // The reader name prefixes the keys it saves in the step's execution context for restarts.
        this.setName(ID_CALCULO);
        this.setEntityManagerFactory(entityManagerFactory);
        this.setQueryString(" select new br.com.ralronex.tributos.dto.ComunicadoSimulacaoCalculoDTO( calc.id as calculoId, tcg.tipoCadastro , tcg.cadastroGeral, tcg.id, tcg.pessoa, p.nome as nomePessoa, sum(res.valor) as valor)" +
                " from Calculo calc" +
                " join calc.cadastros calcad" +
                " join calcad.resultados res" +
                " left join calcad.cadastro tcg" +
                " left join tcg.pessoa p" +
                " where calc.id = :idConsulta" +
                " group by calc.id, tcg.tipoCadastro , tcg.cadastroGeral, tcg.id, tcg.pessoa, p.nome" +
                " order by tcg.id");
        // Binds the job parameter to the :idConsulta placeholder in the query.
        this.setParameterValues(Collections.singletonMap("idConsulta", idConsulta));
    }
}
