/*
 * Processes manual communiqués: each debt-query row becomes a ComunicadoCadastro in
 * PRONTO_PARA_IMPRESSAO, with no debts attached, which is saved and flushed at once. It reuses the
 * step execution, sequence counter, service and EntityManager inherited from
 * ComunicadoGeracaoBatchProcessor. It also overrides findReceitas to hand back no revenues.
 */
package br.com.ralronex.tributos.batch.comunicado.manual;

import br.com.ralronex.tributos.batch.ComunicadoGeracaoBatchProcessor;
import br.com.ralronex.tributos.domain.CadastroGeral;
import br.com.ralronex.tributos.domain.Comunicado;
import br.com.ralronex.tributos.domain.ComunicadoCadastro;
import br.com.ralronex.tributos.domain.ComunicadoCadastroId;
import br.com.ralronex.tributos.domain.ComunicadoId;
import br.com.ralronex.tributos.domain.Pessoa;
import br.com.ralronex.tributos.domain.TipoCadastro;
import br.com.ralronex.tributos.dto.ComunicadoConsultaReceitas;
import br.com.ralronex.tributos.dto.ComunicadoDebitoConsultaDTO;
import br.com.ralronex.tributos.dto.SituacaoComunicadoCadastro;
import br.com.ralronex.tributos.service.comunicado.ComunicadoCadastroService;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collections;
import java.util.List;

import javax.persistence.EntityManager;

import org.springframework.batch.core.configuration.annotation.StepScope;
import org.springframework.stereotype.Component;

@Component
@StepScope
public class ComunicadoManualBatchProcessor extends ComunicadoGeracaoBatchProcessor {

    /**
     * Overwrites the inherited LOG_PARAM with the manual-generation label after the superclass
     * constructor has run.
     */
    protected ComunicadoManualBatchProcessor(ComunicadoCadastroService comunicadoCadastroService, EntityManager em, ObjectMapper objectMapper) {
        super(comunicadoCadastroService, em, objectMapper);
        LOG_PARAM = "COMUNICADO - Geração manual ";
    }

    @Override
    public ComunicadoCadastro process(ComunicadoDebitoConsultaDTO comunicadoDebitoConsultaDTO) {
        Long entidade = stepExecution.getJobExecution().getJobParameters().getLong("entidade");
        Long exercicioComunicado = stepExecution.getJobExecution().getJobParameters().getLong("exercicioComunicado");
        Long idComunicadoParam = stepExecution.getJobExecution().getJobParameters().getLong("idComunicado");
        ComunicadoId idComunicado = new ComunicadoId();
        idComunicado.setIdComunicado(idComunicadoParam);
        idComunicado.setEntidade(entidade);
        idComunicado.setExercicio(exercicioComunicado);
        Comunicado comunicado = new Comunicado();
        comunicado.setId(idComunicado);

        ComunicadoCadastroId idComunicadoCadastro = new ComunicadoCadastroId();
        idComunicadoCadastro.setComunicado(comunicado);
        // One sequence number per row, taken from the inherited counter before the save, so a row
        // whose save fails still uses up its number.
        idComunicadoCadastro.setSequencia(sequencia.getAndIncrement());
        ComunicadoCadastro comunicadoCadastro = new ComunicadoCadastro();
        comunicadoCadastro.setId(idComunicadoCadastro);
        // Manual records are set to PRONTO_PARA_IMPRESSAO rather than the SITUACAO_DEBITO used for
        // CDA lots, with the matching description.
        comunicadoCadastro.setSituacao(SituacaoComunicadoCadastro.PRONTO_PARA_IMPRESSAO);
        comunicadoCadastro.setDescricaoSituacao(SituacaoComunicadoCadastro.PRONTO_PARA_IMPRESSAO.getDescricao());

        Pessoa pessoa = new Pessoa();
        pessoa.setId(comunicadoDebitoConsultaDTO.getCodigoPessoa());
        comunicadoCadastro.setPessoa(pessoa);

        CadastroGeral cadastroGeral = new CadastroGeral();
        cadastroGeral.setId(comunicadoDebitoConsultaDTO.getIdCadastro());
        // The row carries the cadastro type as a raw value, converted here through
        // TipoCadastro.fromValue.
        cadastroGeral.setTipoCadastro(TipoCadastro.fromValue(comunicadoDebitoConsultaDTO.getTipocadastro()));
        cadastroGeral.setCadastroGeral(comunicadoDebitoConsultaDTO.getCadastrogeral());
        comunicadoCadastro.setCadastroGeral(cadastroGeral);

        // The cadastro is persisted during processing, with null as the second argument. The flush
        // then sends the pending SQL inside the chunk transaction, so database errors surface for
        // this item in process instead of at commit.
        comunicadoCadastroService.save(comunicadoCadastro, null);
        em.flush();

        return comunicadoCadastro;
    }

    @Override
    protected List<ComunicadoConsultaReceitas> findReceitas(ComunicadoDebitoConsultaDTO comunicadoDebitoConsultaDTO) {
        return Collections.emptyList();
    }
}
