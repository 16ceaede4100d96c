/*
 * Exposes HTTP endpoints over payment-lot detail rows identified by BaixaAutomaticaDetalheId.
 * Every PUT endpoint takes a JSON body, lets @Valid check it, and hands it to
 * ProcessaPagamentoLoteService, answering 200 with the BaixaAutomaticaDetalheDTO that comes back.
 * The two GET endpoints go through BaixaAutomaticaDetalheService for a paged search and for lot
 * totals. The controller keeps no state of its own beyond the two injected services.
 */
package br.com.ralronex.tributos.resource;

import br.com.ralronex.tributos.domain.pagamento.BaixaAutomaticaDetalheId;
import br.com.ralronex.tributos.domain.pagamento.PagamentoLoteId;
import br.com.ralronex.tributos.dto.AtualizaMotivoDeducaoDTO;
import br.com.ralronex.tributos.dto.AtualizaNossoNumeroDTO;
import br.com.ralronex.tributos.dto.TotalizadoresBaixaAutomaticaDTO;
import br.com.ralronex.tributos.dto.pagamento.BaixaAutomaticaDetalheDTO;
import br.com.ralronex.tributos.service.BaixaAutomaticaDetalheService;
import br.com.ralronex.tributos.service.ProcessaPagamentoLoteService;

import java.util.Optional;

import javax.validation.Valid;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/baixa-automatica-detalhes")
public class BaixaAutomaticaDetalheResource {

    /**
     * Receives every state-changing PUT request of this controller, including the sequence check
     * and the sequence settlement.
     */
    private final ProcessaPagamentoLoteService processaPagamentoLoteService;
    /**
     * Used only by the two GET endpoints, search and totals.
     */
    private final BaixaAutomaticaDetalheService baixaAutomaticaDetalheService;

    public BaixaAutomaticaDetalheResource(ProcessaPagamentoLoteService processaPagamentoLoteService, BaixaAutomaticaDetalheService baixaAutomaticaDetalheService) {
        this.processaPagamentoLoteService = processaPagamentoLoteService;
        this.baixaAutomaticaDetalheService = baixaAutomaticaDetalheService;
}
    @PutMapping("/nossonumero")
    public ResponseEntity<BaixaAutomaticaDetalheDTO> atualizarNossoNumero(@RequestBody @Valid AtualizaNossoNumeroDTO atualizaNossoNumero) {
        return ResponseEntity.ok(processaPagamentoLoteService.atualizarNossoNumero(atualizaNossoNumero));
    }

    @PutMapping("/conceder-desconto")
    public ResponseEntity<BaixaAutomaticaDetalheDTO> concederDesconto(@RequestBody @Valid AtualizaMotivoDeducaoDTO atualizaMotivoDeducaoDTO) {
        return ResponseEntity.ok(processaPagamentoLoteService.concederDesconto(atualizaMotivoDeducaoDTO));
    }

    @PutMapping("/autorizar-pagamento-menor")
    public ResponseEntity<BaixaAutomaticaDetalheDTO> autorizarPagamentoAMenor(@RequestBody @Valid BaixaAutomaticaDetalheId autorizaPagamentoAMenorDTO) {
        return ResponseEntity.ok(processaPagamentoLoteService.autorizarPagamentoAMenor(autorizaPagamentoAMenorDTO));
    }

    @PutMapping("/verificar-sequencia")
    public ResponseEntity<BaixaAutomaticaDetalheDTO> verificarSequencia(@RequestBody @Valid BaixaAutomaticaDetalheId id) {
        return ResponseEntity.ok(processaPagamentoLoteService.verificar(id));
    }

    @GetMapping("/search")
    public ResponseEntity<Page<BaixaAutomaticaDetalheDTO>> findAllBaixaAutomaticaDetalhes(@RequestParam Optional<String> search, Pageable page) {
        return ResponseEntity.ok(baixaAutomaticaDetalheService.findAllBaixaAutomaticaDetalhes(search, page));
    }

    @GetMapping("/buscar-valores")
    public ResponseEntity<TotalizadoresBaixaAutomaticaDTO> getTotalizadoresLote(PagamentoLoteId pagLote) {
        return ResponseEntity.ok(baixaAutomaticaDetalheService.getTotalizadoresLote(pagLote));
    }

    @PutMapping("/baixar-sequencia")
    public ResponseEntity<BaixaAutomaticaDetalheDTO> baixarSequencia(@RequestBody @Valid BaixaAutomaticaDetalheId id) {
        return ResponseEntity.ok(processaPagamentoLoteService.baixarSequencia(id));
    }
}
