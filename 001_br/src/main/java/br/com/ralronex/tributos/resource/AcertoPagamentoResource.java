/*
 * Exposes payment adjustments over REST. Each endpoint hands its work to AcertoPagamentoService
 * and wraps the result in a 200 response. The listing and summary endpoints turn AcertoPagamento
 * entities into AcertoPagamentoResponseDTO. The reversal endpoint returns the entity itself, and
 * creation returns whatever DTO the service builds.
 */
package br.com.ralronex.tributos.resource;

import br.com.ralronex.core.exception.RestException;
import br.com.ralronex.tributos.domain.AcertoPagamento;
import br.com.ralronex.tributos.dto.pagamento.AcertoPagamentoNovoDTO;
import br.com.ralronex.tributos.dto.pagamento.AcertoPagamentoResponseDTO;
import br.com.ralronex.tributos.service.AcertoPagamentoService;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/acerto-pagamento")
public class AcertoPagamentoResource {

    private final AcertoPagamentoService acertoPagamentoService;

    public AcertoPagamentoResource(AcertoPagamentoService acertoPagamentoService) {
        this.acertoPagamentoService = acertoPagamentoService;
    }

    @GetMapping("/findall")
    public ResponseEntity<Page<AcertoPagamentoResponseDTO>> findAll(@RequestParam(value = "search", required = false) String search, Pageable pageable) {
        // search is optional and arrives as null when the query parameter is absent. It is passed
        // to the service together with the paging and sorting that Spring binds from the request.
        Page<AcertoPagamento> acertoPagamentos = acertoPagamentoService.findByRsql(search, pageable);
        return ResponseEntity.ok(acertoPagamentos.map(AcertoPagamentoResponseDTO::of));
    }

    @GetMapping("{id}/resumo")
    public ResponseEntity<AcertoPagamentoResponseDTO> getResumo(@PathVariable("id") Long id) {
        // An unknown id ends in RestException.notFound, with the id in its message; for example,
        // id 42 gives "Não encontrado Acerto de Pagamento com 42".
        return ResponseEntity.ok(acertoPagamentoService.findById(id)
            .map(AcertoPagamentoResponseDTO::of)
            .orElseThrow(() -> RestException.notFound(String.format("Não encontrado Acerto de Pagamento com %d", id))));
    }

    @PostMapping("{id}/estornar")
    public ResponseEntity<AcertoPagamento> estornarAcertoPagamento(@PathVariable Long id) {
        // Unlike the other endpoints here, this one responds with the domain entity returned by
        // estornoAcerto rather than a response DTO.
        return ResponseEntity.ok(acertoPagamentoService.estornoAcerto(id));
    }

    @PostMapping
    public ResponseEntity<AcertoPagamentoResponseDTO> salvaAcertoPagamento(@RequestBody AcertoPagamentoNovoDTO novoPagamento) {
        return ResponseEntity.ok(acertoPagamentoService.salvarAcertoPagamento(novoPagamento));
    }

}
