/*
 * Prepares each debt chosen for a CDA batch simulation: it recalculates the debt's surcharges as
 * of today, then attaches the result as a detail line to an existing batch item or to a new one,
 * saving the item each time. beforeStep reads the batch id, the entity and the JSON generation
 * settings from the job parameters and seeds an item sequence counter, and process depends on that
 * state. The surcharge lists are built lazily on the first item. Debts flagged as individual are
 * grouped per debt and the rest per registry, and processing errors are logged together with the
 * debt as JSON.
 */
package br.com.ralronex.tributos.batch.cda.simulacao;

import br.com.ralronex.tributos.domain.CadastroGeral;
import br.com.ralronex.tributos.domain.DebitoParcelaTributo;
import br.com.ralronex.tributos.domain.Pessoa;
import br.com.ralronex.tributos.domain.TipoCadastro;
import br.com.ralronex.tributos.domain.documento.cda.LoteCda;
import br.com.ralronex.tributos.domain.documento.cda.LoteCdaItem;
import br.com.ralronex.tributos.domain.documento.cda.LoteCdaItemDetalhe;
import br.com.ralronex.tributos.domain.documento.cda.LoteCdaItemPessoa;
import br.com.ralronex.tributos.dto.DividaDTO;
import br.com.ralronex.tributos.dto.ListasNecessariasCalculaAcrescimoDTO;
import br.com.ralronex.tributos.dto.SituacaoLegal;
import br.com.ralronex.tributos.dto.acrescimo.AcrescimoDTO;
import br.com.ralronex.tributos.dto.documento.cda.DebitoGeracaoCdaDTO;
import br.com.ralronex.tributos.dto.documento.cda.GeracaoLoteCdaDTO;
import br.com.ralronex.tributos.service.CadastroGeralService;
import br.com.ralronex.tributos.service.FormaPagamentoService;
import br.com.ralronex.tributos.service.acrescimo.calculo.CalculoAcrescimoService;
import br.com.ralronex.tributos.service.documento.cda.LoteCdaItemService;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.LocalDate;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.annotation.BeforeStep;
import org.springframework.batch.core.annotation.OnProcessError;
import org.springframework.batch.core.configuration.annotation.StepScope;
import org.springframework.batch.item.ItemProcessor;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@StepScope
@RequiredArgsConstructor
public class SimulacaoLoteCdaBatchProcessor implements ItemProcessor<DebitoGeracaoCdaDTO, LoteCdaItem> {

    private static final String ID_LOTE = "idLote";
    private static final String ENTIDADE = "entidade";
    private static final String GERACAO_LOTE_CDA_DTO = "geracaoLoteCdaDto";

    private final CalculoAcrescimoService calculoAcrescimoService;

    private final FormaPagamentoService formaPagamentoService;

    private final CadastroGeralService cadastroGeralService;

    private final LoteCdaItemService loteCdaItemService;

    private final ObjectMapper objectMapper;

    private final EntityManager entityManager;

    private Long idLote;

    private Long idEntidade;

    /**
     * Chooses in getProprietarios between all responsible persons and only the main one, for newly
     * created items.
     */
    private boolean incluiTodosProprietarios;

    /**
     * Loaded on the first process call and kept for the rest of the step, since the instance is
     * step-scoped.
     */
    private ListasNecessariasCalculaAcrescimoDTO listasNecessariasCalculaAcrescimoDTO;

    /**
     * Next sequence number for new items. It starts at the value the service returns for the batch
     * and advances by one per new item, so a seed of 5 gives 5, 6, 7.
     */
    private AtomicLong sequencia;

    @BeforeStep
    public void beforeStep(final StepExecution stepExecution) throws JsonProcessingException {

        idLote = stepExecution.getJobParameters().getLong(ID_LOTE);

        idEntidade = stepExecution.getJobParameters().getLong(ENTIDADE);

        // The settings arrive as a JSON string parameter; if the text cannot be parsed, beforeStep
        // throws JsonProcessingException.
        final var geracaoLoteCdaDTO = objectMapper.readValue(
                stepExecution.getJobParameters().getString(GERACAO_LOTE_CDA_DTO), GeracaoLoteCdaDTO.class);

        // The value is unboxed into a primitive, so the JSON must carry this flag.
        incluiTodosProprietarios = geracaoLoteCdaDTO.getIncluiTodosProprietarios();

        sequencia = new AtomicLong(loteCdaItemService.getNextItemSequenceByLoteId(idLote));

        log.info("Iniciando processamento da simulação do lote de CDA - IdLote: {}, JobExecutionId: {}.", idLote,
                stepExecution.getJobExecution().getId());
    }

    @Override
    public LoteCdaItem process(final DebitoGeracaoCdaDTO debito) {

        // Surcharges are computed before the item lookup because the detail built afterwards
        // copies the recalculated values written back into the debt.
        initializeListasNecessariasCalculaAcrescimo();

        calculateAcrescimo(debito);

        final LoteCdaItem item = processLoteCdaItem(debito);

        // Logs the last detail's id, which is the one just added by updateItem or
        // updateLoteAndGetItem.
        log.info("Processando LoteCdaItem - LoteCdaItem.Id: {}, LoteCdaItemDetalhe.Id: {}.", item.getId(),
                item.getItemDetalhes().get(item.getItemDetalhes().size() - 1).getId());

        return item;
    }

    private void initializeListasNecessariasCalculaAcrescimo() {
        if (Objects.isNull(listasNecessariasCalculaAcrescimoDTO)) {
            listasNecessariasCalculaAcrescimoDTO = calculoAcrescimoService.createNecessariasCalculaAcrescimo();
        }
    }

    private LoteCdaItem processLoteCdaItem(final DebitoGeracaoCdaDTO debito) {

        final LoteCdaItem item;

        // Boolean.TRUE.equals treats null as false, so a debt without the flag is grouped by
        // registry: all such debts of one registry in this batch become details of a single item.
        if (Boolean.TRUE.equals(debito.getCdaIndividual())) {
            item = loteCdaItemService.findByIdLoteAndIdDebito(idLote, debito.getIdDebito());
        } else {
            item = loteCdaItemService.findByIdLoteAndIdCadastroGeral(idLote, debito.getIdCadastroGeral());
        }

        // An existing item only gains a detail; its sequence and owner list stay as they are.
        if (Objects.nonNull(item)) {
            return updateItem(item, debito);
        }

        return updateLoteAndGetItem(debito);
    }

    private LoteCdaItem updateItem(final LoteCdaItem item, final DebitoGeracaoCdaDTO debito) {

        item.addDetalhe(createLoteCdaItemDetalhe(debito));

        loteCdaItemService.save(item, null);

        return item;
    }

    private LoteCdaItem updateLoteAndGetItem(final DebitoGeracaoCdaDTO debito) {

        // getAndIncrement hands out the current value, so only new items consume sequence numbers.
        final LoteCdaItem item = createLoteCdaItem(debito, sequencia.getAndIncrement());

        item.addDetalhe(createLoteCdaItemDetalhe(debito));

        // getReference links the batch by id without loading the LoteCda entity.
        item.setLote(entityManager.getReference(LoteCda.class, idLote));

        loteCdaItemService.save(item, null);

        return item;
    }

    private void calculateAcrescimo(final DebitoGeracaoCdaDTO debito) {

        // The default payment method is fetched again for each debt.
        final var formaPagamento = formaPagamentoService.findFormaPagamentoPadrao(Optional.empty());

        final AcrescimoDTO acrescimo = new AcrescimoDTO();
        acrescimo.setEntidade(idEntidade);
        acrescimo.setExercicio(debito.getExercicioDebito());
        acrescimo.setDataLancamento(debito.getDataLancamento());
        acrescimo.setDataPrimeiraParcela(debito.getDataPrimeiraParcela());
        // Surcharges are referenced to the current date, so reruns on other days give other
        // values.
        acrescimo.setDataReferencia(LocalDate.now());
        acrescimo.setDataVencimento(debito.getDataVencimento());
        acrescimo.setDataVencimentoOriginal(debito.getDataVencimento());
        acrescimo.setFormaCorrecao(debito.getFormaCorrecao());
        // Either the installment or the re-installment flag marks the debt as installments.
        acrescimo.setParcelado(debito.getParcelado() || debito.getReparcelado());
        acrescimo.setSituacaoLegal(SituacaoLegal.fromValue(debito.getSituacaoLegal()));
        acrescimo.setTributo(debito.getTributo());
        acrescimo.setValor(debito.getValor());
        acrescimo.setFormaPagamento(formaPagamento.getId());

        final DividaDTO divida = new DividaDTO();
        divida.setId(debito.getIdDivida());
        divida.setExercicio(debito.getExercicioDebito());
        divida.setDivida(debito.getDivida());
        divida.setEntidade(idEntidade);
        acrescimo.setDivida(divida);

        // Discounts are not calculated for the simulation.
        acrescimo.setCalculaValorDesconto(Boolean.FALSE);

        // The results are read back from acrescimo after this call, and they replace the debt's
        // original value with the recalculated one.
        calculoAcrescimoService.calculaAcrescimos(acrescimo, Optional.ofNullable(listasNecessariasCalculaAcrescimoDTO));

        debito.setValor(acrescimo.getValor());
        debito.setValorJuros(acrescimo.getValorJuros());
        debito.setValorMulta(acrescimo.getValorMulta());
        debito.setValorCorrecao(acrescimo.getValorCorrecao());
    }

    private LoteCdaItem createLoteCdaItem(final DebitoGeracaoCdaDTO debito, final Long sequencia) {

        // An unsaved CadastroGeral carrying only the id, code and type from the debt. It is used
        // to link the item and to look up its owners.
        final CadastroGeral cadastroGeral = new CadastroGeral();
        cadastroGeral.setId(debito.getIdCadastroGeral());
        cadastroGeral.setCadastroGeral(debito.getCadastroGeral());
        cadastroGeral.setTipoCadastro(TipoCadastro.fromValue(debito.getTipoCadastro()));

        final LoteCdaItem item = new LoteCdaItem();
        item.setCadastroGeral(cadastroGeral);
        // Each owner becomes a LoteCdaItemPessoa tied back to this item.
        item.getItemPessoas().addAll(getProprietarios(cadastroGeral).stream()
                .map(pessoa -> LoteCdaItemPessoa.of(pessoa, item)).collect(Collectors.toList()));
        item.setSequencia(sequencia);

        return item;
    }

    private LoteCdaItemDetalhe createLoteCdaItemDetalhe(final DebitoGeracaoCdaDTO debito) {

        final LoteCdaItemDetalhe detalhe = new LoteCdaItemDetalhe();
        detalhe.setValor(debito.getValor());
        detalhe.setValorJuros(debito.getValorJuros());
        detalhe.setValorMulta(debito.getValorMulta());
        detalhe.setValorCorrecao(debito.getValorCorrecao());

        // Only the id is set, so the detail refers to the installment-tribute record by its key.
        final DebitoParcelaTributo debitoParcelaTributo = new DebitoParcelaTributo();
        debitoParcelaTributo.setId(debito.getIdDebitoParcelaTributo());

        detalhe.setParcelaTributo(debitoParcelaTributo);

        return detalhe;
    }

    private List<Pessoa> getProprietarios(final CadastroGeral cadastroGeral) {
        if (incluiTodosProprietarios) {
            return cadastroGeralService.getTodosResponsaveis(cadastroGeral);
        }
        // Wrapped in a one-element list so that both branches return the same shape.
        return Collections.singletonList(cadastroGeralService.getResponsavelPrincipal(cadastroGeral));
    }

    /**
     * Spring Batch calls this when process throws. The debt is serialized to JSON for the log, and
     * a serialization failure propagates from here.
     */
    @OnProcessError
    public void onProcessError(final DebitoGeracaoCdaDTO debito, final Exception e) throws JsonProcessingException {
        log.error("CDA - Simulação do Lote de CDA - erro: {}\n{})", e.getMessage(),
                objectMapper.writeValueAsString(debito));
    }
}
