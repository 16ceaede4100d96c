/*
 * Turns each aggregated CDA lot row into a new ComunicadoCadastro whose debts mirror the lot
 * item's detail lines. beforeStep keeps the StepExecution and the starting sequence counter, and
 * process relies on both being set before the first item arrives. For each item, process rebuilds
 * the communiqué key from the job parameters, takes the next sequence number and marks the record
 * SITUACAO_DEBITO. It then links person and cadastro by id and adds one ComunicadoDebito per
 * LoteCdaItemDetalhe. Being step-scoped, each step execution gets its own instance and counter.
 */
package br.com.ralronex.tributos.batch.comunicado.geracaocda;

import br.com.ralronex.tributos.domain.CadastroGeral;
import br.com.ralronex.tributos.domain.Comunicado;
import br.com.ralronex.tributos.domain.ComunicadoCadastro;
import br.com.ralronex.tributos.domain.ComunicadoCadastroId;
import br.com.ralronex.tributos.domain.ComunicadoDebito;
import br.com.ralronex.tributos.domain.ComunicadoDebitoId;
import br.com.ralronex.tributos.domain.ComunicadoId;
import br.com.ralronex.tributos.domain.Pessoa;
import br.com.ralronex.tributos.domain.documento.cda.LoteCdaItemDetalhe;
import br.com.ralronex.tributos.dto.ComunicadoLoteGeracaoCdaDTO;
import br.com.ralronex.tributos.dto.SituacaoComunicadoCadastro;
import br.com.ralronex.tributos.repository.documento.cda.LoteCdaItemDetalheRepository;
import br.com.ralronex.tributos.service.comunicado.ComunicadoCadastroService;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.annotation.BeforeStep;
import org.springframework.batch.core.configuration.annotation.StepScope;
import org.springframework.batch.item.ItemProcessor;
import org.springframework.stereotype.Component;

@Component
@StepScope
@RequiredArgsConstructor
public class ComunicadoGeracaoCdaBatchProcessor implements ItemProcessor<ComunicadoLoteGeracaoCdaDTO, ComunicadoCadastro> {

    private static final Logger LOGGER = LoggerFactory.getLogger(ComunicadoGeracaoCdaBatchProcessor.class);
    private static final String LOG_PARAM = "COMUNICADO - A partir de Lote de CDA - ";

    protected StepExecution stepExecution;
    /**
     * getAndIncrement hands each value out once: a counter starting at 7 gives the first three
     * items 7, 8 and 9.
     */
    private AtomicLong sequencia;
    private final ComunicadoCadastroService comunicadoCadastroService;
    private final LoteCdaItemDetalheRepository loteCdaItemDetalheRepository;

    /**
     * Reads the communiqué key parameters once, to seed sequencia from findNextSequencia for that
     * communiqué.
     */
    @BeforeStep
    public void beforeStep(final StepExecution stepExecution) {
        this.stepExecution = stepExecution;
        Long entidade = this.stepExecution.getJobExecution().getJobParameters().getLong("entidade");
        Long exercicioComunicado = this.stepExecution.getJobExecution().getJobParameters().getLong("exercicioComunicado");
        Long idComunicadoParam = this.stepExecution.getJobExecution().getJobParameters().getLong("idComunicado");

        this.sequencia = comunicadoCadastroService.findNextSequencia(entidade, exercicioComunicado, idComunicadoParam);
        LOGGER.info(LOG_PARAM + "Iniciando geração de dados");
    }

    @Override
    public ComunicadoCadastro process(ComunicadoLoteGeracaoCdaDTO item) throws Exception {
        Long entidade = stepExecution.getJobExecution().getJobParameters().getLong("entidade");
        Long exercicioComunicado = stepExecution.getJobExecution().getJobParameters().getLong("exercicioComunicado");
        Long idComunicadoParam = stepExecution.getJobExecution().getJobParameters().getLong("idComunicado");

        // Only ids are set on the new Comunicado, Pessoa and CadastroGeral objects; they serve as
        // references for the key and the links, not as loaded entities.
        ComunicadoId idComunicado = new ComunicadoId();
        idComunicado.setIdComunicado(idComunicadoParam);
        idComunicado.setEntidade(entidade);
        idComunicado.setExercicio(exercicioComunicado);
        Comunicado comunicado = new Comunicado();
        comunicado.setId(idComunicado);

        ComunicadoCadastroId idComunicadoCadastro = new ComunicadoCadastroId();
        idComunicadoCadastro.setComunicado(comunicado);
        // The number is consumed here, before the detail lookup, so an item that later throws
        // still uses one up.
        idComunicadoCadastro.setSequencia(sequencia.getAndIncrement());

        ComunicadoCadastro comunicadoCadastro = new ComunicadoCadastro();
        comunicadoCadastro.setId(idComunicadoCadastro);

        // The description is copied from the same enum constant, so situation and description stay
        // in step.
        comunicadoCadastro.setSituacao(SituacaoComunicadoCadastro.SITUACAO_DEBITO);
        comunicadoCadastro.setDescricaoSituacao(SituacaoComunicadoCadastro.SITUACAO_DEBITO.getDescricao());

        Pessoa pessoa = new Pessoa();
        pessoa.setId(item.getIdPessoa());
        comunicadoCadastro.setPessoa(pessoa);

        CadastroGeral cadastroGeral = new CadastroGeral();
        cadastroGeral.setId(item.getIdCadastroGeral());
        cadastroGeral.setTipoCadastro(item.getTipoCadastro());
        cadastroGeral.setCadastroGeral(item.getCadastroGeral());
        comunicadoCadastro.setCadastroGeral(cadastroGeral);

        // Debts come from the individual detail rows, not from the summed values the reader put on
        // the DTO; an item without details gets no debts.
        List<LoteCdaItemDetalhe> detalhes = loteCdaItemDetalheRepository.findAllByLoteCdaItem(item.getIdLoteItem());
        detalhes.forEach(itemDetalhe -> {
            ComunicadoDebitoId comunicadoDebitoId = new ComunicadoDebitoId();
            comunicadoDebitoId.setComunicadoCadastro(comunicadoCadastro);
            // Each debt key pairs the cadastro being built with the parcel id from getId_2 of the
            // detail's ParcelaTributo.
            comunicadoDebitoId.setIdDebitoParcelaReceita(itemDetalhe.getParcelaTributo().getId_2());

            ComunicadoDebito comunicadoDebito = new ComunicadoDebito();
            comunicadoDebito.setId(comunicadoDebitoId);
            comunicadoDebito.setValorCorrecao(itemDetalhe.getValorCorrecao());
            comunicadoDebito.setValorMulta(itemDetalhe.getValorMulta());
            comunicadoDebito.setValorJuros(itemDetalhe.getValorJuros());
            // The detail's valor becomes the principal; correção, multa and juros are copied as
            // they are.
            comunicadoDebito.setValorPrincipal(itemDetalhe.getValor());
            comunicadoCadastro.getComunicadoDebitos().add(comunicadoDebito);
        });

        return comunicadoCadastro;
    }
}
