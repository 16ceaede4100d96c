/*
 * Maintains the active-debt items attached to a document in two flows: unlinking the items of one
 * debit installment, and recalculating fine, correction and interest on the remaining items for a
 * reference date. Both flows load the document through DocumentoService and throw
 * DocumentoNotFoundException when it is absent. They then change the document's item collection in
 * memory, record a history entry per affected item through CertidaoDividaAtivaHistoricoService,
 * and persist the whole document last. The recalculation flow also copies the new values into any
 * matching lot detail records, saving them before the document.
 */
package br.com.ralronex.tributos.service;

import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.tributos.domain.DebitoParcelaTributo;
import br.com.ralronex.tributos.domain.Documento;
import br.com.ralronex.tributos.domain.DocumentoItemDividaAtiva;
import br.com.ralronex.tributos.domain.DocumentoItemDividaAtivaId;
import br.com.ralronex.tributos.domain.FormaPagamento;
import br.com.ralronex.tributos.domain.SituacaoDocumento;
import br.com.ralronex.tributos.domain.documento.cda.LoteCdaItemDetalhe;
import br.com.ralronex.tributos.dto.DocumentoDTO;
import br.com.ralronex.tributos.dto.DocumentoDividaAtivaDTO;
import br.com.ralronex.tributos.dto.ListasNecessariasCalculaAcrescimoDTO;
import br.com.ralronex.tributos.dto.acrescimo.AcrescimoCdaDTO;
import br.com.ralronex.tributos.dto.acrescimo.AcrescimoDTO;
import br.com.ralronex.tributos.dto.documento.cda.AtualizaItensParcelasDTO;
import br.com.ralronex.tributos.dto.documento.cda.DeleteCDAItemDTO;
import br.com.ralronex.tributos.repository.DebitoParcelaTributoRepository;
import br.com.ralronex.tributos.repository.DocumentoItemDividaAtivaRepository;
import br.com.ralronex.tributos.repository.DocumentoRepository;
import br.com.ralronex.tributos.service.acrescimo.calculo.CalculoAcrescimoService;
import br.com.ralronex.tributos.service.documento.cda.LoteCdaItemDetalheService;
import br.com.ralronex.tributos.service.exception.DocumentoNotFoundException;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class DocumentoItemDividaAtivaService extends CrudService<DocumentoItemDividaAtiva, DocumentoItemDividaAtivaId> {

    private final DocumentoItemDividaAtivaRepository documentoItemDividaAtivaRepository;
    private final DocumentoService documentoService;
    private final DocumentoRepository documentoRepository;
    private final FormaPagamentoService formaPagamentoService;
    private final CalculoAcrescimoService calculoAcrescimoService;
    private final CertidaoDividaAtivaHistoricoService certidaoDividaAtivaHistoricoService;
    private final DebitoParcelaTributoRepository debitoParcelaTributoRepository;
    private final LoteCdaItemDetalheService loteCdaItemDetalheService;

    /**
     * Unlinks the items that match the installment key in the DTO and returns the document as
     * saved by DocumentoService. It refuses when the document's registry is logically deleted or
     * when the entity has at most one grouped installment.
     */
    public Documento removerVinculo(final DeleteCDAItemDTO deleteCDAItemDTO) {

        final Documento documento = Optional.ofNullable(documentoService.findOne(deleteCDAItemDTO.getIdDocumento()))
            .orElseThrow(() -> new DocumentoNotFoundException(deleteCDAItemDTO.getIdDocumento()));

        // Checked before anything is read or deleted; the message joins the registry type value
        // and registry number, e.g. type 1 and registry 123 give "1-123".
        if (documento.getCadastroGeral().getExclusaoLogica()) {
            throw new EloValidationException(String.format("O cadastro %d-%d está em exclusão lógica.",
                documento.getCadastroGeral().getTipoCadastro().getValue(),
                documento.getCadastroGeral().getCadastroGeral()));
        }

        // Built before any removal, so the grouping below counts installments as they stand before
        // unlinking.
        final DocumentoDTO documentoDTO = DocumentoDTO.fromWithDocumentoItemDividaAtivas(documento);

        // Only items the repository returns for this exact installment key are touched; if it
        // returns none, nothing is deleted, yet the document is still saved.
        List<DocumentoItemDividaAtiva> documentosItemDividaAtivaParaRemover =
            this.documentoItemDividaAtivaRepository.findByDebitoParcela(deleteCDAItemDTO.getEntidade(),
                deleteCDAItemDTO.getExercicio(),
                deleteCDAItemDTO.getTipoCadastro(),
                deleteCDAItemDTO.getCadastroGeral(),
                deleteCDAItemDTO.getDivida(),
                deleteCDAItemDTO.getSubDivida(),
                deleteCDAItemDTO.getParcela());

        final List<DocumentoDividaAtivaDTO> documentoDividaAtivaAgrupados =
            documentoDTO.agruparDocumentosDividaAtivaPorParcela(deleteCDAItemDTO.getEntidade());

        // Zero or one installment group for the entity is rejected, e.g. two groups pass and one
        // fails, so a document is never left without an installment by this method.
        if (documentoDividaAtivaAgrupados.size() <= 1) {
            throw new EloValidationException("Não é possível remover o vínculo se houver apenas uma parcela");
        }

        documentosItemDividaAtivaParaRemover.forEach(itemDividaAtiva -> {
            // Per item, the petition item rows keyed by the item's five-part id are deleted first,
            // then the removal is logged with the document and the item.
            this.documentoItemDividaAtivaRepository.deleteDocumentoItemPeticaoByDocumentoItemDividaAtivaId(
                itemDividaAtiva.getId().getEntidade(),
                itemDividaAtiva.getId().getExercicio(),
                itemDividaAtiva.getId().getTipoDocumento(),
                itemDividaAtiva.getId().getDocumento(),
                itemDividaAtiva.getId().getSequenciaItem()
            );
            this.certidaoDividaAtivaHistoricoService.salvaHistoricoOperacaoRemocaoDebito(documento, itemDividaAtiva);
        });

        // removeAll matches by the items' equals, so the in-memory list shrinks only for entities
        // comparing equal to those held by the document; the change is persisted by the save
        // below.
        documento.getDocumentoItemDividaAtivas().removeAll(documentosItemDividaAtivaParaRemover);

        return this.documentoService.save(documento, null);
    }

    public Documento atualizaItensParcelas(
        final Long idDocumento,
        final AtualizaItensParcelasDTO atualizaItensParcelasDTO
    ) {
        // Passes null lists, so the three-argument version builds its own calculation lists.
        return atualizaItensParcelas(idDocumento, atualizaItensParcelasDTO, null);
    }

    /**
     * Drops items that are no longer open, then either cancels an emptied document or recalculates
     * surcharges for each remaining item, and finally flushes the document.
     */
    public Documento atualizaItensParcelas(
        final Long idDocumento,
        final AtualizaItensParcelasDTO atualizaItensParcelasDTO,
        final ListasNecessariasCalculaAcrescimoDTO listas
    ) {
        final Documento documento = Optional.ofNullable(documentoService.findOne(idDocumento))
            .orElseThrow(() -> new DocumentoNotFoundException(idDocumento));

        // Items returned here are removed from the collection before recalculation, so they are
        // neither recalculated nor kept in the document saved at the end.
        final List<DocumentoItemDividaAtivaId> idItensDiferentesDeAberto =
            this.documentoItemDividaAtivaRepository.findIdsDiferentesDeAberto(
                atualizaItensParcelasDTO.getEntidade(),
                atualizaItensParcelasDTO.getExercicio(),
                atualizaItensParcelasDTO.getDocumento());

        documento.getDocumentoItemDividaAtivas().removeIf(item -> idItensDiferentesDeAberto.contains(item.getId()));

        // With no open item left, the document is marked cancelled and saved without any surcharge
        // calculation.
        if (documento.getDocumentoItemDividaAtivas().isEmpty()) {
            documento.setCancelado(Boolean.TRUE);
            documento.setSituacao(SituacaoDocumento.cancelado());
        } else {
            // Caller-supplied lists are reused; otherwise one set is created and shared by every
            // item in the loop.
            final ListasNecessariasCalculaAcrescimoDTO listasUtilizadas =
                Optional.ofNullable(listas).orElse(calculoAcrescimoService.createNecessariasCalculaAcrescimo());
            final List<LoteCdaItemDetalhe> loteCdaItemDetalhes = new ArrayList<>();
            documento.getDocumentoItemDividaAtivas().forEach(documentoItemDividaAtiva -> {
                Long sequenciaItem = documentoItemDividaAtiva.getId().getSequenciaItem();
                // When the debit installment has a cancellation, the item's principal is replaced
                // by that installment's value first, so the surcharge below is computed on the
                // updated principal.
                Optional<DebitoParcelaTributo> parcelaComCancelamento =
                    getParcelaSeTemCancelamento(documento, documentoItemDividaAtiva);
                parcelaComCancelamento.ifPresent(parcela ->
                    documentoItemDividaAtiva.setValor(parcela.getValor()));
                final AcrescimoDTO acrescimoDaParcela = getAcrescimoDaParcela(
                    atualizaItensParcelasDTO.getEntidade(),
                    atualizaItensParcelasDTO.getExercicio(),
                    atualizaItensParcelasDTO.getDocumento(),
                    sequenciaItem,
                    atualizaItensParcelasDTO.getDataReferencia());
                // The base read from the CDA item data is overwritten with the item's current
                // principal, which may have just been changed above.
                acrescimoDaParcela.setValor(documentoItemDividaAtiva.getValor());
                AcrescimoDTO acrescimoDTO = calculoAcrescimoService.calculaAcrescimos(acrescimoDaParcela,
                    Optional.of(listasUtilizadas));

                // Logged before the setters below, so the history call still sees the item's
                // previous fine, correction and interest alongside the new results in
                // acrescimoDTO.
                certidaoDividaAtivaHistoricoService.salvaHistoricoOperacaoAtualizacaoValor(documento,
                    documentoItemDividaAtiva, acrescimoDTO);

                documentoItemDividaAtiva.setValorMulta(acrescimoDTO.getValorMulta());
                documentoItemDividaAtiva.setValorCorrecao(acrescimoDTO.getValorCorrecao());
                documentoItemDividaAtiva.setValorJuros(acrescimoDTO.getValorJuros());

                // Items without a lot detail yield null and are skipped; the collected details are
                // saved in one batch after the loop.
                LoteCdaItemDetalhe loteCdaItemDetalhe = getLoteCdaItemDetalheComValoresAtualizados(documentoItemDividaAtiva);
                if (Objects.nonNull(loteCdaItemDetalhe))
                    loteCdaItemDetalhes.add(loteCdaItemDetalhe);
            });

            loteCdaItemDetalheService.saveAll(loteCdaItemDetalhes);
        }

        // saveAndFlush writes the cancellation or the recalculated items to the database
        // immediately.
        return documentoRepository.saveAndFlush(documento);
    }

    /**
     * Looks up the lot detail tied to the item and copies its principal, fine, correction and
     * interest into it; returns null when there is none, and nothing is saved here.
     */
    private LoteCdaItemDetalhe getLoteCdaItemDetalheComValoresAtualizados(DocumentoItemDividaAtiva documentoItemDividaAtiva) {
        LoteCdaItemDetalhe loteCdaItemDetalhe = loteCdaItemDetalheService.findByDocumentoItemDividaAtiva(documentoItemDividaAtiva);
        if (Objects.isNull(loteCdaItemDetalhe)) {
            return null;
        }
        loteCdaItemDetalhe.setValor(documentoItemDividaAtiva.getValor());
        loteCdaItemDetalhe.setValorMulta(documentoItemDividaAtiva.getValorMulta());
        loteCdaItemDetalhe.setValorCorrecao(documentoItemDividaAtiva.getValorCorrecao());
        loteCdaItemDetalhe.setValorJuros(documentoItemDividaAtiva.getValorJuros());
        return loteCdaItemDetalhe;
    }

    /**
     * Queries by the document's entity plus the item's exercise, registry type, registry, debt,
     * sub-debt, installment and tax; the result is empty when no such installment with a
     * cancellation exists.
     */
    private Optional<DebitoParcelaTributo> getParcelaSeTemCancelamento(Documento documento, DocumentoItemDividaAtiva documentoItemDividaAtiva) {

        return this.debitoParcelaTributoRepository.getDebitoParcelaComCancelamento(
            documento.getEntidade(),
            documentoItemDividaAtiva.getExercicioDebito(),
            documentoItemDividaAtiva.getTipoCadastro(),
            documentoItemDividaAtiva.getCadastroGeral(),
            documentoItemDividaAtiva.getCodigoDivida(),
            documentoItemDividaAtiva.getSubDivida(),
            documentoItemDividaAtiva.getParcela(),
            documentoItemDividaAtiva.getTributo());

    }

    /**
     * Combines the stored surcharge data of one CDA item, the id of the default payment method
     * (requested with an empty Optional) and the reference date into the input for the surcharge
     * calculation.
     */
    private AcrescimoDTO getAcrescimoDaParcela(
        Long entidade,
        Long exercicio,
        Long documento,
        Long sequenciaItem,
        LocalDate dataReferencia) {
        final AcrescimoCdaDTO acrescimoCdaDTO =
            this.documentoItemDividaAtivaRepository.findAcrescimosCdaItem(entidade, exercicio, documento, sequenciaItem);
        final FormaPagamento formaPagamento = this.formaPagamentoService.findFormaPagamentoPadrao(Optional.empty());
        return AcrescimoDTO.of(acrescimoCdaDTO, formaPagamento.getId(), dataReferencia);
    }

    public List<DocumentoItemDividaAtiva> findByDocumentoId(Long documentoId) {
        return this.documentoItemDividaAtivaRepository.findByDocumentoId(documentoId);
    }
}
