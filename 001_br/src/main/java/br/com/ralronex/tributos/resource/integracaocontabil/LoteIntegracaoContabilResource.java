/*
 * Offers a paged search over accounting integration lots by passing the search text to findByRsql
 * and returning each lot converted to its DTO.
 */
package br.com.ralronex.tributos.resource.integracaocontabil;

import br.com.ralronex.tributos.domain.integracaocontabil.LoteIntegracaoContabil;
import br.com.ralronex.tributos.dto.integracaocontabil.LoteIntegracaoContabilDTO;
import br.com.ralronex.tributos.service.integracaocontabil.LoteIntegracaoContabilService;

import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/lote-integracao-contabil")
public class LoteIntegracaoContabilResource {

    private LoteIntegracaoContabilService loteIntegracaoContabilService;

    public LoteIntegracaoContabilResource(LoteIntegracaoContabilService loteIntegracaoContabilService) {
        this.loteIntegracaoContabilService = loteIntegracaoContabilService;
    }

    @GetMapping("/search")
    public ResponseEntity<Page<LoteIntegracaoContabilDTO>> searchLote(@RequestParam Optional<String> search, Pageable pageable) {

        // A missing search parameter is passed to the service as an empty string. Page.map
        // converts each entity with toDTO and keeps the paging metadata.
        return ResponseEntity.ok(loteIntegracaoContabilService.findByRsql(search.orElse(""), pageable).map(LoteIntegracaoContabil::toDTO));
    }
}
