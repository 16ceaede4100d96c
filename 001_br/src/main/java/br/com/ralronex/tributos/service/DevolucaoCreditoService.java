/*
 * Builds, edits and confirms credit refunds for tax payments. createDevolucaoCredito turns a
 * summary DTO into a DevolucaoCredito, either new or loaded by id, and saveItens adds one item per
 * DTO entry. Each item gets one debit per balance row that the item repository returns for that
 * payment and registry. saveDevolucaoCredito and updateDevolucaoCredito persist that result.
 * confirmDevolucao later walks every debit, adds the refunded amount to the matching payment rows
 * and may move the parcel's situation. The situation AGUARDANDO gates both editing and
 * confirmation, and DEVOLVIDO marks a confirmed refund.
 */
package br.com.ralronex.tributos.service;

import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.tributos.domain.ContaBancaria;
import br.com.ralronex.tributos.domain.DebitoParcela;
import br.com.ralronex.tributos.domain.MotivoDeducao;
import br.com.ralronex.tributos.domain.PagamentoDebito;
import br.com.ralronex.tributos.domain.Pessoa;
import br.com.ralronex.tributos.domain.SituacaoDevolucaoCredito;
import br.com.ralronex.tributos.domain.TipoEventoSituacaoParcelaEnum;
import br.com.ralronex.tributos.domain.devolucaocredito.DevolucaoCredito;
import br.com.ralronex.tributos.domain.devolucaocredito.DevolucaoCreditoDebito;
import br.com.ralronex.tributos.domain.devolucaocredito.DevolucaoCreditoDebitoId;
import br.com.ralronex.tributos.domain.devolucaocredito.DevolucaoCreditoItem;
import br.com.ralronex.tributos.domain.devolucaocredito.DevolucaoCreditoItemId;
import br.com.ralronex.tributos.dto.devolucaocredito.DebitoDevolucaoCreditoItemDTO;
import br.com.ralronex.tributos.dto.devolucaocredito.DevolucaoCreditoRestituicaoDTO;
import br.com.ralronex.tributos.dto.devolucaocredito.DevolucaoCreditoRestituicaoResumoDTO;
import br.com.ralronex.tributos.repository.DebitoParcelaTributoRepository;
import br.com.ralronex.tributos.repository.DevolucaoCreditoItemRepository;
import br.com.ralronex.tributos.repository.DevolucaoCreditoRepository;
import br.com.ralronex.tributos.repository.PagamentoBoletoRepository;
import br.com.ralronex.tributos.repository.PagamentoDebitoRepository;
import br.com.ralronex.tributos.util.DateUtils;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

/**
 * Inherits findByRsql and the generic CRUD operations from CrudService, keyed by the Long id of
 * DevolucaoCredito.
 */
@Service
public class DevolucaoCreditoService extends CrudService<DevolucaoCredito, Long> {

    private final MotivoDeducaoService motivoDeducaoService;
    private final PessoaService pessoaService;
    private final CadastroGeralService cadastroGeralService;
    private final PagamentoService pagamentoService;
    private final DevolucaoCreditoRepository devolucaoCreditoRepository;
    private final ContaBancariaService contaBancariaService;
    private final DevolucaoCreditoItemRepository devolucaoCreditoItemRepository;
    private final DebitoParcelaTributoRepository debitoParcelaTributoRepository;
    private final PagamentoBoletoRepository pagamentoBoletoRepository;
    private final PagamentoDebitoRepository pagamentoDebitoRepository;
    private final SituacaoParcelaService situacaoParcelaService;
    private final DebitoParcelaService debitoParcelaService;

    public DevolucaoCreditoService(MotivoDeducaoService motivoDeducaoService, PessoaService pessoaService, CadastroGeralService cadastroGeralService, PagamentoService pagamentoService, DevolucaoCreditoItemRepository devolucaoCreditoItemRepository, DevolucaoCreditoRepository devolucaoCreditoItemRepository1, DevolucaoCreditoRepository devolucaoCreditoRepository, ContaBancariaService contaBancariaService, DevolucaoCreditoItemRepository devolucaoCreditoItemRepository2, DebitoParcelaTributoRepository debitoParcelaTributoRepository, PagamentoBoletoRepository pagamentoBoletoRepository, PagamentoDebitoRepository pagamentoDebitoRepository, SituacaoParcelaService situacaoParcelaService, DebitoParcelaService debitoParcelaService) {
        this.motivoDeducaoService = motivoDeducaoService;
        this.pessoaService = pessoaService;
        this.cadastroGeralService = cadastroGeralService;
        this.pagamentoService = pagamentoService;
        this.devolucaoCreditoRepository = devolucaoCreditoRepository;
        this.contaBancariaService = contaBancariaService;
        // The item repository field takes the later item repository parameter; getDebitos in
        // saveItens is called on it.
        this.devolucaoCreditoItemRepository = devolucaoCreditoItemRepository2;
        this.debitoParcelaTributoRepository = debitoParcelaTributoRepository;
        this.pagamentoBoletoRepository = pagamentoBoletoRepository;
        this.pagamentoDebitoRepository = pagamentoDebitoRepository;
        this.situacaoParcelaService = situacaoParcelaService;
        this.debitoParcelaService = debitoParcelaService;
    }

    /**
     * An absent search becomes an empty string before it reaches findByRsql. Page.map converts
     * each entity to a DTO and keeps the paging metadata.
     */
    public Page<DevolucaoCreditoRestituicaoDTO> getDevolucaoCreditos(Optional<String> search, Pageable pageable) {
        return this.findByRsql(search.orElse(""), pageable).map(DevolucaoCreditoRestituicaoDTO::from);
    }

    /**
     * Only builds item and debit entities and calls no save itself, so nothing is stored until the
     * caller persists the parent credit. Any failed lookup throws EloValidationException and
     * aborts the whole build.
     */
    public List<DevolucaoCreditoItem> saveItens(DevolucaoCreditoRestituicaoResumoDTO devolucaoCreditoRestituicaoDTO, DevolucaoCredito devolucaoCredito) {

        // The item counter starts at 1 on every call, so an update renumbers all items from 1.
        // AtomicLong is used only as a mutable counter that the lambda can change.
        AtomicLong sequenciaItem = new AtomicLong(1);

        List<DevolucaoCreditoItem> devolucaoCreditoItems = devolucaoCreditoRestituicaoDTO.getItens().stream()
                .map(item -> {
                    DevolucaoCreditoItem devolucaoCreditoItem = new DevolucaoCreditoItem();
                    DevolucaoCreditoItemId devolucaoCreditoItemId = new DevolucaoCreditoItemId();
                    // The registry is resolved from the item's tipoCadastro and cadastroGeral, and
                    // an unknown pair stops the build.
                    devolucaoCreditoItem.setCadastroGeral(cadastroGeralService.findByTipoCadastroAndCadastroGeral(item.getTipoCadastro(), item.getCadastroGeral())
                            .orElseThrow(() -> new EloValidationException("Cadastro Geral não encontrado.")));
                    devolucaoCreditoItem.setPagamento(pagamentoService.findPagamentoById(item.getEntidade(), item.getExercicioPagamento(), item.getPagamento()));
                    devolucaoCreditoItem.setValorDevolucao(item.getValorDevolucao());
                    devolucaoCreditoItem.setValorCorrecao(item.getValorCorrecao());
                    devolucaoCreditoItem.setValorCorrigido(item.getValorCorrigido());
                    devolucaoCreditoItem.setEntidade(item.getEntidade());
                    // The item key is the pair (parent credit, sequenciaItem). For two DTO items,
                    // the sequences are 1 and 2 in stream order.
                    devolucaoCreditoItemId.setSequenciaItem(sequenciaItem.getAndIncrement());
                    devolucaoCreditoItemId.setDevolucaoCredito(devolucaoCredito);
                    devolucaoCreditoItem.setId(devolucaoCreditoItemId);

                    // The debit counter is created per item, so the debit numbering restarts at 1
                    // for each item. With items holding 3 and 2 debits, the debit keys are 1,2,3
                    // and then 1,2.
                    AtomicLong sequenciaDebito = new AtomicLong(1);

                    List<DebitoDevolucaoCreditoItemDTO> devolucaoCreditoItemDTO = new ArrayList<>();
                    List<DevolucaoCreditoDebito> devolucaoCreditoDebitos = new ArrayList<>();
                    // Asks the item repository for the outstanding debits of this payment (entity,
                    // payment year, payment number) and registry. The type is passed as its
                    // numeric value.
                    devolucaoCreditoItemDTO = devolucaoCreditoItemRepository.getDebitos(item.getEntidade(),
                            item.getExercicioPagamento(),
                            item.getPagamento(),
                            item.getTipoCadastro().getValue(),
                            item.getCadastroGeral()
                    );
                    devolucaoCreditoItemDTO.forEach(debitoDto -> {
                        DevolucaoCreditoDebitoId devolucaoCreditoDebitoId = new DevolucaoCreditoDebitoId();
                        devolucaoCreditoDebitoId.setDevolucaoCreditoItem(devolucaoCreditoItem);
                        devolucaoCreditoDebitoId.setSequenciaDebito(sequenciaDebito.getAndIncrement());
                        DevolucaoCreditoDebito devolucaoCreditoDebito = new DevolucaoCreditoDebito();
                        devolucaoCreditoDebito.setId(devolucaoCreditoDebitoId);
                        // Both the original and the refunded value take the row's saldo, so each
                        // debit starts out refunding its whole balance.
                        devolucaoCreditoDebito.setValorOriginal(debitoDto.getSaldo());
                        devolucaoCreditoDebito.setValorDevolvido(debitoDto.getSaldo());
                        // Both the boleto payment and the tax parcel are loaded by the ids carried
                        // in the row. A missing one throws and the whole build stops.
                        devolucaoCreditoDebito.setPagamentoBoleto(pagamentoBoletoRepository.findById(debitoDto.getIdPagamentoBloqueto()).orElseThrow(() -> new EloValidationException("Pagamento Boleto não encontrado.")));
                        devolucaoCreditoDebito.setDebitoParcelaTributo(debitoParcelaTributoRepository.findById(debitoDto.getIdDebitoParcelaReceita()).orElseThrow(() -> new EloValidationException("Debito Parcela Tributo não encontrado.")));
                        devolucaoCreditoDebitos.add(devolucaoCreditoDebito);
                    });
                    devolucaoCreditoItem.setDebitos(devolucaoCreditoDebitos);
                    return devolucaoCreditoItem;
                }).collect(Collectors.toList());

        return devolucaoCreditoItems;
    }

    /**
     * With a null id a new entity is filled. Otherwise the stored credit is loaded and
     * overwritten. The result is returned unsaved for the callers to persist.
     */
    public DevolucaoCredito createDevolucaoCredito(DevolucaoCreditoRestituicaoResumoDTO devolucaoCreditoRestituicaoDTO, Long id) {
        DevolucaoCredito devolucaoCredito = new DevolucaoCredito();

        if (Objects.nonNull(id)) {
            devolucaoCredito = devolucaoCreditoRepository.findById(id)
                    .orElseThrow(() -> new EloValidationException(
                            String.format("Não foi possível encontrar devolução crédito com id '%d'.", id)));
            // A stored credit can be edited only while it is still AGUARDANDO.
            if (!SituacaoDevolucaoCredito.AGUARDANDO.equals(devolucaoCredito.getSituacao())) {
                throw new EloValidationException("Somente devoluções com a situação aguardando podem ser confirmadas");
            }
        }

        // The DTO's situation is compared as text with the description of AGUARDANDO. Any other
        // value, including null, is rejected for both new and existing credits.
        if (!SituacaoDevolucaoCredito.AGUARDANDO.getDescricao().equals(devolucaoCreditoRestituicaoDTO.getSituacao())) {
            throw new EloValidationException("Somente devoluções com a situação aguardando podem ser confirmadas");
        }

        // The related records are resolved by the id_2 keys that the DTO carries. A missing bank
        // account or person throws EloValidationException.
        MotivoDeducao motivoDeducao = motivoDeducaoService.findByMotivoId(devolucaoCreditoRestituicaoDTO.getMotivoDesconto().getId_2());
        ContaBancaria contaBancaria = contaBancariaService.findById(devolucaoCreditoRestituicaoDTO.getContaBancaria().getId_2()).orElseThrow(() -> new EloValidationException("Conta Bancaria não encontrado."));
        Pessoa pessoa = pessoaService.findById(devolucaoCreditoRestituicaoDTO.getPessoa().getId_2()).orElseThrow(() -> new EloValidationException("Pessoa não encontrado."));
        // The items are built before the header fields are set. They reference this same entity as
        // their parent key.
        List<DevolucaoCreditoItem> itens = saveItens(devolucaoCreditoRestituicaoDTO, devolucaoCredito);
        // The total refund value comes from the DTO's own getValorDevolucao, which receives the
        // DTO itself as its argument.
        BigDecimal valorDevolucao = devolucaoCreditoRestituicaoDTO.getValorDevolucao(devolucaoCreditoRestituicaoDTO);

        devolucaoCredito.setDataInclusao(devolucaoCreditoRestituicaoDTO.getDataInclusao());
        // The situation is always set to AGUARDANDO; a stored credit must already hold it.
        devolucaoCredito.setSituacao(SituacaoDevolucaoCredito.AGUARDANDO);
        devolucaoCredito.setData(devolucaoCreditoRestituicaoDTO.getData());
        devolucaoCredito.setContaBancaria(contaBancaria);
        devolucaoCredito.setMotivoDesconto(motivoDeducao);
        devolucaoCredito.setObservacao(devolucaoCreditoRestituicaoDTO.getObservacao());
        devolucaoCredito.setObsNotificacao(devolucaoCreditoRestituicaoDTO.getObsNotificacao());
        devolucaoCredito.setObsParecer(devolucaoCreditoRestituicaoDTO.getObsParecer());
        devolucaoCredito.setBancoCredito(devolucaoCreditoRestituicaoDTO.getBancoCredito());
        devolucaoCredito.setAgenciaCredito(devolucaoCreditoRestituicaoDTO.getAgenciaCredito());
        devolucaoCredito.setContaCredito(devolucaoCreditoRestituicaoDTO.getContaCredito());
        devolucaoCredito.setContaOperacao(devolucaoCreditoRestituicaoDTO.getContaOperacao());
        devolucaoCredito.setPessoaCredito(pessoa);
        // Replacing the contents through clear and addAll keeps the list object that the entity
        // already holds, instead of setting a new one. The old items are dropped and the
        // renumbered ones take their place.
        devolucaoCredito.getItens().clear();
        devolucaoCredito.getItens().addAll(itens);
        devolucaoCredito.setValorDevolucao(valorDevolucao);
        devolucaoCredito.setEntidade(devolucaoCreditoRestituicaoDTO.getEntidade());
        devolucaoCredito.setExercicio(devolucaoCreditoRestituicaoDTO.getExercicio());
        devolucaoCredito.setTipo(devolucaoCreditoRestituicaoDTO.getTipo());

        return devolucaoCredito;
    }

    public DevolucaoCredito saveDevolucaoCredito(DevolucaoCreditoRestituicaoResumoDTO devolucaoCreditoRestituicaoDTO) {
        // A null id makes createDevolucaoCredito build a new entity, so every call inserts a fresh
        // credit.
        return devolucaoCreditoRepository.save(createDevolucaoCredito(devolucaoCreditoRestituicaoDTO, null));
    }

    public DevolucaoCredito updateDevolucaoCredito(DevolucaoCreditoRestituicaoResumoDTO devolucaoCreditoRestituicaoDTO, Long id) {
        // The id must exist and be AGUARDANDO, or createDevolucaoCredito throws before anything is
        // saved.
        return devolucaoCreditoRepository.save(createDevolucaoCredito(devolucaoCreditoRestituicaoDTO, id));
    }

    /**
     * Validates the stored credit, applies every debit to the payments and parcels, then marks the
     * credit DEVOLVIDO. Each validation failure throws before any row is changed.
     */
    public DevolucaoCredito confirmDevolucao(Long id) {
        DevolucaoCredito devolucaoCredito = devolucaoCreditoRepository.findById(id).orElseThrow(() -> new EloValidationException("Devolução crédito não encontrado."));

        // The null check must come first because DateUtils.isVencido receives this date.
        if (Objects.isNull(devolucaoCredito.getData())) {
            throw new EloValidationException("É preciso adicionar uma data para a restituição!");
        }

        // Rejected when DateUtils.isVencido reports the refund date as past due, which the message
        // describes as not later than today.
        if (DateUtils.isVencido(devolucaoCredito.getData())) {
            throw new EloValidationException("A data de restituição deve ser maior que a data de hoje!");
        }

        // Confirmation is allowed only from AGUARDANDO, so a credit already marked DEVOLVIDO
        // cannot be applied twice.
        if (!devolucaoCredito.getSituacao().equals(SituacaoDevolucaoCredito.AGUARDANDO)) {
            throw new EloValidationException("Somente devoluções com a situação aguardando podem ser confirmadas");
        }

        devolucaoCredito.getItens().forEach(item -> {

            // For each debit, the payment rows are updated and saved before the parcel query in
            // updateSituacaoParcela runs.
            item.getDebitos().forEach(debito -> {

                /** Atualiza PagamentoDebito com o valor da devolução **/
                updateValorDevolvidoPagamentoDebito(debito);

                /** Update Parcela **/
                updateSituacaoParcela(item, debito);

            });
        });

        // The DEVOLVIDO state is set only after every debit has been processed without an
        // exception.
        devolucaoCredito.setSituacao(SituacaoDevolucaoCredito.DEVOLVIDO);
        devolucaoCreditoRepository.save(devolucaoCredito);
        return devolucaoCredito;
    }

    /**
     * The parcel changes only when the repository query confirms the refund for this boleto,
     * payment, registry and parcel.
     */
    private void updateSituacaoParcela(DevolucaoCreditoItem item, DevolucaoCreditoDebito debito) {

        // The query is keyed by the boleto id, the payment's entity and year, the registry type
        // value and number, and the debt, sub-debt and parcel numbers.
        Boolean devolucaoConfirmada = devolucaoCreditoRepository.confirmDevolucao(
                debito.getPagamentoBoleto().getId_2(),
                item.getPagamento().getId_2().getEntidade(),
                item.getPagamento().getId_2().getExercicioPagamento(),
                item.getCadastroGeral().getTipoCadastro().getValue(),
                item.getCadastroGeral().getCadastroGeral(),
                debito.getDebitoParcelaTributo().getDivida(),
                debito.getDebitoParcelaTributo().getSubDivida(),
                debito.getDebitoParcelaTributo().getParcela());

        /** Update Parcela **/
        if (Boolean.TRUE.equals(devolucaoConfirmada)) {
            // Boolean.TRUE.equals treats a null result the same as false, so the parcel is left
            // untouched in both cases.
            DebitoParcela debitoParcela = debito.getDebitoParcelaTributo().getDebitoParcela();
            // The new situation is derived from the ESTORNO_PAGAMENTO event applied to the
            // parcel's current situation, and the situation date is set to today.
            debitoParcela.setSituacaoDebito(situacaoParcelaService.getNovaSituacaoParcela(TipoEventoSituacaoParcelaEnum.ESTORNO_PAGAMENTO, debitoParcela.getSituacaoDebito()));
            debitoParcela.setDataSituacao(LocalDate.now());
            // debitoParcelaService.save is called with null as its second argument.
            debitoParcelaService.save(debitoParcela, null);
        }
    }

    /**
     * Adds this debit's refunded value to each payment row of its boleto whose key points at the
     * same tax parcel. For example, a row holding 10.00 and a debit of 25.50 ends at 35.50.
     */
    private void updateValorDevolvidoPagamentoDebito(DevolucaoCreditoDebito debito) {
            // Rows that belong to other parcels are filtered out, so they are neither changed nor
            // saved.
            List<PagamentoDebito> pagamentosDebito = debito.getPagamentoBoleto().getPagamentosDebito().stream()
                    .filter(pagamentoDebito -> pagamentoDebito.getId_2().getDebitoParcelaTributo().equals(debito.getDebitoParcelaTributo()))
                    .map(pagamentoDebito -> {
                        pagamentoDebito.setValorDevolvido(pagamentoDebito.getValorDevolvido().add(debito.getValorDevolvido()));
                        return pagamentoDebito;
                    }).collect(Collectors.toList());
            // Saves only the matched rows. When no row matches, the list is empty and nothing is
            // written.
            pagamentoDebitoRepository.saveAll(pagamentosDebito);
    }
}
