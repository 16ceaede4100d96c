/*
 * Supplies the revenue lookup used by the shared communication-generation processor when a
 * communication is built from a book. For each item, findReceitas queries debits by the item's
 * registration type and number. The query is limited to the livro and exercicio job parameters.
 * All other processing is inherited from ComunicadoGeracaoBatchProcessor.
 */
package br.com.ralronex.tributos.batch.comunicadolivroda;

import br.com.ralronex.tributos.batch.ComunicadoGeracaoBatchProcessor;
import br.com.ralronex.tributos.dto.ComunicadoConsultaReceitas;
import br.com.ralronex.tributos.dto.ComunicadoDebitoConsultaDTO;
import br.com.ralronex.tributos.repository.DebitoRepository;
import br.com.ralronex.tributos.service.comunicado.ComunicadoCadastroService;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import javax.persistence.EntityManager;

import org.springframework.batch.core.configuration.annotation.StepScope;
import org.springframework.stereotype.Component;

@Component
@StepScope
public class ComunicadoLivroDABatchProcessor extends ComunicadoGeracaoBatchProcessor{

    private final DebitoRepository debitoRepository;

    /**
     * The shared dependencies go to the parent constructor; the debit repository is kept only for
     * findReceitas.
     */
    protected ComunicadoLivroDABatchProcessor(ComunicadoCadastroService comunicadoCadastroService, EntityManager em, DebitoRepository debitoRepository, ObjectMapper objectMapper) {
        super(comunicadoCadastroService, em, objectMapper);
        this.debitoRepository = debitoRepository;
    }

    @Override
    protected List<ComunicadoConsultaReceitas> findReceitas(ComunicadoDebitoConsultaDTO comunicadoDebitoConsultaDTO) {

        // Uses the inherited stepExecution, so this works only after the parent has assigned the
        // current step execution.
        final var livro = this.stepExecution.getJobExecution().getJobParameters().getLong("livro");
        final var exercicio = this.stepExecution.getJobExecution().getJobParameters().getLong("exercicio");

        return debitoRepository.findIdDebitoParcelaAndValoresTributoByIdDebito(comunicadoDebitoConsultaDTO.getTipocadastro(), comunicadoDebitoConsultaDTO.getCadastrogeral(), livro, exercicio);
    }
}
