package br.com.ralronex.tributos.batch.peticao;

import br.com.ralronex.tributos.domain.Documento;
import br.com.ralronex.tributos.service.DocumentoService;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.batch.core.configuration.annotation.StepScope;
import org.springframework.batch.item.ItemProcessor;
import org.springframework.stereotype.Component;

/**
 * Leaves out the petições already sent to the Procuradoria (by an earlier run or one by one), which
 * EnviarPeticaoService would refuse.
 */
@Slf4j
@Component
@StepScope
@RequiredArgsConstructor
public class EnvioLotePeticaoProcuradoriaBatchProcessor implements ItemProcessor<Long, Long> {

    private final DocumentoService documentoService;

    @Override
    public Long process(Long idPeticao) {
        Documento peticao = documentoService.findOne(idPeticao);
        if (Boolean.TRUE.equals(peticao.getEnviadoProcuradoria())) {
            log.info("A Petição {} já foi enviada para a Procuradoria", idPeticao);
            return null;
        }
        return idPeticao;
    }
}
