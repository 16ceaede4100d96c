package br.com.ralronex.tributos.batch.peticao;

import br.com.ralronex.tributos.domain.Documento;
import br.com.ralronex.tributos.domain.documento.peticao.LotePeticaoItem;
import br.com.ralronex.tributos.service.documento.peticao.LotePeticaoService;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.batch.core.configuration.annotation.StepScope;
import org.springframework.batch.item.support.ListItemReader;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Reads the ids of the petições (documentos) of the lote "idLote" that were generated and are not
 * cancelled (LotePeticaoService.getItensValidos), in item order.
 */
@Component
@StepScope
public class EnvioLotePeticaoProcuradoriaBatchReader extends ListItemReader<Long> {

    public EnvioLotePeticaoProcuradoriaBatchReader(@Value("#{jobParameters}") Map<String, Object> jobParameters,
                                                   LotePeticaoService lotePeticaoService) {
        super(findPeticoes((Long) jobParameters.get("idLote"), lotePeticaoService));
    }

    private static List<Long> findPeticoes(Long idLote, LotePeticaoService lotePeticaoService) {
        // Only the id of the (lazy) documento is read, which needs no session.
        return lotePeticaoService.getItensValidos(idLote)
                .stream()
                .map(LotePeticaoItem::getDocumento)
                .map(Documento::getId)
                .collect(Collectors.toList());
    }
}
