/*
 * Keeps an audit trail of operations on active debt certificate documents and serves it back
 * paged. Each save method builds an entry through preparaHistoricoGenerico, which sets the
 * document, the current time, the logged-in user's name and preferred username, and the operation.
 * The method then adds its own details and saves the entry. Debit-level operations also go through
 * preparaHistoricoDebitoGenerico, which adds the debit id, tribute and installment. Every public
 * method runs in a transaction because of the class-level annotation.
 */
package br.com.ralronex.tributos.service;

import br.com.ralronex.tributos.domain.CertidaoDividaAtivaHistorico;
import br.com.ralronex.tributos.domain.Documento;
import br.com.ralronex.tributos.domain.DocumentoItemDividaAtiva;
import br.com.ralronex.tributos.domain.Pessoa;
import br.com.ralronex.tributos.dto.CertidaoDividaAtivaHistoricoDTO;
import br.com.ralronex.tributos.dto.acrescimo.AcrescimoDTO;
import br.com.ralronex.tributos.enums.CertidaoDividaAtivaHistoricoOperacaoEnum;
import br.com.ralronex.tributos.repository.CertidaoDividaAtivaHistoricoRepository;
import br.com.ralronex.tributos.security.SecurityUtils;

import java.time.LocalDateTime;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class CertidaoDividaAtivaHistoricoService {
    private final CertidaoDividaAtivaHistoricoRepository certidaoDividaAtivaHistoricoRepository;

    public CertidaoDividaAtivaHistoricoService(CertidaoDividaAtivaHistoricoRepository certidaoDividaAtivaHistoricoRepository) {
        this.certidaoDividaAtivaHistoricoRepository = certidaoDividaAtivaHistoricoRepository;
    }

    public Page<CertidaoDividaAtivaHistoricoDTO> getHistoricosPaginadosOrderByDataDesc(final Long idDocumento, final Pageable pageable) {
        // Fetches one page of entries for the document, newest first, and maps each to a DTO.
        Page<CertidaoDividaAtivaHistorico> certidaoDividaAtivaHistoricos = certidaoDividaAtivaHistoricoRepository.findByDocumentoIdOrderByDataDesc(idDocumento, pageable);
        Page<CertidaoDividaAtivaHistoricoDTO> certidaoDividaAtivaHistoricoDTOs = certidaoDividaAtivaHistoricos.map(certidaoDividaAtivaHistoricoElemento -> CertidaoDividaAtivaHistoricoDTO.from(certidaoDividaAtivaHistoricoElemento));
        return certidaoDividaAtivaHistoricoDTOs;
    }

    /**
     * The operation is chosen by the caller; this entry additionally records the person involved.
     */
    public void salvaHistoricoOperacaoPessoa(final Documento documento, final CertidaoDividaAtivaHistoricoOperacaoEnum operacao, final Pessoa pessoa) {
        CertidaoDividaAtivaHistorico certidaoDividaAtivaHistorico = preparaHistoricoGenerico(documento, operacao);
        certidaoDividaAtivaHistorico.setPessoa(pessoa);

        certidaoDividaAtivaHistoricoRepository.save(certidaoDividaAtivaHistorico);
    }

    /**
     * Always recorded as CANCELAMENTO, with the cancellation note the caller gives.
     */
    public void salvaHistoricoOperacaoCancelamento(final Documento documento, final String observacaoCancelamento) {
        CertidaoDividaAtivaHistorico certidaoDividaAtivaHistorico = preparaHistoricoGenerico(documento, CertidaoDividaAtivaHistoricoOperacaoEnum.CANCELAMENTO);
        certidaoDividaAtivaHistorico.setObservacaoCancelamento(observacaoCancelamento);

        certidaoDividaAtivaHistoricoRepository.save(certidaoDividaAtivaHistorico);
    }

    /**
     * Records which debit, tribute and installment were removed, with no amounts.
     */
    public void salvaHistoricoOperacaoRemocaoDebito(final Documento documento, final DocumentoItemDividaAtiva documentoItemDividaAtiva) {
        CertidaoDividaAtivaHistorico certidaoDividaAtivaHistorico = preparaHistoricoDebitoGenerico(documento, CertidaoDividaAtivaHistoricoOperacaoEnum.REMOCAO_DEBITO, documentoItemDividaAtiva);

        certidaoDividaAtivaHistoricoRepository.save(certidaoDividaAtivaHistorico);
    }

    /**
     * The previous amounts are read from the item as it is now. The caller must record this before
     * applying the increment to the item, or previous and updated would match. For example, an
     * item valued 100 with an acrescimo value of 112 stores valorAnterior 100 and valorAtualizado
     * 112; the same happens for fine, interest and correction.
     */
    public void salvaHistoricoOperacaoAtualizacaoValor(final Documento documento, final DocumentoItemDividaAtiva documentoItemDividaAtiva, final AcrescimoDTO acrescimoDTO) {
        CertidaoDividaAtivaHistorico certidaoDividaAtivaHistorico = preparaHistoricoDebitoGenerico(documento, CertidaoDividaAtivaHistoricoOperacaoEnum.ATUALIZACAO_VALOR, documentoItemDividaAtiva);

        certidaoDividaAtivaHistorico.setValorAnterior(documentoItemDividaAtiva.getValor());
        certidaoDividaAtivaHistorico.setValorMultaAnterior(documentoItemDividaAtiva.getValorMulta());
        certidaoDividaAtivaHistorico.setValorJurosAnterior(documentoItemDividaAtiva.getValorJuros());
        certidaoDividaAtivaHistorico.setValorCorrecaoAnterior(documentoItemDividaAtiva.getValorCorrecao());
        certidaoDividaAtivaHistorico.setValorAtualizado(acrescimoDTO.getValor());
        certidaoDividaAtivaHistorico.setValorMultaAtualizado(acrescimoDTO.getValorMulta());
        certidaoDividaAtivaHistorico.setValorJurosAtualizado(acrescimoDTO.getValorJuros());
        certidaoDividaAtivaHistorico.setValorCorrecaoAtualizado(acrescimoDTO.getValorCorrecao());

        certidaoDividaAtivaHistoricoRepository.save(certidaoDividaAtivaHistorico);
    }

    private CertidaoDividaAtivaHistorico preparaHistoricoDebitoGenerico(final Documento documento, final CertidaoDividaAtivaHistoricoOperacaoEnum operacao, final DocumentoItemDividaAtiva documentoItemDividaAtiva) {
        CertidaoDividaAtivaHistorico certidaoDividaAtivaHistorico = preparaHistoricoGenerico(documento, operacao);
        // Only the debit's id is kept, so the item must have a debit attached.
        certidaoDividaAtivaHistorico.setIdDebito(documentoItemDividaAtiva.getDebito().getId());
        certidaoDividaAtivaHistorico.setTributo(documentoItemDividaAtiva.getTributo());
        certidaoDividaAtivaHistorico.setParcela(documentoItemDividaAtiva.getParcela());

        return certidaoDividaAtivaHistorico;
    }

    private CertidaoDividaAtivaHistorico preparaHistoricoGenerico(final Documento documento, final CertidaoDividaAtivaHistoricoOperacaoEnum operacao) {
        CertidaoDividaAtivaHistorico certidaoDividaAtivaHistorico = new CertidaoDividaAtivaHistorico();
        certidaoDividaAtivaHistorico.setDocumento(documento);
        // Uses the server clock.
        certidaoDividaAtivaHistorico.setData(LocalDateTime.now());
        certidaoDividaAtivaHistorico.setNomeUsuario(SecurityUtils.getUserName());
        // The CPF/CNPJ field is filled from the preferred username of the logged-in user.
        certidaoDividaAtivaHistorico.setCpfCnpjUsuario(SecurityUtils.getPreferredUsername());
        certidaoDividaAtivaHistorico.setOperacao(operacao);

        return certidaoDividaAtivaHistorico;
    }
}
