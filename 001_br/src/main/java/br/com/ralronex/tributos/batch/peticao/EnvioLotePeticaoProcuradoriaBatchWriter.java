package br.com.ralronex.tributos.batch.peticao;

import br.com.ralronex.tributos.service.documento.EnviarPeticaoService;

import java.io.IOException;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.batch.core.configuration.annotation.StepScope;
import org.springframework.batch.item.ItemWriter;
import org.springframework.stereotype.Component;

/**
 * Sends each petição read to the Procuradoria: the petição and its CDAs merged in one PDF, stored
 * and posted by EnviarPeticaoService.agruparArquivoPeticaoLoteCda, which marks it as sent.
 */
@Slf4j
@Component
@StepScope
@RequiredArgsConstructor
public class EnvioLotePeticaoProcuradoriaBatchWriter implements ItemWriter<Long> {

    private final EnviarPeticaoService enviarPeticaoService;

    @Override
    public void write(List<? extends Long> idsPeticao) throws IOException {
        for (Long idPeticao : idsPeticao) {
            log.info("Enviando a Petição {} para a Procuradoria", idPeticao);
            enviarPeticaoService.agruparArquivoPeticaoLoteCda(idPeticao);
        }
    }
}
