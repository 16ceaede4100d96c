/*
 * Serves petition documents for the dívida ativa: listing, summary, cancellation, printing and the
 * executions view. Listing reuses the generic document search and adds a fixed petition-type
 * filter in front of any caller expression, after the caller's parentheses are checked for
 * balance. Reads run in the class-wide read-only transaction, and cancellation opens a writable
 * one. Printing builds a report DTO through DocumentoPeticaoService and passes it, with the
 * servlet response, to RelatorioResource, which writes the output.
 */
package br.com.ralronex.tributos.resource;

import br.com.ralronex.tributos.domain.TipoDocumentoEnum;
import br.com.ralronex.tributos.dto.DocumentoDTO;
import br.com.ralronex.tributos.dto.DocumentoItemPeticaoDTO;
import br.com.ralronex.tributos.dto.ImprimirRelatorioDTO;
import br.com.ralronex.tributos.dto.cancelamento.CancelamentoDocumentoDTO;
import br.com.ralronex.tributos.dto.documento.peticao.ExecucaoPeticaoResponseDTO;
import br.com.ralronex.tributos.service.DocumentoPeticaoService;
import br.com.ralronex.tributos.service.DocumentoService;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import javax.servlet.http.HttpServletResponse;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.http.ResponseEntity;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/peticoes")
@Transactional(readOnly = true)
public class DocumentoPeticaoResource {

    private final DocumentoPeticaoService documentoPeticaoService;
    /**
     * Another controller injected as a bean, used here only to write report output.
     */
    private final RelatorioResource relatorioResource;
    private final DocumentoService documentoService;

    public DocumentoPeticaoResource(DocumentoPeticaoService documentoPeticaoService,
                                    RelatorioResource relatorioResource, DocumentoService documentoService) {
        this.documentoPeticaoService = documentoPeticaoService;
        this.relatorioResource = relatorioResource;
        this.documentoService = documentoService;

    }

    @GetMapping
    public ResponseEntity<Page<DocumentoDTO>> findAll(@RequestParam Optional<String> search, Pageable page) {
        // The base filter keeps results to petition documents. The caller's expression is appended
        // with "and" inside its own parentheses, e.g. "situacao==1" becomes "tipoDocumento ==
        // <code> and (situacao==1)".
        var searchFilter = String.format("tipoDocumento == %d", TipoDocumentoEnum.PETICAO_DIVIDA_ATIVA.getCodigo());
        if (search.isPresent()) {
            // Unbalanced input gets 400 before concatenation, because a stray ')' would close the
            // group early and let later terms sit outside the type condition.
            if (!parentesesBalanceados(search.get())) {
                return ResponseEntity.badRequest().build();
            }
            searchFilter = searchFilter.concat(" and (").concat(search.get()).concat(")");
        }
        return ResponseEntity.ok(documentoService.getDocumentos(Optional.of(searchFilter), page));
    }

    /**
     * Scans once and tracks nesting depth and any open quote character; parentheses inside quotes
     * are ignored, and inside quotes a backslash skips the next character. Example: "a=='x)' and
     * (b==1)" ends at depth 0 with no open quote, so it returns true. "a==1) or (b==2" drops to -1
     * at the first ')' and returns false at once. An unclosed quote also returns false.
     */
    private static boolean parentesesBalanceados(String expressao) {
        int nivel = 0;
        char aspas = 0;
        boolean escape = false;
        for (char c : expressao.toCharArray()) {
            if (aspas != 0) {
                if (escape) {
                    escape = false;
                } else if (c == '\\') {
                    escape = true;
                } else if (c == aspas) {
                    aspas = 0;
                }
            } else if (c == '\'' || c == '"') {
                aspas = c;
            } else if (c == '(') {
                nivel++;
            } else if (c == ')' && --nivel < 0) {
                return false;
            }
        }
        return nivel == 0 && aspas == 0;
    }

    @GetMapping("/{id}/resumo")
    public ResponseEntity<DocumentoDTO> findDocumentosDividaAtiva(@PathVariable("id") Long id) {
        return ResponseEntity.ok(documentoPeticaoService.findPeticaoDividaAtiva(id));
    }

    /**
     * Overrides the class-level read-only transaction so the cancellation can write.
     */
    @Transactional
    @PutMapping("/{id}/cancelar")
    public ResponseEntity<DocumentoDTO> cancelarPeticao(@PathVariable Long id,
                                                        @RequestBody CancelamentoDocumentoDTO cancelamentoDocumentoDTO) {
        return ResponseEntity.ok(documentoPeticaoService.cancelarPeticao(id, cancelamentoDocumentoDTO));
    }

    /**
     * Returns void because RelatorioResource writes the report straight into the
     * HttpServletResponse.
     */
    @GetMapping("/{id}/imprimir-peticao-divida-ativa")
    public void getImprimirPeticoesDividaAtiva(@PathVariable Long id, HttpServletResponse response)
            throws IOException {
        ImprimirRelatorioDTO imprimirRelatorioDTO = documentoPeticaoService.buildImpressaoPeticaoDTO(id);
        relatorioResource.imprimirRelatorioGenerico(imprimirRelatorioDTO, response);
    }

    /**
     * Here search is required, so omitting it makes Spring answer 400 before the service runs.
     */
    @GetMapping("/execucoes")
    public ResponseEntity<Page<ExecucaoPeticaoResponseDTO>> findAllAtivas(
            @RequestParam("search") String search,
            Pageable page) {
        return ResponseEntity.ok(documentoService.getDocumentosExecucoesAtivas(search, page));
    }

    @GetMapping("/execucoes/{id}/certidoes-divida-ativa")
    public ResponseEntity<List<DocumentoItemPeticaoDTO>> findDocumentosDividaAtivaExecucoes(@PathVariable("id") Long id) {
        return ResponseEntity.ok(documentoPeticaoService.findDividaAtivaPorPeticao(id));
    }
}
