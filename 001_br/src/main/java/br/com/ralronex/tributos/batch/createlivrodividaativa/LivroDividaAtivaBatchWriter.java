package br.com.ralronex.tributos.batch.createlivrodividaativa;

import br.com.ralronex.tributos.domain.LivroRegistro;
import br.com.ralronex.tributos.dto.dividaativa.GeraLivroDebitoParcelaTributoDTO;
import br.com.ralronex.tributos.service.GeraLivroDividaAtivaBatchService;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.annotation.BeforeStep;
import org.springframework.batch.core.configuration.annotation.StepScope;
import org.springframework.batch.item.ItemWriter;
import org.springframework.stereotype.Component;

/**
 * Conclui a inscrição de cada débito processado: as parcelas levadas a cada registro do livro
 * passam para dívida ativa, com a nova situação, e o débito recebe a observação da inscrição (ver
 * GeraLivroDividaAtivaBatchService.alterarSituacaoParcela). Os registros do livro já foram gravados
 * pelo processamento.
 */
@Component
@StepScope
public class LivroDividaAtivaBatchWriter implements ItemWriter<Map<LivroRegistro, List<GeraLivroDebitoParcelaTributoDTO>>> {

    private static final Logger LOGGER = LoggerFactory.getLogger(LivroDividaAtivaBatchWriter.class);

    private final GeraLivroDividaAtivaBatchService geraLivroDividaAtivaBatchService;

    private StepExecution stepExecution;

    public LivroDividaAtivaBatchWriter(GeraLivroDividaAtivaBatchService geraLivroDividaAtivaBatchService) {
        this.geraLivroDividaAtivaBatchService = geraLivroDividaAtivaBatchService;
    }

    @BeforeStep
    public void beforeStep(StepExecution stepExecution) {
        this.stepExecution = stepExecution;
    }

    @Override
    public void write(List<? extends Map<LivroRegistro, List<GeraLivroDebitoParcelaTributoDTO>>> items) {
        items.forEach(geraLivroDividaAtivaBatchService::alterarSituacaoParcela);

        LOGGER.info("Livro de dívida ativa - {} débito(s) inscrito(s) neste chunk, {} lido(s) até o momento. Job Id {}.",
                items.size(), stepExecution.getReadCount(), stepExecution.getJobExecution().getId());
    }
}
