/*
 * Reverses (estorna) tax payments and can later reinstate them. estornarPagamento validates the
 * request, resolves the payments either from a search filter or from explicit selections, and
 * creates one EstornoPagamento per payment, grouping them in an EstornoPagamentoLote when more
 * than one is found. Each estorno marks every PagamentoDebito of the payment's boleto as reversed,
 * reopens parcelas left without an active payment and writes a note on the related débitos.
 * reabilitarEstorno clears those flags, pays the parcelas again unless the payment was underpaid,
 * and writes a matching note.
 */
package br.com.ralronex.tributos.service;

import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.tributos.domain.DebitoParcela;
import br.com.ralronex.tributos.domain.EstornoPagamento;
import br.com.ralronex.tributos.domain.EstornoPagamentoId;
import br.com.ralronex.tributos.domain.EstornoPagamentoItem;
import br.com.ralronex.tributos.domain.EstornoPagamentoItemId;
import br.com.ralronex.tributos.domain.EstornoPagamentoLote;
import br.com.ralronex.tributos.domain.EstornoPagamentoLoteItem;
import br.com.ralronex.tributos.domain.Pagamento;
import br.com.ralronex.tributos.domain.PagamentoDebito;
import br.com.ralronex.tributos.domain.PagamentoId;
import br.com.ralronex.tributos.dto.DebitoIdDTO;
import br.com.ralronex.tributos.dto.DetalheEstornoPagamentoDTO;
import br.com.ralronex.tributos.dto.pagamento.EstornoPagamentoDTO;
import br.com.ralronex.tributos.dto.pagamento.ReabilitacaoEstornoPagamentoDTO;
import br.com.ralronex.tributos.repository.EstornoPagamentoRepository;
import br.com.ralronex.tributos.security.SecurityUtils;
import br.com.ralronex.tributos.util.UsuarioUtils;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class EstornoPagamentoService extends CrudService<EstornoPagamento, EstornoPagamentoId> {
    private final EstornoPagamentoRepository estornoPagamentoRepository;

    /**
     * Supplies the entidade principal and the exercício atual, used both as keys for new estornos
     * and for the prior-year check.
     */
    private final ContextService contextService;
    private final PagamentoService pagamentoService;
    private final ValidaDataMovimentacaoService validaDataMovimentacaoService;
    private final PagamentoDebitoService pagamentoDebitoService;
    private final DebitoParcelaService debitoParcelaService;
    private final DebitoService debitoService;
    private final DebitoObservacaoService debitoObservacaoService;

    private final EstornoPagamentoLoteService estornoPagamentoLoteService;

    public EstornoPagamentoService(final EstornoPagamentoRepository estornoPagamentoRepository,
                                   final ContextService contextService,
                                   final PagamentoService pagamentoService,
                                   final ValidaDataMovimentacaoService validaDataMovimentacaoService,
                                   final PagamentoDebitoService pagamentoDebitoService,
                                   final DebitoParcelaService debitoParcelaService,
                                   final DebitoService debitoService,
                                   final DebitoObservacaoService debitoObservacaoService,
                                   final EstornoPagamentoLoteService estornoPagamentoLoteService) {
        this.estornoPagamentoRepository = estornoPagamentoRepository;
        this.contextService = contextService;
        this.pagamentoService = pagamentoService;
        this.validaDataMovimentacaoService = validaDataMovimentacaoService;
        this.pagamentoDebitoService = pagamentoDebitoService;
        this.debitoParcelaService = debitoParcelaService;
        this.debitoService = debitoService;
        this.debitoObservacaoService = debitoObservacaoService;
        this.estornoPagamentoLoteService = estornoPagamentoLoteService;
    }

    /**
     * Lists the estornos of one payment, identified by entidade, exercício do pagamento and
     * número, each mapped to a detail DTO; a payment with no estornos maps to an empty list.
     */
    public List<DetalheEstornoPagamentoDTO> getEstornoPagamentosById(final Long entidade,
                                                                     final Long exercicioPagamento,
                                                                     final Long pagamento) {
        final List<EstornoPagamento> estornoPagamento =
                estornoPagamentoRepository.findEstornoPagamentoByPagamento(entidade, exercicioPagamento, pagamento);

        return estornoPagamento.stream().map(DetalheEstornoPagamentoDTO::of).collect(Collectors.toList());
    }

    /**
     * Every check runs before any estorno is saved: selection shape, prior-year payments, movement
     * date, a non-empty result and the estorno date; any failure throws EloValidationException.
     */
    public void estornarPagamento(final EstornoPagamentoDTO estornoPagamentoDTO) {
        if (estornoPagamentoDTO.getTodosSelecionados()) {
            if (Objects.isNull(estornoPagamentoDTO.getFiltro())) {
                throw new EloValidationException("É obrigatório informar o filtro quando todos os pagamentos estiverem selecionados.");
            }
        } else if (estornoPagamentoDTO.getSelecionados().isEmpty()) {
            throw new EloValidationException("É obrigatório informar pelo menos um pagamento.");
        }

        final Long entidade = contextService.getEntidadePrincipal();
        final Long exercicio = contextService.getExercicioAtual();

        // Resolves the same payment set that is resolved again below and rejects the whole request
        // if any of them was paid in a year before the exercício atual.
        validaSeTemPagamentoAnteriorAoExercicioAtual(entidade, estornoPagamentoDTO);

        validaDataMovimentacaoService.validaMesEDia(entidade, estornoPagamentoDTO.getData());

        List<Pagamento> pagamentosParaEstornar = findPagamentosParaEstornar(entidade, estornoPagamentoDTO);

        if (pagamentosParaEstornar.isEmpty()) {
            throw new EloValidationException("Não foi possível encontrar pagamentos com os filtros informados.");
        }

        // Only a date strictly before a payment's dataMovimento is rejected, so an estorno dated
        // the same day as the latest movement passes.
        if (pagamentosParaEstornar.stream().anyMatch(pagamento -> estornoPagamentoDTO.getData().isBefore(pagamento.getDataMovimento()))) {
            throw new EloValidationException("A data do estorno deve ser maior que a data de lancamento de todos os pagamentos selecionados.");
        }

        // Exactly one payment yields a standalone estorno; two or more are each estornado and tied
        // together in a lote.
        if (pagamentosParaEstornar.size() == 1) {
            criarEstornoPagamento(entidade, exercicio, estornoPagamentoDTO, pagamentosParaEstornar.get(0));
        } else {
            criarEstornoPagamentoLote(entidade, exercicio, estornoPagamentoDTO, pagamentosParaEstornar);
        }
    }

    /**
     * In the selection branch the entidade of every PagamentoId comes from the caller, while
     * exercício and número come from each selection; the filter branch relies on the search alone.
     */
    private List<Pagamento> findPagamentosParaEstornar(final Long entidade, final EstornoPagamentoDTO estornoPagamentoDTO) {
        if (estornoPagamentoDTO.getTodosSelecionados()) {
            estornoPagamentoDTO.setTodosSelecionados(Boolean.TRUE);

            return pagamentoService.searchPagamentos(estornoPagamentoDTO.getFiltro());
        }

        final List<PagamentoId> pagamentoIds = estornoPagamentoDTO.getSelecionados().stream().map(selecionado -> {
            final PagamentoId pagamentoId = new PagamentoId();

            pagamentoId.setEntidade(entidade);
            pagamentoId.setExercicioPagamento(selecionado.getExercicio());
            pagamentoId.setPagamento(selecionado.getPagamento());

            return pagamentoId;
        }).collect(Collectors.toList());

        return pagamentoService.findAllById(pagamentoIds);
    }

    /**
     * The id built here sets only entidade and exercício; the estorno is saved first, and the
     * items and the débito note read the estorno number from the saved instance, after which a
     * second save persists the filled item collection.
     */
    private EstornoPagamento criarEstornoPagamento(final Long entidade,
                                                   final Long exercicio,
                                                   final EstornoPagamentoDTO estornoPagamentoDTO,
                                                   final Pagamento pagamento) {
        // Stops here, before anything is saved for this payment, if any of its débitos is already
        // estornado.
        validatePagamento(pagamento);

        final EstornoPagamentoId estornoPagamentoId = new EstornoPagamentoId();
        estornoPagamentoId.setEntidade(entidade);
        estornoPagamentoId.setExercicio(exercicio);

        final EstornoPagamento estornoPagamento = new EstornoPagamento();
        estornoPagamento.setId(estornoPagamentoId);
        estornoPagamento.setPagamento(pagamento);
        estornoPagamento.setDataEstorno(estornoPagamentoDTO.getData());
        estornoPagamento.setUsuario(UsuarioUtils.getUsuarioAise());
        estornoPagamento.setMotivoEstorno(estornoPagamentoDTO.getMotivoEstorno());
        // The estorno is booked to the same bank account that received the payment.
        estornoPagamento.setContaBancariaEstorno(pagamento.getContaBancaria().getContaBancaria());
        estornoPagamento.setIdProcesso(estornoPagamentoDTO.getNumeroProcesso());
        estornoPagamento.setExercicioProcesso(estornoPagamentoDTO.getAnoProcesso());
        estornoPagamento.setMotivoDeducao(estornoPagamentoDTO.getMotivoDeducao());
        
        EstornoPagamento saved = save(estornoPagamento, null);

        geraEstornoPagamentoItens(pagamento, saved);

        adicionaObservacaoDebito(saved, Boolean.TRUE);

        return save(saved, null);
    }

    /**
     * Each payment goes through criarEstornoPagamento, which validates and saves it on its own;
     * the lote and its items are saved only after the loop, so the lote lists every estorno
     * created for the request.
     */
    private EstornoPagamentoLote criarEstornoPagamentoLote(final Long entidade,
                                                           final Long exercicio,
                                                           final EstornoPagamentoDTO estornoPagamentoDTO,
                                                           final List<Pagamento> pagamentos) {
        EstornoPagamentoLote estornoPagamentoLote = new EstornoPagamentoLote();

        estornoPagamentoLote.setDataInclusao(estornoPagamentoDTO.getData());
        estornoPagamentoLote.setEntidade(entidade);
        estornoPagamentoLote.setMotivoEstorno(estornoPagamentoDTO.getMotivoEstorno());
        estornoPagamentoLote.setUsuario(SecurityUtils.getUserAise());
        estornoPagamentoLote.setIdProcesso(estornoPagamentoDTO.getNumeroProcesso());
        estornoPagamentoLote.setExercicioProcesso(estornoPagamentoDTO.getAnoProcesso());

        pagamentos.forEach(pagamento -> {
            final EstornoPagamento estornoPagamento = criarEstornoPagamento(entidade, exercicio, estornoPagamentoDTO, pagamento);

            final EstornoPagamentoLoteItem estornoPagamentoLoteItem = new EstornoPagamentoLoteItem();

            estornoPagamentoLoteItem.setEstornoPagamento(estornoPagamento);
            estornoPagamentoLoteItem.setLote(estornoPagamentoLote);

            estornoPagamentoLote.getItens().add(estornoPagamentoLoteItem);
        });

        return estornoPagamentoLoteService.save(estornoPagamentoLote, null);
    }

    /**
     * Looks at every PagamentoDebito of the payment's boleto; a single one with estorno true is
     * enough to reject, and the message names the payment as número/exercício, e.g. 12/E.
     */
    private void validatePagamento(final Pagamento pagamento) {
        if (pagamento.getPagamentoBoleto().getPagamentosDebito().stream().anyMatch(PagamentoDebito::getEstorno)) {
            throw new EloValidationException(String.format("O pagamento %d/%d já está estornado.", pagamento.getId().getPagamento(), pagamento.getId().getExercicioPagamento()));
        }
    }

    /**
     * Creates one EstornoPagamentoItem per PagamentoDebito, numbered 1, 2, 3 in iteration order;
     * the AtomicLong serves as a mutable counter the lambda can capture.
     */
    private void geraEstornoPagamentoItens(final Pagamento pagamento, final EstornoPagamento estorno) {
        final AtomicLong sequenciaEstornoPagamentoItem = new AtomicLong(1L);

        pagamento.getPagamentoBoleto().getPagamentosDebito().forEach(pagamentoDebito -> {
            final EstornoPagamentoItemId estornoPagamentoItemId = new EstornoPagamentoItemId();

            estornoPagamentoItemId.setEntidade(estorno.getId().getEntidade());
            estornoPagamentoItemId.setExercicio(estorno.getId().getExercicio());
            estornoPagamentoItemId.setEstorno(estorno.getId().getEstorno());
            estornoPagamentoItemId.setSequencia(sequenciaEstornoPagamentoItem.getAndIncrement());

            final EstornoPagamentoItem estornoPagamentoItem = new EstornoPagamentoItem();
            estornoPagamentoItem.setId(estornoPagamentoItemId);
            estornoPagamentoItem.setIdPagamentoBoleto(pagamento.getPagamentoBoleto().getId());
            estornoPagamentoItem.setIdDebitoParcelaTributo(pagamentoDebito.getId().getDebitoParcelaTributo().getId());
            estornoPagamentoItem.setEstornoPagamento(estorno);

            estorno.getEstornoPagamentoItems().add(estornoPagamentoItem);
            
            // The débito is flagged and saved before its parcela is rechecked, so the recheck
            // already sees this payment as reversed.
            pagamentoDebito.setEstorno(Boolean.TRUE);
            pagamentoDebito.setDataEstorno(estorno.getDataEstorno());
            
            pagamentoDebitoService.save(pagamentoDebito, null);
            
            updateSituacaoParcela(pagamento, pagamentoDebito);
        });

    }

    /**
     * Reopens the parcela only when no other non-estornado payment covers the same parcela
     * tributo; e.g. a parcela paid by two payments stays paid when just one of them is estornado.
     */
    private void updateSituacaoParcela(final Pagamento pagamento, final PagamentoDebito pagamentoDebito) {
        if (!pagamentoService.existePagamentoNaoEstornadoParaMesmaParcelaTributo(pagamento, pagamentoDebito.getId().getDebitoParcelaTributo())) {
            debitoParcelaService.abrirParcela(pagamentoDebito.getId().getDebitoParcelaTributo().getDebitoParcela());
        }
    }

    /**
     * Looks up the estorno or throws with its número, exercício and entidade; an estorno already
     * reabilitado is rejected, and the reinstatement date must pass the same movement-date check
     * as an estorno.
     */
    public EstornoPagamento reabilitarEstorno(final EstornoPagamentoId estornoPagamentoId, final ReabilitacaoEstornoPagamentoDTO reabilitacaDTO) {
        EstornoPagamento estornoPagamento = findById(estornoPagamentoId).orElseThrow(() -> new EloValidationException(String.format("Não foi possível encontrar o estorno %d no exercicio %d na entidade %d.", estornoPagamentoId.getEstorno(), estornoPagamentoId.getExercicio(), estornoPagamentoId.getEntidade())));

        if (estornoPagamento.getReabilitado()) {
            throw new EloValidationException("Não é permitido reabilitar pagamento habilitado.");
        }

        validaDataMovimentacaoService.validaMesEDia(estornoPagamento.getId().getEntidade(), reabilitacaDTO.getData());

        estornoPagamento.setReabilitado(Boolean.TRUE);
        estornoPagamento.setDataReabilitacao(reabilitacaDTO.getData());
        estornoPagamento.setMotivoReabilitacao(reabilitacaDTO.getMotivo());
        // Clears the estorno flag and date on every débito of the payment; the parcelas are marked
        // paid again only when the payment is not pagoAMenor, so an underpaid payment leaves them
        // as they are.
        estornoPagamento.getPagamento().getPagamentoBoleto().getPagamentosDebito().forEach(pagamentoDebito -> {
            pagamentoDebito.setEstorno(false);
            pagamentoDebito.setDataEstorno(null);

            if (!estornoPagamento.getPagamento().getPagoAMenor()) {
                DebitoParcela debitoParcela = pagamentoDebito.getId().getDebitoParcelaTributo().getDebitoParcela();
                debitoParcelaService.pagarParcela(debitoParcela);
            }
        });

        adicionaObservacaoDebito(estornoPagamento, Boolean.FALSE);

        return save(estornoPagamento, null);
    }

    /**
     * Writes the same note on every débito tied to the payment; with isEstorno true, estorno 3/E
     * of payment 12/E gives "Estorno de Pagamento 3/E do Pagamento 12/E. " followed by the motivo
     * do estorno, and with false the text gains the prefix "Reabilitação de " and ends with the
     * motivo de reabilitação.
     */
    private void adicionaObservacaoDebito(final EstornoPagamento estornoPagamento, final Boolean isEstorno) {
        final PagamentoId pagamentoId = estornoPagamento.getPagamento().getId();

        final List<DebitoIdDTO> debitosId = debitoService.findDebitosIdRelacionadosPagamento(pagamentoId.getEntidade(), pagamentoId.getExercicioPagamento(), pagamentoId.getPagamento());

        final String observacao = String.format("%sEstorno de Pagamento %d/%d do Pagamento %d/%d. %s",
                isEstorno ? "" : "Reabilitação de ",
                estornoPagamento.getId().getEstorno(), estornoPagamento.getId().getExercicio(),
                pagamentoId.getPagamento(), pagamentoId.getExercicioPagamento(),
                isEstorno ? estornoPagamento.getMotivoEstorno() : estornoPagamento.getMotivoReabilitacao());

        debitosId.forEach(debitoIdDTO -> debitoObservacaoService.save(debitoIdDTO, observacao));
    }

    /**
     * The error lists every offending payment as número/exercício joined by commas, e.g. "12/E,
     * 15/E".
     */
    private void validaSeTemPagamentoAnteriorAoExercicioAtual(final Long entidade, final EstornoPagamentoDTO dto){
        List<Pagamento> pagamentosDeExerciciosAnteriores = getPagamentoDeExerciciosAnteriores(entidade, dto);
        if (!pagamentosDeExerciciosAnteriores.isEmpty()) {
            throw new EloValidationException(String.format("Não é permitido estornar pagamento de exercícios anteriores. Pagamentos : %s", identificaPagamentoDeExerciciosAnteriores(pagamentosDeExerciciosAnteriores)));
        }
    }

    private List<Pagamento> getPagamentoDeExerciciosAnteriores(final Long entidade, final EstornoPagamentoDTO dto){
        return findPagamentosParaEstornar(entidade, dto)
                .stream()
                .filter(this::isPagamentoDeExercicioAnterior)
                .collect(Collectors.toList());
    }

    /**
     * Compares the calendar year of dataPagamento with the exercício atual, read anew for each
     * payment; a year one below the exercício is flagged, the same year is not.
     */
    private boolean isPagamentoDeExercicioAnterior(final Pagamento pagamento){
        return pagamento.getDataPagamento().getYear() < contextService.getExercicioAtual();
    }

    private String identificaPagamentoDeExerciciosAnteriores(final List<Pagamento> pagamentos){
        return pagamentos.stream().map(this::identificaPagamentoRespostaFront)
                .collect(Collectors.joining(", "));
    }
    private String identificaPagamentoRespostaFront(final Pagamento pagamento){
        PagamentoId id = pagamento.getId();
        return String.format("%s/%s", id.getPagamento(), id.getExercicioPagamento());
    }
}
