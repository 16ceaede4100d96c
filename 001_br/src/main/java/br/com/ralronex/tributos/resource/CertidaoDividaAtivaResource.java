/*
 * Exposes REST endpoints for certidões de dívida ativa (CDAs): summary and paged search,
 * cancelling, storing the certificate as an arquivo único, printing, updating item installments,
 * issuing a standalone (avulsa) certificate, checking whether a numero and exercicio pair already
 * exists, and sending a CDA to protest. Most endpoints hand the request to a single service and
 * wrap its result, while printing is the one endpoint with its own branching. Transactions use a
 * read-only default set on the class, so any endpoint that changes data carries its own
 * @Transactional.
 */
package br.com.ralronex.tributos.resource;

import br.com.ralronex.tributos.domain.Documento;
import br.com.ralronex.tributos.domain.protesto.Protesto;
import br.com.ralronex.tributos.dto.CertidaoDividaAtivaAvulsaDTO;
import br.com.ralronex.tributos.dto.DocumentoDTO;
import br.com.ralronex.tributos.dto.ImprimirRelatorioDTO;
import br.com.ralronex.tributos.dto.cancelamento.CancelamentoDocumentoDTO;
import br.com.ralronex.tributos.dto.documento.cda.AtualizaItensParcelasDTO;
import br.com.ralronex.tributos.service.ArquivoUnicoService;
import br.com.ralronex.tributos.service.CertidaoDividaAtivaService;
import br.com.ralronex.tributos.service.DocumentoItemDividaAtivaService;
import br.com.ralronex.tributos.service.DocumentoService;
import br.com.ralronex.tributos.service.documento.cda.GeraCertidaoDividaAtivaService;

import java.io.IOException;
import java.util.Optional;

import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.http.ResponseEntity;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The read-only transaction declared on the class covers every endpoint without its own
 * annotation, including printing, which reads the documento and may stream its PDF. Spring passes
 * the read-only flag to the transaction manager, which may then skip flushing changes, so a write
 * added to such an endpoint needs its own annotation.
 */
@RestController
@RequestMapping("/api/certidoes-divida-ativa")
@Transactional(readOnly = true)
public class CertidaoDividaAtivaResource {

    private final CertidaoDividaAtivaService certidaoDividaAtivaService;
    private final RelatorioResource relatorioResource;
    private final DocumentoItemDividaAtivaService documentoItemDividaAtivaService;
    private final DocumentoService documentoService;
    private final ArquivoUnicoService arquivoUnicoService;
    private final GeraCertidaoDividaAtivaService geraCertidaoDividaAtivaService;

    public CertidaoDividaAtivaResource(CertidaoDividaAtivaService certidaoDividaAtivaService, RelatorioResource relatorioResource,
                                       DocumentoItemDividaAtivaService documentoItemDividaAtivaService, DocumentoService documentoService,
                                       ArquivoUnicoService arquivoUnicoService, GeraCertidaoDividaAtivaService geraCertidaoDividaAtivaService) {
        this.certidaoDividaAtivaService = certidaoDividaAtivaService;
        this.relatorioResource = relatorioResource;
        this.documentoItemDividaAtivaService = documentoItemDividaAtivaService;
        this.documentoService = documentoService;
        this.arquivoUnicoService = arquivoUnicoService;
        this.geraCertidaoDividaAtivaService = geraCertidaoDividaAtivaService;
    }

    @GetMapping("/{id}/resumo")
    public ResponseEntity<DocumentoDTO> findDocumentosDividaAtiva(@PathVariable("id") Long id) {
        return ResponseEntity.ok(certidaoDividaAtivaService.findDocumentosDividaAtiva(id));
    }

    /**
     * Overrides the read-only default so the cancellation performed by the service runs in a
     * read-write transaction that commits on return.
     */
    @Transactional
    @PutMapping("{id}/cancelar")
    public ResponseEntity<DocumentoDTO> cancelarCda(@PathVariable Long id, @RequestBody CancelamentoDocumentoDTO cancelamentoDocumentoDTO) {
        return ResponseEntity.ok(certidaoDividaAtivaService.cancelarCda(id, cancelamentoDocumentoDTO));
    }

    /**
     * Reached by GET but run in a read-write transaction, because saving the arquivo único changes
     * data; the response body is the Long the service returns.
     */
    @Transactional
    @GetMapping("/{id}/salvar-unico")
    public ResponseEntity<Long> salvarArquivoUnico(@PathVariable Long id) {
        return ResponseEntity.ok(certidaoDividaAtivaService.saveArquivoUnico(id));
    }

    @GetMapping("/{id}/imprimir")
    public void getImpirimirCertidoesDividaAtiva(@PathVariable Long id, HttpServletResponse response) throws IOException {
        Documento documento = documentoService.findOne(id);

        // A documento without an arquivo único is rendered on the fly as a CDA report, and an
        // unknown one is refused there as not found. One that has an arquivo único gets its
        // stored PDF bytes streamed back instead.
        if (documento == null || documento.getIdArquivoUnico() == null) {
            final ImprimirRelatorioDTO imprimirRelatorioDTO = certidaoDividaAtivaService.buildImpressaoCDA(documento);
            relatorioResource.imprimirRelatorioGenerico(imprimirRelatorioDTO, response);
        } else {
            byte[] arquivoPDF = arquivoUnicoService.baixarPDF(documento.getIdArquivoUnico());
            response.setHeader("Cache-Control", "no-cache, no-store, max-age=0, must-revalidate");
            response.setHeader("Expires", "0");
            response.setHeader("Pragma", "no-cache");
            response.setContentType("application/pdf");
            // The length comes from the byte array and is set before the write, while headers can
            // still be sent, so the client knows the size in advance.
            response.setContentLength(arquivoPDF.length);
            response.getOutputStream().write(arquivoPDF);
        }
    }

    /**
     * A missing search parameter binds as Optional.empty() rather than null, so the service always
     * receives a non-null Optional; paging and sorting come from the Pageable.
     */
    @GetMapping("/search")
    public ResponseEntity<Page<DocumentoDTO>> findAllDocumentoDividaAtiva(@RequestParam Optional<String> search,
                                                                           Pageable page) {
        return ResponseEntity.ok(certidaoDividaAtivaService.getDocumentos(search, page));
    }

    /**
     * Runs in a read-write transaction and answers 204 No Content, since the update gives nothing
     * back to the caller.
     */
    @Transactional
    @PutMapping("/{id}/atualiza-itens-parcelas")
    public ResponseEntity<Void> atualizaItensParcelas(@PathVariable Long id, @Valid @RequestBody AtualizaItensParcelasDTO dto) {
        documentoItemDividaAtivaService.atualizaItensParcelas(id, dto);
        return ResponseEntity.noContent().build();
    }

    /**
     * Write transaction for issuing a standalone CDA; the generated Documento entity itself is
     * serialised as the response body.
     */
    @Transactional
    @PostMapping("/avulsa")
    public ResponseEntity<Documento> saveCertidaoDividaAtivaAvulsa(@RequestBody CertidaoDividaAtivaAvulsaDTO certidaoDividaAtivaAvulsaDTO) {
        return ResponseEntity.ok(geraCertidaoDividaAtivaService.gerarCertidaoDividaAtivaAvulsa(certidaoDividaAtivaAvulsaDTO));
    }

    /**
     * Both numero and exercicio are required parameters, so a call missing either one fails at
     * binding before the service is reached.
     */
    @GetMapping("/verifica-cda-existente")
    public ResponseEntity<Boolean> existsDocumentoCDA(@RequestParam Long numero, @RequestParam Long exercicio) {
        return ResponseEntity.ok(documentoService.existsDocumentoCDA(numero, exercicio));
    }

    /**
     * Read-write transaction for sending the CDA to protest; the resulting Protesto entity is
     * returned as the body.
     */
    @Transactional
    @PostMapping("/protestar-cda/{idCda}")
    public ResponseEntity<Protesto> protestarCda(@PathVariable Long idCda) {
        return ResponseEntity.ok(certidaoDividaAtivaService.protestarCda(idCda));
    }
}
