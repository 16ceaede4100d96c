/*
 * Serves active-debt petition documents: reading a petition with its linked CDA items, listing the
 * linked items not cancelled, cancelling a petition and refreshing the legal situation of its
 * installments, finding petitions linked to a CDA, and building the print request for the petition
 * report. Documents are loaded through DocumentoService, and linked data comes from
 * DocumentoPeticaoRepository. The print request reuses the petition read, so that read's
 * missing-document error applies to printing too.
 */
package br.com.ralronex.tributos.service;

import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.tributos.domain.Documento;
import br.com.ralronex.tributos.domain.relatorio.TipoRelatorio;
import br.com.ralronex.tributos.dto.DebitoParcelaDTO;
import br.com.ralronex.tributos.dto.DocumentoDTO;
import br.com.ralronex.tributos.dto.DocumentoItemPeticaoDTO;
import br.com.ralronex.tributos.dto.ImprimirRelatorioDTO;
import br.com.ralronex.tributos.dto.SubReportDTO;
import br.com.ralronex.tributos.dto.SubReportItemDTO;
import br.com.ralronex.tributos.dto.cancelamento.CancelamentoDocumentoDTO;
import br.com.ralronex.tributos.exception.PeticaoNotFoundException;
import br.com.ralronex.tributos.report.loader.PeticaoDividaAtivaParamLoader;
import br.com.ralronex.tributos.repository.DocumentoPeticaoRepository;

import com.google.common.collect.Sets;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class DocumentoPeticaoService {
    private final DocumentoPeticaoRepository documentoPeticaoRepository;
    private final DocumentoService documentoService;
    private final DebitoParcelaService debitoParcelaService;
    private final PeticaoDividaAtivaParamLoader peticaoDividaAtivaParamLoader;

    public DocumentoPeticaoService(
            DocumentoPeticaoRepository documentoPeticaoRepository,
            DocumentoService documentoService,
            DebitoParcelaService debitoParcelaService,
            PeticaoDividaAtivaParamLoader peticaoDividaAtivaParamLoader
    ) {
        this.documentoPeticaoRepository = documentoPeticaoRepository;
        this.documentoService = documentoService;
        this.debitoParcelaService = debitoParcelaService;
        this.peticaoDividaAtivaParamLoader = peticaoDividaAtivaParamLoader;
    }

    /**
     * A missing document raises EloValidationException here; the linked CDA items are appended to
     * the DTO's item list returned with it.
     */
    public DocumentoDTO findPeticaoDividaAtiva(final Long id) {
        final Documento documento = this.documentoService.findOne(id);

        if (Objects.isNull(documento)) {
            throw new EloValidationException("Petição não encontrado");
        }

        final DocumentoDTO documentoDTO = DocumentoDTO.from(documento);
        documentoDTO
                .getDocumentosItensPeticaoDTO()
                .addAll(
                        this.documentoPeticaoRepository.findAllDocumentoPeticaoCdaByPeticao(documento.getId())
                );

        return documentoDTO;
    }

    /**
     * Unlike the read above, this uses findById and throws PeticaoNotFoundException; linked items
     * whose certificate-cancelled flag is TRUE are dropped.
     */
    public List<DocumentoItemPeticaoDTO> findDividaAtivaPorPeticao(final Long id) {
        final Documento documento = this.documentoService.findById(id)
                .orElseThrow(() -> new PeticaoNotFoundException("Petição não encontrada"));

        return this.documentoPeticaoRepository.findAllDocumentoPeticaoCdaByPeticao(documento.getId())
                .stream()
                .filter(item -> item.getCanceladoCertidao().equals(Boolean.FALSE))
                .collect(Collectors.toList());
    }

    /**
     * The document is cancelled first and the DTO is built from the cancelled result; only then is
     * the legal situation of each debit installment linked to the petition updated, one call per
     * installment.
     */
    public DocumentoDTO cancelarPeticao(final Long id, final CancelamentoDocumentoDTO cancelamentoDocumentoDTO) {
        final DocumentoDTO peticaoDTO = DocumentoDTO.from(this.documentoService.cancelarDocumento(id, cancelamentoDocumentoDTO));

        final List<DebitoParcelaDTO> listaDebitoParcelaDTO =
                this.documentoPeticaoRepository.findDebitoParcelasPorPeticao(id);

        listaDebitoParcelaDTO.forEach(this.debitoParcelaService::updateSituacaoLegalParcela);

        return peticaoDTO;
    }

    public ImprimirRelatorioDTO buildImpressaoPeticaoDTO(final Long id) {
        final DocumentoDTO documento = this.findPeticaoDividaAtiva(id);

        // Printing needs a report id configured on the petition; without it no request is built.
        if (Objects.isNull(documento.getRelatorio())) {
            throw new EloValidationException("Relatório não encontrado ou não configurado na petição de dívida ativa");
        }

        final ImprimirRelatorioDTO dto = new ImprimirRelatorioDTO();
        dto.setRelatorio(documento.getRelatorio().intValue());
        dto.setModulo(documento.getModulo());
        dto.setTipoRelatorioFromEnum(TipoRelatorio.fromValue(documento.getTipoRelatorio()));
        // Exercise 5 and document 42 give " td.Exercicio = 5 and td.Documento = 42", with the
        // leading space kept; the same text filters both sub-reports.
        dto.setFiltro(String.format(" td.Exercicio = %d and td.Documento = %d",
                documento.getExercicio(),
                documento.getDocumento()));
        dto.setListParametros(this.peticaoDividaAtivaParamLoader.load(
                    documento.getExercicio()));
        dto.setSubReports(createSubReportImprimirPeticao(dto.getFiltro()));

        return dto;
    }

    /**
     * Builds the two sub-report entries, "Certidao" and "CertidaoProprietario", both using the
     * main report filter; they are kept in a HashSet, so their order is not fixed.
     */
    private SubReportDTO createSubReportImprimirPeticao(String filtro) {
        SubReportDTO subReportDTO = new SubReportDTO();
        subReportDTO.setItems(
                Sets.newHashSet(
                        new SubReportItemDTO("Certidao", filtro),
                        new SubReportItemDTO("CertidaoProprietario", filtro)
                )
        );

        return subReportDTO;
    }

    /**
     * Loads the CDA by id and returns the petitions linked to it by its entity, exercise and
     * document number; a missing CDA raises EloValidationException.
     */
    public List<DocumentoItemPeticaoDTO> findPeticoesVinculadasComCDA(final Long id) {
        Documento documento = documentoService.findOne(id);
        if (Objects.isNull(documento)) {
            throw new EloValidationException("Certidão de dívida ativa não encontrado");
        }

        return this.documentoPeticaoRepository.findPeticaoVinculadaComCDA(
                documento.getEntidade(),
                documento.getExercicio(),
                documento.getDocumento());
    }
}
