/*
 * Caches the comunicado key from the job parameters before the step. For every chunk it then calls
 * the service once per sequência, in the order the reader returned them.
 */
package br.com.ralronex.tributos.batch.comunicado.validacaoendereco;

import br.com.ralronex.tributos.service.comunicado.ComunicadoCadastroService;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.annotation.BeforeStep;
import org.springframework.batch.core.configuration.annotation.StepScope;
import org.springframework.batch.item.ItemWriter;
import org.springframework.stereotype.Component;

/**
 * Validates the address of each notificação read (situação PRONTO_PARA_IMPRESSAO or
 * PROBLEMA_NO_ENDERECO with the missing parts).
 */
@Component
@StepScope
@RequiredArgsConstructor
public class ComunicadoValidacaoEnderecosBatchWriter implements ItemWriter<Long> {

    private final ComunicadoCadastroService comunicadoCadastroService;

    /**
     * entidade, exercicio and idComunicado stay null until beforeStep runs, and write relies on
     * them being set.
     */
    private Long entidade;

    private Long exercicio;

    private Long idComunicado;

    @BeforeStep
    public void beforeStep(StepExecution stepExecution) {
        entidade = stepExecution.getJobParameters().getLong("entidade");
        exercicio = stepExecution.getJobParameters().getLong("exercicioComunicado");
        idComunicado = stepExecution.getJobParameters().getLong("idComunicado");
    }

    @Override
    public void write(List<? extends Long> sequencias) {
        // Sequências are validated one by one inside the chunk's write, so an exception from any
        // of them fails the whole chunk.
        sequencias.forEach(sequencia ->
                comunicadoCadastroService.validateEnderecoNotificacao(entidade, exercicio, idComunicado, sequencia));
    }
}
