/*
 * Serves two read endpoints for payments eligible for credit refund, and passes every lookup to
 * DevolucaoCreditoItemService. The list endpoint pages through matches of a free-text search. The
 * single endpoint finds one payment by its id and returns 204 when the service finds nothing.
 */
package br.com.ralronex.tributos.resource;

import br.com.ralronex.tributos.domain.PagamentoId;
import br.com.ralronex.tributos.dto.devolucaocredito.DevolucaoCreditoItemDTO;
import br.com.ralronex.tributos.service.DevolucaoCreditoItemService;

import lombok.AllArgsConstructor;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@AllArgsConstructor
@RestController
@RequestMapping("/api/devolucao-credito-item")
public class DevolucaoCreditoItemResource {

    private final DevolucaoCreditoItemService devolucaoCreditoItemService;

    /**
     * If the search parameter is absent, it arrives as an empty string, so the service never gets
     * null from it. Page, size and sort are bound into Pageable from the query string.
     */
    @GetMapping
    public ResponseEntity<Page<DevolucaoCreditoItemDTO>> getPagamentosParaDevolucoes(
            @RequestParam(value = "search", required = false, defaultValue = "") String search,
            Pageable pageable) {

        return ResponseEntity.ok(devolucaoCreditoItemService.getPagamentosParaDevolucoes(search, pageable));
    }

    /**
     * PagamentoId has no annotation, so Spring binds its fields from query parameters with
     * matching names.
     */
    @GetMapping("/by-pagamento")
    public ResponseEntity<DevolucaoCreditoItemDTO> getPagamentoParaDevolucao(PagamentoId id) {
        final var devolucao = devolucaoCreditoItemService.getPagamentoParaDevolucao(id);

        // A null from the service gives 204 No Content with an empty body, not 404.
        if (devolucao == null) {
            return ResponseEntity.noContent().build();
        }

        return ResponseEntity.ok(devolucao);
    }
}
