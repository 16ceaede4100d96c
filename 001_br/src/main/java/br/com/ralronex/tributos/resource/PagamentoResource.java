/*
 * Serves payments under /api/pagamentos, with generic CRUD inherited from CrudResource and three
 * reads delegated to PagamentoService. They are a filtered paged search whose filter arrives as a
 * JSON body, a summary looked up by the composite key entidade, exercicioPagamento and pagamento,
 * and a lookup of a payment prepared for refund.
 */
package br.com.ralronex.tributos.resource;

import static org.springframework.http.ResponseEntity.ok;

import br.com.ralronex.core.resource.support.CrudResource;
import br.com.ralronex.tributos.domain.Pagamento;
import br.com.ralronex.tributos.domain.PagamentoId;
import br.com.ralronex.tributos.dto.FiltroPagamentoDTO;
import br.com.ralronex.tributos.dto.pagamento.PagamentoARestituirDTO;
import br.com.ralronex.tributos.dto.pagamento.PagamentoDTO;
import br.com.ralronex.tributos.dto.pagamento.PagamentoResumoDTO;
import br.com.ralronex.tributos.service.PagamentoService;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.http.ResponseEntity;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/pagamentos")
public class PagamentoResource extends CrudResource<Pagamento, PagamentoId> {

    private final PagamentoService pagamentoService;

    public PagamentoResource(PagamentoService pagamentoService) {
        this.pagamentoService = pagamentoService;
    }

    @PostMapping("/search")
    public ResponseEntity<Page<PagamentoDTO>> findAllPagamentos(
        @RequestBody FiltroPagamentoDTO filtro, Pageable page) {

        // POST is used so the filter can travel as a JSON body; paging and sorting still come from
        // the query string.
        return ok(pagamentoService.searchPagamentoDTO(filtro, page));
    }

    @GetMapping("/resumo/{entidade}/{exercicioPagamento}/{pagamento}")
    public ResponseEntity<PagamentoResumoDTO> getPagamentoById(
        @PathVariable("entidade") Long entidade, @PathVariable("exercicioPagamento") Long exercicioPagamento,
        @PathVariable("pagamento") Long pagamento) {

        return ok(pagamentoService.getPagamentoById(entidade, exercicioPagamento, pagamento));
    }

    @GetMapping("/id/{entidade}/{exercicioPagamento}/{pagamento}")
    public ResponseEntity<PagamentoARestituirDTO> findPagamento(PagamentoId id, Model model) {
        PagamentoARestituirDTO pagamentoDto = pagamentoService.findPagamentoParaRestituir(id);
        // A null result answers 204 No Content rather than 404, so callers must handle an empty
        // body.
        return pagamentoDto != null ? ok(pagamentoDto) : ResponseEntity.noContent().build();
    }
}
