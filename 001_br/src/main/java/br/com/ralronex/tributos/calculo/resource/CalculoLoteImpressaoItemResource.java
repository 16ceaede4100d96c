/*
 * REST endpoints under /api/itens-lote-impressao that work on the carnê of a single print-lot
 * item: generate it by hand, fetch the PDF of one that already exists, or delete it. Generating
 * and printing both end in AisePdfService.fetchCarne with a carnê number and wrap the result as
 * ImpressaoDTO. Printing needs the item's CalculoCadastro to already hold a carnê number, from
 * gerar-carne or from earlier generation, or it fails validation.
 */
package br.com.ralronex.tributos.calculo.resource;

import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.core.resource.support.ReadOnlyResource;
import br.com.ralronex.tributos.calculo.domain.CalculoCadastro;
import br.com.ralronex.tributos.calculo.domain.CalculoLoteImpressaoItem;
import br.com.ralronex.tributos.calculo.dto.CalculoLoteImpressaoItemDTO;
import br.com.ralronex.tributos.calculo.service.CalculoLoteImpressaoItemService;
import br.com.ralronex.tributos.dto.ImpressaoDTO;
import br.com.ralronex.tributos.service.ws.AisePdfService;

import java.util.Objects;

import org.springframework.http.ResponseEntity;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/itens-lote-impressao")
public class CalculoLoteImpressaoItemResource extends ReadOnlyResource<CalculoLoteImpressaoItem, Long> {

    private final CalculoLoteImpressaoItemService calculoLoteImpressaoItemService;
    private final AisePdfService aisePdfService;

    public CalculoLoteImpressaoItemResource(CalculoLoteImpressaoItemService calculoLoteImpressaoItemService, AisePdfService aisePdfService) {
        this.calculoLoteImpressaoItemService = calculoLoteImpressaoItemService;
        this.aisePdfService = aisePdfService;
    }

    @PostMapping("/{id}/gerar-carne")
    @Transactional
    public ResponseEntity<ImpressaoDTO> gerarCarne(@PathVariable Long id) {
        CalculoLoteImpressaoItemDTO dto = calculoLoteImpressaoItemService.gerarCarneManual(id);
        return ResponseEntity.ok(ImpressaoDTO.from(aisePdfService.fetchCarne(dto.getCarne())));
    }

    @GetMapping("/{id}/imprimir-carne")
    public ResponseEntity<ImpressaoDTO> imprimirCarne(@PathVariable Long id) {
        // This path has no @Transactional, because it only reads the item and asks the PDF service
        // for an existing carnê.
        CalculoLoteImpressaoItem calculoLoteImpressaoItem = calculoLoteImpressaoItemService.findItemById(id);
        CalculoCadastro calculoCadastro = calculoLoteImpressaoItem.getCalculoCadastro();
        // A null carnê number means no carnê was generated, so the request stops with a validation
        // message instead of calling fetchCarne with null.
        if(Objects.isNull(calculoCadastro.getNumeroCarne())) {
            throw new EloValidationException("Este item ainda não possui carnê gerado.");
        }
        return ResponseEntity.ok(ImpressaoDTO.from(aisePdfService.fetchCarne(calculoCadastro.getNumeroCarne())));
    }

    @DeleteMapping("/{id}/excluir-carne")
    @Transactional
    public ResponseEntity<Void> excluirCarne(@PathVariable Long id) {
        calculoLoteImpressaoItemService.deleteCarne(id);
        return ResponseEntity.noContent().build();
    }
}
