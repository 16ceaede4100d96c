package br.com.ralronex.tributos.batch.comunicado.validacaoendereco;

import br.com.ralronex.tributos.dto.SituacaoComunicadoCadastro;

import java.util.List;
import java.util.Map;

import javax.persistence.EntityManagerFactory;

import org.springframework.batch.core.configuration.annotation.StepScope;
import org.springframework.batch.item.database.JpaPagingItemReader;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Reads the sequências of the comunicado's notificações that the validation accepts: with a pessoa
 * and neither printed nor cancelled. The validation only moves a notificação between situações
 * this query keeps, so the pages do not shift while the step runs.
 */
@Component
@StepScope
public class ComunicadoValidacaoEnderecosBatchReader extends JpaPagingItemReader<Long> {

    public ComunicadoValidacaoEnderecosBatchReader(@Value("#{jobParameters}") Map<String, Object> jobParameters,
                                                   EntityManagerFactory entityManagerFactory) {
        setPageSize(500);
        setName("comunicadoValidacaoEnderecosSequencia");
        setEntityManagerFactory(entityManagerFactory);
        setQueryString(
                " select cc.id.sequencia "
                        + " from ComunicadoCadastro cc "
                        + " where cc.id.comunicado.id.entidade = :entidade "
                        + "  and cc.id.comunicado.id.exercicio = :exercicio "
                        + "  and cc.id.comunicado.id.idComunicado = :idComunicado "
                        + "  and cc.pessoa is not null "
                        + "  and (cc.situacao is null or cc.situacao not in :situacoesFinais) "
                        + " order by cc.id.sequencia");
        setParameterValues(Map.of(
                "entidade", jobParameters.get("entidade"),
                "exercicio", jobParameters.get("exercicioComunicado"),
                "idComunicado", jobParameters.get("idComunicado"),
                "situacoesFinais", List.of(SituacaoComunicadoCadastro.IMPRESSO, SituacaoComunicadoCadastro.CANCELADO)));
    }
}
