/*
 * Manages the items of a CalculoLoteImpressao and the carnê work done for each item.
 * createLoteImpressaoItem turns a list of LoteItemDTO into numbered, persisted items, and
 * findByLoteImpressaoId pages them back as DTOs. Carnê generation runs through saveCarne, which
 * asks CarneService for a carnê, links it to the item's CalculoCadastro and saves that cadastro;
 * saveDebitoCarne then records a DebitoCarne for the new carnê. The manual path adds validation
 * and an error check around this, and the batch path does not. Other methods find a cadastro's
 * carnê by its entidade, exercício and número to change boleto due dates, list its boletos or
 * delete it.
 */
package br.com.ralronex.tributos.calculo.service;

import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.core.rsql.RsqlUtils;
import br.com.ralronex.core.service.support.ReadOnlyService;
import br.com.ralronex.core.utils.ListUtils;
import br.com.ralronex.tributos.calculo.domain.Calculo;
import br.com.ralronex.tributos.calculo.domain.CalculoCadastro;
import br.com.ralronex.tributos.calculo.domain.CalculoFormaPagamento;
import br.com.ralronex.tributos.calculo.domain.CalculoLoteImpressao;
import br.com.ralronex.tributos.calculo.domain.CalculoLoteImpressaoItem;
import br.com.ralronex.tributos.calculo.domain.SituacaoCalculo;
import br.com.ralronex.tributos.calculo.dto.AlteracaoVencimentoParcelaDTO;
import br.com.ralronex.tributos.calculo.dto.CalculoLoteImpressaoItemDTO;
import br.com.ralronex.tributos.calculo.dto.LoteItemDTO;
import br.com.ralronex.tributos.calculo.exception.CalculoException;
import br.com.ralronex.tributos.calculo.repository.CalculoLoteImpressaoItemRepository;
import br.com.ralronex.tributos.domain.Bloqueto;
import br.com.ralronex.tributos.domain.BoletoDebito;
import br.com.ralronex.tributos.domain.Carne;
import br.com.ralronex.tributos.domain.CarneBoleto;
import br.com.ralronex.tributos.domain.CarneId;
import br.com.ralronex.tributos.domain.DebitoCarne;
import br.com.ralronex.tributos.domain.DebitoParcelaTributo;
import br.com.ralronex.tributos.domain.Divida;
import br.com.ralronex.tributos.dto.CarneDTO;
import br.com.ralronex.tributos.dto.ListasNecessariasCalculaAcrescimoDTO;
import br.com.ralronex.tributos.enums.SituacaoGeracaoCarne;
import br.com.ralronex.tributos.service.CarneService;
import br.com.ralronex.tributos.service.DebitoCarneService;
import br.com.ralronex.tributos.service.DebitoParcelaService;
import br.com.ralronex.tributos.service.integracaoboleto.IntegracaoBoletoRegistradoReceiver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.batch.core.BatchStatus;
import org.springframework.batch.core.StepExecution;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;

/**
 * Paged searches use getRepository and getEm inherited from ReadOnlyService, while single-item
 * lookups and saves use the injected calculoLoteImpressaoItemRepository.
 */
@Service
@Slf4j
public class CalculoLoteImpressaoItemService extends ReadOnlyService<CalculoLoteImpressaoItem, Long> {

    private final CalculoLoteImpressaoItemRepository calculoLoteImpressaoItemRepository;

    private final CarneService carneService;

    private final CalculoCadastroService calculoCadastroService;

    private final IntegracaoBoletoRegistradoReceiver integracaoBoletoRegistradoReceiver;

    private final DebitoParcelaService debitoParcelaService;

    private final DebitoCarneService debitoCarneService;

    /**
     * Used only by saveDebitoCarne, to get a Carne by its composite id without first querying for
     * it.
     */
    private final EntityManager entityManager;

    public CalculoLoteImpressaoItemService(CalculoLoteImpressaoItemRepository calculoLoteImpressaoItemRepository,
                                           CarneService carneService, CalculoCadastroService calculoCadastroService,
                                           IntegracaoBoletoRegistradoReceiver integracaoBoletoRegistradoReceiver,
                                           DebitoParcelaService debitoParcelaService,
                                           DebitoCarneService debitoCarneService, EntityManager entityManager) {
        this.calculoLoteImpressaoItemRepository = calculoLoteImpressaoItemRepository;
        this.carneService = carneService;
        this.calculoCadastroService = calculoCadastroService;
        this.integracaoBoletoRegistradoReceiver = integracaoBoletoRegistradoReceiver;
        this.debitoParcelaService = debitoParcelaService;
        this.debitoCarneService = debitoCarneService;
        this.entityManager = entityManager;
    }

    /**
     * Método responsável pela criação dos itens do lote de impressão.
     *
     * @param calculoLoteImpressao {@link CalculoLoteImpressao}.
     * @param loteItens {@link List<LoteItemDTO>}.
     * @return {@link List<CalculoLoteImpressaoItem>}.
     */
    public List<CalculoLoteImpressaoItem> createLoteImpressaoItem(CalculoLoteImpressao calculoLoteImpressao,
                                                                  List<LoteItemDTO> loteItens) {
        // Items are added in the same order as loteItens. An empty loteItens returns an empty list
        // and saves nothing.
        List<CalculoLoteImpressaoItem> loteImpressaoItens = new ArrayList<>();

        // Starts at zero and is incremented before each use, so items get ordem 1, 2, 3 and so on
        // in input order. AtomicLong gives the lambda a counter it can change, which a reassigned
        // local variable could not be.
        AtomicLong ordem = new AtomicLong();

        loteItens.forEach( loteItem -> {
            CalculoLoteImpressaoItem loteImpressaoItem = new CalculoLoteImpressaoItem();

            loteImpressaoItem.setCalculoLoteImpressao(calculoLoteImpressao);
            // Only the id of the cadastro is set here, not the CalculoCadastro entity itself.
            loteImpressaoItem.setIdCalculoCadastro(loteItem.getIdCalculoCadastro());
            loteImpressaoItem.setOrdem(ordem.incrementAndGet());

            loteImpressaoItens.add(loteImpressaoItem);
            // Each item is saved as soon as it is built, with one save per entry. The value save
            // returns is not kept, so the returned list holds the objects built here.
            calculoLoteImpressaoItemRepository.save(loteImpressaoItem);
        });

        return loteImpressaoItens;

    }

    /**
     * Método responsável pela busca dos itens de um lote.
     *
     * @param idLoteImpressao {@link Long}.
     * @param search {@link String}.
     * @param pageable {@link Pageable}.
     * @return {@link Page<CalculoLoteImpressaoItemDTO>}.
     */
    public Page<CalculoLoteImpressaoItemDTO> findByLoteImpressaoId(Long idLoteImpressao, String search, Pageable pageable) {
        // The caller's search is parsed on its own and ANDed as a specification, so no "or" or
        // parenthesis inside it can widen the result past this lote.
        String idClause = String.format("calculoLoteImpressao.id==%d", idLoteImpressao);
        Specification<CalculoLoteImpressaoItem> specification = RsqlUtils.createSpecFrom(getEm(), CalculoLoteImpressaoItem.class, idClause);

        // A null, empty or whitespace-only search leaves only the lote filter. The returned page
        // keeps the pageable's size and sort, and each entity is mapped with
        // CalculoLoteImpressaoItemDTO.of.
        return getRepository().findAll(StringUtils.isBlank(search) ? specification
                : specification.and(RsqlUtils.createSpecFrom(getEm(), CalculoLoteImpressaoItem.class, search)), pageable).map(CalculoLoteImpressaoItemDTO::of);
    }

    /**
     * Método responsável pela busca de item de lote de impressão pelo id.
     *
     * @param id {@link Long}
     * @return {@link CalculoLoteImpressaoItem}
     */
    public CalculoLoteImpressaoItem findItemById(Long id) {
        // Never returns null. A missing id ends in EloValidationException with the id in the
        // message, so callers use the result directly.
        return calculoLoteImpressaoItemRepository.findById(id).orElseThrow(
                () -> new EloValidationException(
                        String.format("Não foi encontrado item do lote de impressão com id %d.", id)
                )
        );
    }

    /**
     * Método responsável por salvar o carne de um calculo.
     *
     * @param calculoLoteImpressaoItem {@link CalculoLoteImpressaoItem}
     * @param parametrosAcrescimos {@link ListasNecessariasCalculaAcrescimoDTO}
     */
    private void saveCarne(CalculoLoteImpressaoItem calculoLoteImpressaoItem, ListasNecessariasCalculaAcrescimoDTO
            parametrosAcrescimos) {
        CalculoCadastro calculoCadastro = calculoLoteImpressaoItem.getCalculoCadastro();
        // The ordem passed is the lote's own ordem from getCalculoLoteImpressao(), not the item
        // ordem set in createLoteImpressaoItem. parametrosAcrescimos is null when this is reached
        // from gerarCarneManual.
        CarneDTO carneDTO = carneService.geraCarneCalculo(
                calculoCadastro,
                calculoLoteImpressaoItem.getCalculoLoteImpressao().getOrdem(),
                parametrosAcrescimos
        );

        // After vincularCarne the cadastro carries the generation result. gerarCarneManual reads
        // its situacaoCarne and erroEmissaoBoleto right after this call to detect a failure.
        calculoCadastro.vincularCarne(carneDTO);
        calculoCadastroService.save(calculoCadastro, null);
    }

    /**
     * Método responsável por gerar um carnê manualmente.
     *
     * @param id {@link Long}.
     * @return {@link CalculoLoteImpressaoItemDTO}.
     */
    public CalculoLoteImpressaoItemDTO gerarCarneManual(Long id) {
        CalculoLoteImpressaoItem calculoLoteImpressaoItem = findItemById(id);
        CalculoCadastro calculoCadastro = calculoLoteImpressaoItem.getCalculoCadastro();

        // Validation runs before any carnê is generated. A calculo in the wrong situação, or a
        // dívida with no forma de pagamento, stops the request before CarneService is called.
        validaGeracaoCarneManual(calculoCadastro);

        saveCarne(calculoLoteImpressaoItem, null);

        // A failed generation is reported only here, after saveCarne has already saved the
        // cadastro. The exception carries the cadastro's erroEmissaoBoleto text, and the calculo
        // situação update and DebitoCarne save below are skipped.
        if (SituacaoGeracaoCarne.ERRO.equals(calculoLoteImpressaoItem.getCalculoCadastro().getSituacaoCarne())) {
            throw new EloValidationException(String.format("Houve um erro na geração do carnê: %s",
                    calculoLoteImpressaoItem.getCalculoCadastro().getErroEmissaoBoleto()));
        }
        // Runs only after a successful generation, so the calculo moves to CARNE_GERADO when this
        // item was the last cadastro without a carnê number.
        atualizaSituacaoCalculoCasoTodosCarnesGerados(calculoCadastro.getCalculo());
        return saveDebitoCarne(calculoLoteImpressaoItem);
    }

    /**
     * Método responsável por gerar um carnê na step de geração.
     *
     * @param id {@link Long}
     * @param parametrosAcrescimos {@link ListasNecessariasCalculaAcrescimoDTO}
     * @return {@link CalculoLoteImpressaoItemDTO}
     */
    public CalculoLoteImpressaoItemDTO gerarCarneBatch(Long id, ListasNecessariasCalculaAcrescimoDTO parametrosAcrescimos) {
        CalculoLoteImpressaoItem calculoLoteImpressaoItem = findItemById(id);

        // Unlike gerarCarneManual, this path does no per-item validation, no ERRO check and no
        // calculo situação update. Checks for the whole calculo are in validaGeracaoCarneBatch.
        saveCarne(calculoLoteImpressaoItem, parametrosAcrescimos);

        return saveDebitoCarne(calculoLoteImpressaoItem);
    }

    /**
     * Método responsável por alterar o vencimento das parcelas.
     *
     * @param parcelas {@link List<AlteracaoVencimentoParcelaDTO>}
     */
    public void alterarVencimentoParcelas(Long idCalculoLoteImpressaoItem, List<AlteracaoVencimentoParcelaDTO> parcelas,
                                          StepExecution stepExecution) {
        // A null or empty list is rejected before any lookup.
        if (ListUtils.safeIsEmpty(parcelas)) {
            throw new EloValidationException("Nenhuma parcela para alterar");
        }

        CalculoLoteImpressaoItem calculoLoteImpressaoItem = Optional.ofNullable(this.findItemById(idCalculoLoteImpressaoItem))
                .orElseThrow(() -> new EloValidationException(
                        String.format("Não foi encontrado calculo lote impressão item para o id %d.", idCalculoLoteImpressaoItem)
                ));

        CalculoCadastro calculoCadastro = calculoLoteImpressaoItem.getCalculoCadastro();
        // The carnê is found through the entidade, exercício and número stored on the cadastro.
        // When no carnê has that id, the lookup below throws EloValidationException naming all
        // three.
        CarneId carneId = new CarneId(
                calculoCadastro.getEntidadeCarne(),
                calculoCadastro.getExercicioCarne(),
                calculoCadastro.getNumeroCarne()
        );

        Carne carne = carneService.findById(carneId).orElseThrow(
                () -> new EloValidationException(
                        String.format("Não foi encontrado o carnê com entidade %d, exercício %d e número %d.",
                                calculoCadastro.getEntidadeCarne(),
                                calculoCadastro.getExercicioCarne(),
                                calculoCadastro.getNumeroCarne()
                        )
                ));

        // Maps each regular boleto to the parcela number of its first débito; for example, boletos
        // for parcelas 1, 2 and 3 give {1→b1, 2→b2, 3→b3}, and the cota única boleto is left out.
        // A boleto with no débito throws here, outside the per-entry try, and aborts the whole
        // call. Two regular boletos with the same parcela make Collectors.toMap throw
        // IllegalStateException.
        final Map<Long, Bloqueto> boletosByParcelaSemCotaUnica = carne.getBoletos().stream()
                .map(CarneBoleto::getBoleto)
                .filter(b -> !b.isCotaUnica())
                .collect(Collectors.toMap(
                        b -> b.getDebitos().stream()
                                .findFirst()
                                .orElseThrow(() -> new EloValidationException(
                                        String.format("Nenhum débito encontrado para o boleto %d.", b.getId())
                                ))
                                .getId()
                                .getDebitoParcelaTributo()
                                .getParcela(),
                        Function.identity()
                ));

        for (AlteracaoVencimentoParcelaDTO dto : parcelas) {
            // A cota única entry takes the first cota única boleto of the carnê and ignores the
            // dto's parcela. Any other entry is looked up by parcela, which gives null when the
            // carnê has no boleto for it.
            final Bloqueto boletoAlterar = dto.getCotaUnica() ? carne.getBoletos().stream()
                    .map(CarneBoleto::getBoleto)
                    .filter(Bloqueto::isCotaUnica)
                    .findFirst()
                    .orElse(null) : boletosByParcelaSemCotaUnica.get(dto.getParcela());

            // Each entry is handled on its own. Any exception, validation ones included, is logged
            // and added to stepExecution when one is given, and the loop then goes on, so one bad
            // parcela does not stop the rest.
            try {
                DebitoParcelaTributo debitoParcelaTributo = boletoAlterar.getDebitos().stream()
                        .findFirst()
                        .orElseThrow(() -> new EloValidationException(
                                String.format("Nenhum débito encontrado para o boleto %d.", boletoAlterar.getId())
                        ))
                        .getId()
                        .getDebitoParcelaTributo();

                // Only a débito parcela whose situação is open may change. The message shows
                // parcela 0 for the cota única.
                if (!debitoParcelaTributo.getDebitoParcela().getSituacaoDebito().isAberto()) {
                    throw new EloValidationException(
                            String.format(
                                    "Não é possível alterar boleto para parcela não aberta. Débito %d, Parcela %d.",
                                    debitoParcelaTributo.getIdDebito(), boletoAlterar.isCotaUnica() ? 0 : debitoParcelaTributo.getParcela()
                            )
                    );
                }

                if (Objects.nonNull(boletoAlterar)) {
                    // The boleto's due date is changed through the integration receiver before the
                    // parcela's own vencimento is touched.
                    integracaoBoletoRegistradoReceiver.updateVencimentoBoleto(
                            boletoAlterar,
                            dto.getVencimento()
                    );

                    // For a regular boleto the parcela's vencimento is updated too, using the
                    // dto's parcela number. A cota única changes only its boleto.
                    if (!boletoAlterar.isCotaUnica()) {
                        debitoParcelaService.updateVencimentoParcela(
                                debitoParcelaTributo.getIdDebito(),
                                dto.getParcela(),
                                dto.getVencimento()
                        );
                    }
                }
            } catch (Exception e) {
                // The boleto id and old due date are logged as null when no boleto was found for
                // the entry.
                log.error( String.format("Erro ao alterar o vencimento do boleto %d, de %s para %s",
                        Objects.nonNull(boletoAlterar) ? boletoAlterar.getId() : null,
                        Objects.nonNull(boletoAlterar) ? boletoAlterar.getDataVencimento() : null,
                        dto.getVencimento() ), e
                );

                // With a null stepExecution the failure is only logged, so the caller receives no
                // exception for it.
                if (Objects.nonNull(stepExecution)) {
                    stepExecution.addFailureException(e);
                }
            }
        }
    }

    /**
     * Método responsável por buscar as parcelas de um cálculo.
     *
     * @param idCalculo {@link Long}
     * @return {@link List<AlteracaoVencimentoParcelaDTO>}
     */
    public List<AlteracaoVencimentoParcelaDTO> findParcelas(Long idCalculo) {
        // A null id is rejected before any query.
        if (Objects.isNull(idCalculo)) {
            throw new EloValidationException("É necessário informar o cálculo para pesquisar.");
        }

        // Only the first cadastro returned for the calculo is used. The result therefore lists the
        // boletos of that one carnê even when the calculo has more cadastros.
        CalculoCadastro calculoCadastro = calculoLoteImpressaoItemRepository.findAllCalculoCadastroInAnyLoteByCalculoId(idCalculo)
                .stream()
                .findFirst()
                .orElseThrow(() -> new EloValidationException(
                        String.format("Nenhum cadastro encontrado para o cálculo %d.", idCalculo)
                ));

        CarneId carneId = new CarneId(
                calculoCadastro.getEntidadeCarne(),
                calculoCadastro.getExercicioCarne(),
                calculoCadastro.getNumeroCarne()
        );

        Carne carne = carneService.findById(carneId)
                .orElseThrow(
                        () -> new EloValidationException(
                                String.format("Não foi encontrado o carnê com entidade %d, exercício %d e número %d.",
                                        calculoCadastro.getEntidadeCarne(),
                                        calculoCadastro.getExercicioCarne(),
                                        calculoCadastro.getNumeroCarne()
                                ))
                );

        // Every boleto of the carnê is passed, cota única included, in the order the carnê returns
        // them.
        return AlteracaoVencimentoParcelaDTO.of(
                carne.getBoletos()
                        .stream()
                        .map(CarneBoleto::getBoleto)
                        .collect(Collectors.toList())
        );
    }

    /**
     * Método responsável por atualizar o status do calculo se todos os carnês foram gerados.
     *
     * @param calculo {@link Calculo}.
     */
    private void atualizaSituacaoCalculoCasoTodosCarnesGerados(Calculo calculo) {
        // The same query as in findParcelas, used here to see every cadastro of the calculo across
        // lotes.
        final List<CalculoCadastro> cadastros = calculoLoteImpressaoItemRepository.findAllCalculoCadastroInAnyLoteByCalculoId(
                calculo.getId()
        );

        // A cadastro counts as done when it has a numeroCarne; for example, three cadastros where
        // one still lacks a number leave the situação unchanged. allMatch is true on an empty
        // list, so a calculo with no cadastro found is also set to CARNE_GERADO.
        if (cadastros.stream().allMatch(cadastro -> Objects.nonNull(cadastro.getNumeroCarne()))) {
            calculo.setSituacao(SituacaoCalculo.CARNE_GERADO);
        }
    }

    /**
     * Método responsável por validar a geração do carnê.
     *
     * @param calculoCadastro {@link CalculoCadastro}.
     */
    private void validaGeracaoCarneManual(CalculoCadastro calculoCadastro) {
        // The manual path checks the forma de pagamento only for this cadastro's dívida, while the
        // batch path checks every dívida of the calculo.
        validaSituacaoCalculo(calculoCadastro.getCalculo());
        validaFormasPagamento(calculoCadastro);
    }


    /**
     * Método responsável por definir se o calculo tem status para a geração do carnê.
     *
     * @param calculo {@link Calculo}
     */
    public void validaGeracaoCarneBatch(Calculo calculo) {
        validaSituacaoCalculo(calculo);
        validaFormasPagamentoTodasDividasDoCalculo(calculo);
    }

    /**
     * Método responsável por validar a situação do cálculo.
     *
     * @param calculo {@link Calculo}
     */
    private void validaSituacaoCalculo(Calculo calculo) {
        // Null when the calculo has no carnê job execution, which counts as not FAILED below.
        final BatchStatus batchStatus =  Objects.nonNull(calculo.getBatchJobExecutionCarne()) ?
                calculo.getBatchJobExecutionCarne().getStatus() : null;

        // Generation is allowed in three cases: LOTE_GERADO, ERRO_GERACAO_CARNE, or GERANDO_CARNE
        // whose job status is FAILED, so a failed job can be retried. GERANDO_CARNE with a
        // running, completed or missing job throws CalculoException. Any other situação throws
        // EloValidationException with its description.
        if (!SituacaoCalculo.LOTE_GERADO.equals(calculo.getSituacao()) &&
                !SituacaoCalculo.ERRO_GERACAO_CARNE.equals(calculo.getSituacao())) {

            if (SituacaoCalculo.GERANDO_CARNE.equals(calculo.getSituacao()) &&
                    !BatchStatus.FAILED.equals(batchStatus)) {

                throw new CalculoException(String.format("Os carnês do cálculo %d já estão sendo gerados. " +
                        "Por favor aguarde ou tente novamente.", calculo.getId()));
            } else if (!SituacaoCalculo.GERANDO_CARNE.equals(calculo.getSituacao())) {
                throw new EloValidationException(String.format("Não é possível gerar carnês para cálculo com " +
                        "situação %s.", calculo.getSituacao().getDescricao()));
            }
        }
    }

    /**
     * Método responsável por validar se existe forma de pagamento para os carnes.
     *
     * @param calculoCadastro {@link CalculoCadastro}.
     */
    private void validaFormasPagamento(CalculoCadastro calculoCadastro) {
        final List<CalculoFormaPagamento> formasPagamento = calculoCadastro.getCalculo().getFormasPagamento();

        // Compares the Divida of each forma's dividaFormaPagamento with equals. A calculo with no
        // formas at all also fails here.
        if (formasPagamento.stream().noneMatch(
                formaPagamento -> formaPagamento.getDividaFormaPagamento().getDivida().equals(calculoCadastro.getDivida())
        )) {
            throw new EloValidationException(String.format("Forma de pagamento não configurada para dívida %d.",
                    calculoCadastro.getDivida().getDivida()));
        }
    }

    /**
     * Método responsável por validar se há forma de pagamento configurada para todas as dividas do cálculo.
     *
     * @param calculo {@link Calculo}
     */
    private void validaFormasPagamentoTodasDividasDoCalculo(Calculo calculo) {
        // Collects every dívida of the calculo that no forma de pagamento refers to, comparing
        // Divida objects with equals.
        final List<Divida> dividasSemFormaDePagamento = calculo.getDividas()
                .stream()
                .filter(divida ->
                                calculo.getFormasPagamento()
                                        .stream()
                                        .noneMatch(formaPagamento -> formaPagamento.getDividaFormaPagamento().getDivida().equals(divida)
                                        )
                )
                .collect(Collectors.toList());

        if (!dividasSemFormaDePagamento.isEmpty()) {
            // All missing dívidas are reported at once. For example, dívidas 10 and 20 with only
            // 10 configured yield a message listing "20 - " followed by its descrição, with
            // entries joined by a comma and a space.
            throw new EloValidationException(String.format("É necessário configurar pelo menos uma forma de pagamento " +
                            "para as seguintes dívidas %s.",
                    dividasSemFormaDePagamento.stream().map(divida -> String.format("\"%d - %s\"", divida.getDivida(),
                            divida.getDescricao())).collect(Collectors.joining(", "))));
        }
    }

    /**
     * Método responsável por excluir o carne do cálculo.
     *
     * @param id {@link Long}
     */
    public void deleteCarne(Long id) {
        CalculoLoteImpressaoItem calculoLoteImpressaoItem = this.findItemById(id);
        CalculoCadastro calculoCadastro = calculoLoteImpressaoItem.getCalculoCadastro();
        // The carnê is deleted by its three key fields first. Only then are the carnê fields on
        // the cadastro cleared with limparCarne and the cadastro saved.
        carneService.deleteCarne(calculoCadastro.getEntidadeCarne(), calculoCadastro.getExercicioCarne(),
                calculoCadastro.getNumeroCarne());

        calculoCadastro.limparCarne();
        calculoCadastroService.save(calculoCadastro, null);
    }

    /**
     * Método responsável por salvar o débito do carnê
     *
     * @param calculoLoteImpressaoItem {@link CalculoLoteImpressaoItem}
     * @return {@link CalculoLoteImpressaoItemDTO}
     */
    private CalculoLoteImpressaoItemDTO saveDebitoCarne(CalculoLoteImpressaoItem calculoLoteImpressaoItem) {
        // The DTO is built before the DebitoCarne work, so it is returned even when that work
        // fails.
        CalculoLoteImpressaoItemDTO calculoLoteImpressao = CalculoLoteImpressaoItemDTO.of(calculoLoteImpressaoItem);

        try {
            // getReference does not load the carnê; it is loaded when getFormaPagamento walks its
            // boletos. A carnê that does not exist then raises an exception that the catch below
            // logs.
            Carne carne = entityManager.getReference(
                    Carne.class,
                    new CarneId(calculoLoteImpressao.getEntidadeCarne(), calculoLoteImpressao.getExercicioCarne(),
                            calculoLoteImpressao.getCarne())
            );

            if (Objects.nonNull(carne)) {
                DebitoCarne debitoCarne = new DebitoCarne();
                // The DebitoCarne id is the idDebito taken from the DTO. The forma de pagamento is
                // set only when all boletos agree on one.
                debitoCarne.setId(calculoLoteImpressao.getIdDebito());
                debitoCarne.setCarne(carne);
                debitoCarne.setFormaPagamento(getFormaPagamento(carne));

                debitoCarneService.save(debitoCarne, null);
            }
        } catch (Exception e) {
            // Any failure here is logged and not rethrown, so gerarCarneManual and gerarCarneBatch
            // still return their DTO when the DebitoCarne was not saved.
            log.error("Erro ao salvar débito do carne", e);
        }

        return calculoLoteImpressao;
    }

    /**
     * Método responsável por retornar a forma de pagamento do carnê.
     *
     * @param carne {@link Carne}
     * @return {@link Long}
     */
    private Long getFormaPagamento(Carne carne) {
        // Null boletos are skipped and their forma values are de-duplicated, so boletos with
        // formas 3, 3 and 5 give [3, 5].
        List<Long> formasDiferentes = carne.getBoletos().stream()
                .map(CarneBoleto::getBoleto)
                .filter(Objects::nonNull)
                .map(Bloqueto::getFormaPagamento)
                .distinct()
                .collect(Collectors.toList());

        // Exactly one distinct forma is returned, and none or several give null. With [3, 5] the
        // DebitoCarne gets no forma, while [3] gives 3.
        return formasDiferentes.size() != 1 ? null : formasDiferentes.get(0);
    }
}
