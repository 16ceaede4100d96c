package br.com.ralronex.tributos.batch.codigobarrasqrcode;

import br.com.ralronex.tributos.domain.integracaoboleto.IntegracaoBoletoPixLog;
import br.com.ralronex.tributos.repository.integracaoboleto.IntegracaoBoletoPixLogRepository;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.batch.core.configuration.annotation.StepScope;
import org.springframework.batch.item.ItemWriter;
import org.springframework.stereotype.Component;

/**
 * Saves the logs of the successful updates, which the integration returns unsaved; they mark the
 * boletos as updated for later runs.
 */
@Component
@StepScope
@RequiredArgsConstructor
public class UpdateCodigoBarrasQRCodeBatchWriter implements ItemWriter<IntegracaoBoletoPixLog> {

    private final IntegracaoBoletoPixLogRepository integracaoBoletoPixLogRepository;

    @Override
    public void write(List<? extends IntegracaoBoletoPixLog> logs) {
        integracaoBoletoPixLogRepository.saveAll(logs);
    }
}
