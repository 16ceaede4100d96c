/*
 * REST endpoints under /api/lotes-geracao for generation lots: one creates a lot configuration
 * from a validated body, one searches fields by text and optional table, and one returns a lot's
 * summary by id. Each handler hands the work to CalculoGeracaoLoteService and wraps the result in
 * a 200 response.
 */
package br.com.ralronex.tributos.calculo.resource;

import br.com.ralronex.core.exception.RestException;
import br.com.ralronex.core.resource.support.ReadOnlyResource;
import br.com.ralronex.tributos.calculo.domain.CalculoGeracaoLote;
import br.com.ralronex.tributos.calculo.dto.CalculoGeracaoLoteDTO;
import br.com.ralronex.tributos.calculo.dto.CampoDetalheDTO;
import br.com.ralronex.tributos.calculo.service.CalculoGeracaoLoteService;

import java.util.List;

import javax.validation.Valid;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/lotes-geracao")
public class CalculoGeracaoLoteResource extends ReadOnlyResource<CalculoGeracaoLote, Long> {

    private final CalculoGeracaoLoteService calculoGeracaoLoteService;

    public CalculoGeracaoLoteResource(CalculoGeracaoLoteService calculoGeracaoLoteService) {
        this.calculoGeracaoLoteService = calculoGeracaoLoteService;
    }

    @PostMapping
    public ResponseEntity<CalculoGeracaoLoteDTO> createConfiguracaoLote(@RequestBody @Valid CalculoGeracaoLoteDTO calculoGeracaoLoteDTO) {
        return ResponseEntity.ok(calculoGeracaoLoteService.createConfiguracaoAndLote(calculoGeracaoLoteDTO));
    }

    @GetMapping("/search")
    public ResponseEntity<List<CampoDetalheDTO>> searchCampos(@RequestParam String search, @RequestParam(value = "tabela", required = false) String tabela) {
        return ResponseEntity.ok(calculoGeracaoLoteService.searchCampos(search, tabela));
    }

    @GetMapping("/{id}/resumo")
    public ResponseEntity<CalculoGeracaoLoteDTO> getResumo(@PathVariable Long id) {
        // An unknown id empties the Optional, and orElseThrow raises RestException.notFound, so
        // CalculoGeracaoLoteDTO.of only ever maps a lot that exists.
        CalculoGeracaoLote calculoGeracaoLote = calculoGeracaoLoteService.findById(id)
                .orElseThrow(RestException::notFound);

        return ResponseEntity.ok(CalculoGeracaoLoteDTO.of(calculoGeracaoLote));
    }
}
