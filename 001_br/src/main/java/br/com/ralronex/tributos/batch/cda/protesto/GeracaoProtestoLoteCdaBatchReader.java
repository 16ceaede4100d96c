/*
 * The reader is step-scoped, so #{jobParameters} is resolved when the step starts. The query and
 * its bound values are fixed in the constructor, and the inherited paging logic runs the query one
 * page at a time.
 */
package br.com.ralronex.tributos.batch.cda.protesto;

import br.com.ralronex.tributos.dto.LoteCdaItemDTO;

import java.util.Map;

import javax.persistence.EntityManagerFactory;

import org.springframework.batch.core.configuration.annotation.StepScope;
import org.springframework.batch.item.database.JpaPagingItemReader;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Reads the items of the lote "idLote" whose CDA was generated and is not cancelled, each with the
 * key of its certidão, in sequence order.
 */
@Component
@StepScope
public class GeracaoProtestoLoteCdaBatchReader extends JpaPagingItemReader<LoteCdaItemDTO> {

    private static final String ID_LOTE = "idLote";

    public GeracaoProtestoLoteCdaBatchReader(@Value("#{jobParameters}") Map<String, Object> jobParameters,
                                             EntityManagerFactory entityManagerFactory) {
        // Each page is a separate query with an offset. Ordering by sequencia and then id gives
        // items with equal sequencia a fixed order, so pages neither overlap nor skip rows.
        setPageSize(100);
        // The name prefixes the keys under which the reader keeps its position in the step
        // execution context.
        setName("geracaoProtestoLoteCdaItem");
        setEntityManagerFactory(entityManagerFactory);
        // The constructor expression builds each LoteCdaItemDTO in the query itself. The argument
        // order must match a constructor of that DTO.
        setQueryString(
                " select new br.com.ralronex.tributos.dto.LoteCdaItemDTO( "
                        + "  item.id, "
                        + "  documento.entidade, "
                        + "  documento.exercicio, "
                        + "  documento.tipoDocumento, "
                        + "  documento.documento) "
                        + " from LoteCdaItem item "
                        + "  join item.documento documento "
                        + " where item.lote.id = :idLote "
                        + "  and documento.cancelado = :cancelado "
                        + " order by item.sequencia, item.id");
        // Map.of refuses null values, so a missing idLote would fail here. cancelado is bound as
        // Boolean.FALSE rather than written into the query.
        setParameterValues(Map.of(
                ID_LOTE, jobParameters.get(ID_LOTE),
                "cancelado", Boolean.FALSE));
    }
}
