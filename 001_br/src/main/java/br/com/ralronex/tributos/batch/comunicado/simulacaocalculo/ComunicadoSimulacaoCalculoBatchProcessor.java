/*
 * Turns each calculation-simulation row into a new ComunicadoCadastro that belongs to the
 * communication named by the entidade, exercicioComunicado and idComunicado job parameters.
 * beforeStep runs first and fetches a starting sequence from ComunicadoCadastroService into an
 * AtomicLong. process then builds the composite key, taking one sequence per item. The person and
 * registration are attached as new objects with only their identifiers and a few fields set.
 * process depends on stepExecution and sequencia, so it works only after beforeStep has run.
 */
package br.com.ralronex.tributos.batch.comunicado.simulacaocalculo;

import br.com.ralronex.tributos.domain.CadastroGeral;
import br.com.ralronex.tributos.domain.Comunicado;
import br.com.ralronex.tributos.domain.ComunicadoCadastro;
import br.com.ralronex.tributos.domain.ComunicadoCadastroId;
import br.com.ralronex.tributos.domain.ComunicadoId;
import br.com.ralronex.tributos.domain.Pessoa;
import br.com.ralronex.tributos.dto.ComunicadoSimulacaoCalculoDTO;
import br.com.ralronex.tributos.dto.SituacaoComunicadoCadastro;
import br.com.ralronex.tributos.service.comunicado.ComunicadoCadastroService;

import java.util.concurrent.atomic.AtomicLong;

import javax.persistence.EntityManager;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.annotation.BeforeStep;
import org.springframework.batch.core.configuration.annotation.StepScope;
import org.springframework.batch.item.ItemProcessor;
import org.springframework.stereotype.Component;

@Component
@StepScope
@RequiredArgsConstructor
@Slf4j
public class ComunicadoSimulacaoCalculoBatchProcessor implements ItemProcessor<ComunicadoSimulacaoCalculoDTO, ComunicadoCadastro> {

    private static final String LOG_PARAM = "COMUNICADO - A partir da Simulação de Cálculo  - ";
    protected StepExecution stepExecution;
    /**
     * Step-scoped counter that process shares across items: if findNextSequencia returns 10, the
     * first three items get 10, 11 and 12.
     */
    private AtomicLong sequencia;
    private final ComunicadoCadastroService comunicadoCadastroService;
    private final EntityManager em;

    @BeforeStep
    public void beforeStep(StepExecution stepExecution) {

        this.stepExecution = stepExecution;

        final var entidade = this.stepExecution.getJobExecution().getJobParameters().getLong("entidade");
        final var exercicioComunicado = this.stepExecution.getJobExecution().getJobParameters().getLong("exercicioComunicado");
        final var idComunicadoParam = this.stepExecution.getJobExecution().getJobParameters().getLong("idComunicado");
        // Fetched once per step, so the items of a run draw from a single counter instead of
        // querying the service per item.
        this.sequencia = this.comunicadoCadastroService.findNextSequencia(entidade, exercicioComunicado, idComunicadoParam);
        log.info(LOG_PARAM + "Iniciando geração de dados");
    }

    @Override
    public ComunicadoCadastro process(ComunicadoSimulacaoCalculoDTO item) throws Exception {

        // The same three parameters read in beforeStep are read again here to build the parent
        // communication key.
        final var entidade = stepExecution.getJobExecution().getJobParameters().getLong("entidade");
        final var exercicioComunicado = stepExecution.getJobExecution().getJobParameters().getLong("exercicioComunicado");
        final var idComunicadoParam = stepExecution.getJobExecution().getJobParameters().getLong("idComunicado");
        final ComunicadoId idComunicado = new ComunicadoId();
        idComunicado.setIdComunicado(idComunicadoParam);
        idComunicado.setEntidade(entidade);
        idComunicado.setExercicio(exercicioComunicado);
        // This Comunicado carries only its composite id and is used to set the parent of the new
        // record's key.
        final Comunicado comunicado = new Comunicado();
        comunicado.setId(idComunicado);
        final ComunicadoCadastroId idComunicadoCadastro = new ComunicadoCadastroId();
        idComunicadoCadastro.setComunicado(comunicado);
        // getAndIncrement returns the value before incrementing, so the first item receives
        // exactly the value fetched in beforeStep.
        idComunicadoCadastro.setSequencia(sequencia.getAndIncrement());
        final ComunicadoCadastro comunicadoCadastro = new ComunicadoCadastro();
        comunicadoCadastro.setId(idComunicadoCadastro);
        // Every record produced here gets SITUACAO_DEBITO, and its description is copied from the
        // same constant so the two fields agree.
        comunicadoCadastro.setSituacao(SituacaoComunicadoCadastro.SITUACAO_DEBITO);
        comunicadoCadastro.setDescricaoSituacao(SituacaoComunicadoCadastro.SITUACAO_DEBITO.getDescricao());

        final Pessoa pessoa = new Pessoa();
        // item.getPessoa() is dereferenced, so a row without a person throws NullPointerException
        // while this item is processed.
        pessoa.setId(item.getPessoa().getId());
        comunicadoCadastro.setPessoa(pessoa);
        final CadastroGeral cadastroGeral = new CadastroGeral();
        cadastroGeral.setId(item.getIdCadastroGeral());
        cadastroGeral.setTipoCadastro(item.getTipoCadastro());
        cadastroGeral.setCadastroGeral(item.getCadastroGeral());
        comunicadoCadastro.setCadastroGeral(cadastroGeral);
        // Flushes the shared EntityManager's pending changes; the objects built above were never
        // persisted here, so this call does not write them.
        this.em.flush();
        return comunicadoCadastro;
    }
}
