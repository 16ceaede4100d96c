/*
 * Updates DebitoParcela records from a DebitoDetalheParcelasDTO, on a CrudResource typed for
 * DebitoParcela and DebitoParcelaId. Both PUT endpoints validate the body and then call
 * DebitoParcelaService inside a Spring transaction. One returns a single DebitoParcela, the other
 * a list.
 */
package br.com.ralronex.tributos.resource;

import br.com.ralronex.core.resource.support.CrudResource;
import br.com.ralronex.tributos.domain.DebitoParcela;
import br.com.ralronex.tributos.domain.DebitoParcelaId;
import br.com.ralronex.tributos.dto.DebitoDetalheParcelasDTO;
import br.com.ralronex.tributos.service.DebitoParcelaService;

import java.util.List;

import javax.validation.Valid;

import org.springframework.http.ResponseEntity;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/debitos-parcela")
public class DebitoParcelaResource extends CrudResource<DebitoParcela, DebitoParcelaId> {

    private final DebitoParcelaService debitoParcelaService;

    /**
     * Spring injects the service through this constructor; the superclass is built by its
     * no-argument constructor.
     */
    public DebitoParcelaResource(DebitoParcelaService debitoParcelaService) {
        this.debitoParcelaService = debitoParcelaService;
    }

    @PutMapping("/salvar")
    @Transactional
    public ResponseEntity<DebitoParcela> updateParcela(@RequestBody @Valid DebitoDetalheParcelasDTO debitoDetalheParcelasDTO){
        return ResponseEntity.ok(debitoParcelaService.updateParcela(debitoDetalheParcelasDTO));
    }

    /**
     * Uses the same body type, validation and transaction handling as updateParcela, but the
     * service returns a List of DebitoParcela.
     */
    @PutMapping("/replicar-parcelas")
    @Transactional
    public ResponseEntity<List<DebitoParcela>> updateParcelas(@RequestBody @Valid DebitoDetalheParcelasDTO debitoDetalheParcelasDTO){
        return ResponseEntity.ok(debitoParcelaService.updateParcelas(debitoDetalheParcelasDTO));
    }
}
