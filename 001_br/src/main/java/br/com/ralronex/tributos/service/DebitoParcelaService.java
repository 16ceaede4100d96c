/*
 * Reads and changes debt instalments (DebitoParcela) through DebitoParcelaRepository. Most
 * situation changes ask SituacaoParcelaService which situation follows a given event from the
 * current one, and save only when the resulting id differs. Paying or reopening an instalment then
 * also updates the related parcelamento contract through ParcelamentoService. Other methods clear
 * or set dívida ativa registry data on an instalment, append observations stamped with the current
 * user, and write a protest id onto the instalments of the debts linked to a document. Failures in
 * that last step are recorded against a batch job execution when one is given.
 */
package br.com.ralronex.tributos.service;

import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.tributos.domain.DebitoParcela;
import br.com.ralronex.tributos.domain.DebitoParcelaId;
import br.com.ralronex.tributos.domain.DebitoParcelaObservacao;
import br.com.ralronex.tributos.domain.DebitoParcelaObservacaoId;
import br.com.ralronex.tributos.domain.Documento;
import br.com.ralronex.tributos.domain.LivroParcelaTributo;
import br.com.ralronex.tributos.domain.SituacaoParcela;
import br.com.ralronex.tributos.domain.SituacaoParcelamento;
import br.com.ralronex.tributos.domain.TipoEventoSituacaoParcelaEnum;
import br.com.ralronex.tributos.domain.batch.BatchJobExecution;
import br.com.ralronex.tributos.domain.protesto.GeracaoProtestoErro;
import br.com.ralronex.tributos.dto.DebitoDetalheParcelasDTO;
import br.com.ralronex.tributos.dto.DebitoIdDTO;
import br.com.ralronex.tributos.dto.DebitoParcelaDTO;
import br.com.ralronex.tributos.dto.SituacaoLegal;
import br.com.ralronex.tributos.repository.DebitoParcelaRepository;
import br.com.ralronex.tributos.repository.GeracaoProtestoErroRepository;
import br.com.ralronex.tributos.security.SecurityUtils;

import java.time.LocalDate;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import lombok.AllArgsConstructor;

import org.springframework.batch.core.JobExecution;
import org.springframework.stereotype.Service;

/**
 * Lombok's AllArgsConstructor generates one constructor taking all five fields, so Spring injects
 * every collaborator through it.
 */
@Service
@AllArgsConstructor
public class DebitoParcelaService extends CrudService<DebitoParcela, DebitoParcelaId> {

    private DebitoParcelaRepository debitoParcelaRepository;

    private SituacaoParcelaService situacaoParcelaService;

    private ParcelamentoService parcelamentoService;

    private DocumentoItemDividaAtivaService documentoItemDividaAtivaService;

    private GeracaoProtestoErroRepository geracaoProtestoErroRepository;


    /**
     * The lookup by debt id and instalment number is checked for null here, so a missing
     * instalment becomes a validation error instead of a failed save. Only the due date changes,
     * and the persisted entity is returned.
     */
    public DebitoParcela updateVencimentoParcela(final Long idDebito, final Long idParcela, final LocalDate novoVencimento) {
        var parcela = findDebitoParcelaByIdDebitoAndParcela(idDebito, idParcela);
        if (Objects.isNull(parcela)) {
            throw new EloValidationException("Não foi possível encontrar a parcela para atualização");
        }
        parcela.setDataVencimento(novoVencimento);
        return debitoParcelaRepository.save(parcela);
    }

    /**
     * Which fields are copied from the DTO is decided by DebitoParcela.updateDadosParcelas; this
     * method only locates the row and persists it.
     */
    public DebitoParcela updateParcela(final DebitoDetalheParcelasDTO debitoDetalheParcelasDTO) {
        var parcela = findDebitoParcelaByIdDebitoAndParcela(debitoDetalheParcelasDTO.getId(), debitoDetalheParcelasDTO.getParcela());
        if (Objects.isNull(parcela)) {
            throw new EloValidationException("Não foi possível encontrar a parcela para atualização");
        }
        parcela.updateDadosParcelas(debitoDetalheParcelasDTO);
        return debitoParcelaRepository.save(parcela);
    }

    /**
     * The same DTO is applied to every instalment of the debt within the parcelaInicio–parcelaFim
     * range the repository query selects. An empty result throws before anything is changed.
     * Otherwise saveAll writes the whole batch.
     */
    public List<DebitoParcela> updateParcelas(final DebitoDetalheParcelasDTO debitoDetalheParcelasDTO) {
        var parcelas = debitoParcelaRepository.findParcelasByDebitoIdAndIdParcelaBetween(debitoDetalheParcelasDTO.getId(),
                debitoDetalheParcelasDTO.getParcelaInicio(), debitoDetalheParcelasDTO.getParcelaFim());
        if (parcelas.isEmpty()) {
            throw new EloValidationException("Não foram encontradas as parcelas para atualização");
        }
        parcelas.forEach(item -> item.updateDadosParcelas(debitoDetalheParcelasDTO));
        return debitoParcelaRepository.saveAll(parcelas);
    }

    public List<DebitoParcela> findByIdIn(final List<DebitoParcelaId> debitoParcelaIds) {
        return debitoParcelaRepository.findByIdIn(debitoParcelaIds);
    }

    /**
     * Resolves through the base class repository rather than debitoParcelaRepository.
     */
    @Override
    public Optional<DebitoParcela> findById(DebitoParcelaId id) {
        return getCrudRepository().findById(id);
    }

    /**
     * Unpacks the six debt key parts plus the instalment number. Both callers are reversal
     * operations, so an absent instalment fails with a message about estorno.
     */
    private DebitoParcela findByDebitoParcela(final DebitoIdDTO idDebito, final Long parcela) {
        return findByDebitoParcela(idDebito.getEntidade(), idDebito.getExercicio(), idDebito.getTipoCadastro(), idDebito.getCadastroGeral(),
                        idDebito.getDivida(), idDebito.getSubDivida(), parcela)
                .orElseThrow(() -> new EloValidationException("Não foi possível encontrar a parcela para estorno."));
    }

    public Optional<DebitoParcela> findByDebitoParcela(final Long entidade, final Long exercicio,
                                                       final Long tipoCadastro, final Long cadastroGeral, final Long divida,
                                                       final Long subDivida, final Long parcela) {
        return debitoParcelaRepository.findByDebitoParcela(entidade, exercicio, tipoCadastro, cadastroGeral,
                divida, subDivida, parcela);
    }

    public List<DebitoParcela> findByDebitoAndAberto(final Long entidade, final Long exercicio,
                                                     final Long tipoCadastro, final Long cadastroGeral,
                                                     final Long divida, final Long subDivida) {
        return debitoParcelaRepository.findByDebitoAndAberto(entidade, exercicio, tipoCadastro, cadastroGeral,
                divida, subDivida);
    }

    /**
     * Only the ids in the DTO are used, and the legal situation is always forced to DIVIDA_ATIVA.
     */
    public void updateSituacaoLegalParcela(final DebitoParcelaDTO debitoParcelaDTO) {
        var debitoParcela = findDebitoParcelaByIdDebitoAndParcela(debitoParcelaDTO.getIdDebito(), debitoParcelaDTO.getParcela());
        if (Objects.isNull(debitoParcela)) {
            throw new EloValidationException("Não foi possível encontrar a parcela para atualização");
        }
        debitoParcela.setSituacaoLegal(SituacaoLegal.DIVIDA_ATIVA);
        debitoParcelaRepository.save(debitoParcela);
    }

    /**
     * This helper does not throw. Its callers test the result for null themselves.
     */
    private DebitoParcela findDebitoParcelaByIdDebitoAndParcela(final Long idDebito, Long parcela) {
        return debitoParcelaRepository.findParcelasByDebitoIdAndIdParcela(idDebito, parcela);
    }

    /**
     * When the PAGAMENTO event leaves the situation id unchanged, nothing is saved and the
     * contract is untouched, so a repeated payment is a no-op. On a change, the situation date
     * becomes today, the instalment is saved, and only then is the parcelamento checked for
     * quitação. The current situation must be non-null, because its id is read.
     */
    public void pagarParcela(DebitoParcela debitoParcela) {
        SituacaoParcela situacaoParcela = situacaoParcelaService.getNovaSituacaoParcela(
               TipoEventoSituacaoParcelaEnum.PAGAMENTO, debitoParcela.getSituacaoDebito());
        if (!debitoParcela.getSituacaoDebito().getId().equals(situacaoParcela.getId())) {
            debitoParcela.setSituacaoDebito(situacaoParcela);
            debitoParcela.setDataSituacao(LocalDate.now());
            debitoParcelaRepository.save(debitoParcela);
            quitarContratoParcelamento(debitoParcela);
        }
    }


    /**
     * An instalment whose current situation reports isAberto() as FALSE is left alone. The
     * PAGO_POR_PIX transition otherwise mirrors pagarParcela, but it does not try to settle the
     * parcelamento.
     */
    public void pagarParcelaWebHookPix(DebitoParcela debitoParcela) {
        if(Objects.nonNull(debitoParcela.getSituacaoDebito()) && Boolean.FALSE.equals(debitoParcela.getSituacaoDebito().isAberto())) {
            return;
        }
        SituacaoParcela situacaoParcela = situacaoParcelaService.getNovaSituacaoParcela(
                TipoEventoSituacaoParcelaEnum.PAGO_POR_PIX, debitoParcela.getSituacaoDebito());
        if (!debitoParcela.getSituacaoDebito().getId().equals(situacaoParcela.getId())) {
            debitoParcela.setSituacaoDebito(situacaoParcela);
            debitoParcela.setDataSituacao(LocalDate.now());
            debitoParcelaRepository.save(debitoParcela);
        }
    }

    /**
     * Uses the INSCRICAO event to reach the open situation. A real change also reverts a settled
     * parcelamento to ABERTO.
     */
    public void abrirParcela(DebitoParcela debitoParcela) {
        SituacaoParcela situacaoParcelaAberta = situacaoParcelaService.getNovaSituacaoParcela(
                TipoEventoSituacaoParcelaEnum.INSCRICAO, debitoParcela.getSituacaoDebito());
        if (!debitoParcela.getSituacaoDebito().getId().equals(situacaoParcelaAberta.getId())) {
            debitoParcela.setSituacaoDebito(situacaoParcelaAberta);
            debitoParcela.setDataSituacao(LocalDate.now());
            debitoParcelaRepository.save(debitoParcela);
            reabrirParcelamentoQuitado(debitoParcela);
        }
    }

    /**
     * The QUITADO situation is set on a new object with a hand-set id 4 rather than loaded.
     * Nothing happens when ParcelamentoService finds no contract available for settlement.
     */
    private void quitarContratoParcelamento(DebitoParcela debitoParcela) {
        parcelamentoService.findParcelamentoDisponivelParaQuitacao(debitoParcela).ifPresent(parcelamento -> {
            SituacaoParcelamento situacaoParcelamento = new SituacaoParcelamento();
            situacaoParcelamento.setId(4L);
            situacaoParcelamento.setDescricao("QUITADO");
            parcelamento.setSituacao(situacaoParcelamento);
            parcelamentoService.save(parcelamento, null);
        });
    }

    /**
     * This is the mirror of quitarContratoParcelamento: a settled contract found for the
     * instalment gets a new situation object with id 1 and description ABERTO.
     */
    private void reabrirParcelamentoQuitado(DebitoParcela debitoParcela) {
        parcelamentoService.findParcelamentoQuitadoByParcelaTributo(debitoParcela).ifPresent(parcelamento -> {
            SituacaoParcelamento situacaoParcelamento = new SituacaoParcelamento();
            situacaoParcelamento.setId(1L);
            situacaoParcelamento.setDescricao("ABERTO");
            parcelamento.setSituacao(situacaoParcelamento);
            parcelamentoService.save(parcelamento, null);
        });
    }

    /**
     * A paid instalment keeps its current situation and nothing is saved. Otherwise the book, book
     * year, page and inscription number are cleared, the legal situation returns to NO_EXERCICIO,
     * and the situation follows the ESTORNO_BAIXA_INSCRICAO_DIVIDA_ATIVA event. The situation date
     * is not updated here.
     */
    public void estornoParcelaLivroDividaAtiva(final LivroParcelaTributo livroParcelaTributo,
                                               final DebitoIdDTO idDebito) {
        DebitoParcela parcela = findByDebitoParcela(idDebito, livroParcelaTributo.getId().getDebitoParcelaTributo().getParcela());
        boolean isPago = parcela.getSituacaoDebito().isPago();
        SituacaoParcela novaSituacaoParcela = !isPago ? situacaoParcelaService.getNovaSituacaoParcela(
                TipoEventoSituacaoParcelaEnum.ESTORNO_BAIXA_INSCRICAO_DIVIDA_ATIVA, parcela.getSituacaoDebito()) :
                parcela.getSituacaoDebito();

        if (Boolean.FALSE.equals(isPago)) {
            parcela.setLivro(null);
            parcela.setExercicioLivro(null);
            parcela.setSituacaoLegal(SituacaoLegal.NO_EXERCICIO);
            parcela.setNumeroFolha(null);
            parcela.setNumeroInscricao(null);
            parcela.setSituacaoDebito(novaSituacaoParcela);
            debitoParcelaRepository.save(parcela);
        }
    }

    /**
     * Always targets instalment 1 of the consolidated debt. BAIXA_CANCELAMENTO is applied without
     * comparing ids, so the row is saved even when its situation does not change.
     */
    public void estornoParcelaLivroDividaAtivaEnglobado(final DebitoIdDTO idDebitoEnglobado) {
        DebitoParcela parcela = findByDebitoParcela(idDebitoEnglobado, 1L);
        parcela.setSituacaoDebito(situacaoParcelaService.getNovaSituacaoParcela(
                TipoEventoSituacaoParcelaEnum.BAIXA_CANCELAMENTO, parcela.getSituacaoDebito()));
        debitoParcelaRepository.save(parcela);
    }


    /**
     * The target situation is supplied by the caller. The observation is created only when the
     * situation actually changes, and it reaches the database through the instalment's own save,
     * as part of its observacoes collection.
     */
    public void updateDebitoParcelaPagamentoTotem(DebitoParcela debitoParcela, SituacaoParcela situacaoParcelaPagoTotem,
                                                  String observacao) {
        if (!debitoParcela.getSituacaoDebito().getId().equals(situacaoParcelaPagoTotem.getId())) {
            debitoParcela.setSituacaoDebito(situacaoParcelaPagoTotem);
            debitoParcela.setDataSituacao(LocalDate.now());
            DebitoParcelaObservacaoId debitoParcelaObservacaoId = DebitoParcelaObservacaoId.create(debitoParcela);
            DebitoParcelaObservacao parcelaObservacao = new DebitoParcelaObservacao();
            parcelaObservacao.setId(debitoParcelaObservacaoId);
            parcelaObservacao.setDataInclusao(LocalDate.now());
            parcelaObservacao.setUsuario(SecurityUtils.getUserAise());
            parcelaObservacao.setObservacao(observacao);
            debitoParcela.getObservacoes().add(parcelaObservacao);
            debitoParcelaRepository.save(debitoParcela);
        }
    }

    /**
     * Unlike the totem update, this always appends an observation and saves, whatever the
     * instalment's situation.
     */
    public void addDescricaoDebitoParcelaPagamento(DebitoParcela debitoParcela, String observacao) {
            DebitoParcelaObservacaoId debitoParcelaObservacaoId = DebitoParcelaObservacaoId.create(debitoParcela);
            DebitoParcelaObservacao parcelaObservacao = new DebitoParcelaObservacao();
            parcelaObservacao.setId(debitoParcelaObservacaoId);
            parcelaObservacao.setDataInclusao(LocalDate.now());
            parcelaObservacao.setUsuario(SecurityUtils.getUserAise());
            parcelaObservacao.setObservacao(observacao);
            debitoParcela.getObservacoes().add(parcelaObservacao);
            debitoParcelaRepository.save(debitoParcela);
    }

    public List<DebitoParcela> findByIdPeticao(Long idPeticao) {
        return debitoParcelaRepository.findByIdPeticao(idPeticao);
    }

    /**
     * Each dívida ativa item of the document contributes every instalment of its debt, with one
     * save per instalment. For example, two items whose debts have 3 and 2 instalments give 5
     * saves. The first exception ends the loop.
     */
    public void updateParcelaProtesto(Documento documento, Long idProtesto, JobExecution jobExecution) {
        var documentoItemDividaAtivas = documentoItemDividaAtivaService.findByDocumentoId(documento.getId());
        try {
            documentoItemDividaAtivas.forEach(cda -> cda.getDebito().getParcelas().forEach(parcela -> {
                parcela.setIdProtesto(idProtesto);
                parcela.setDataSituacao(LocalDate.now());
                debitoParcelaRepository.save(parcela);
            }));
        } catch (Exception ex) {
            // With no jobExecution, the error is rethrown to the caller as a validation error.
            if (!Objects.nonNull(jobExecution)) {
                throw new EloValidationException(String.format("Erro ao atualizar parcelas da CDA %d. %s", documento.getId(), ex.getMessage()));
            }
            // In a batch run, the failure is stored as a GeracaoProtestoErro linked to the job
            // execution, and the method returns normally so the job can continue.
            GeracaoProtestoErro geracaoProtestoErro = new GeracaoProtestoErro();
            geracaoProtestoErro.setErro(String.format("Erro ao atualizar parcelas da CDA %d. %s", documento.getId(), ex.getMessage()));
            geracaoProtestoErro.setBatchJobExecutionSimulacao(BatchJobExecution.of(jobExecution));
            geracaoProtestoErroRepository.save(geracaoProtestoErro);
        }

    }
}
