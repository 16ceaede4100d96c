package br.com.ralronex.tributos.resource.sanepar;

import br.com.ralronex.tributos.service.batch.ProcessamentoSaneparJobStarter;

import lombok.AllArgsConstructor;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Processes the validated items of a Sanepar write-off file: debt, boleto and payment of each;
 * answers the id of the job execution.
 */
@RestController
@RequestMapping("/api/baixas-sanepar")
@AllArgsConstructor
public class BaixaSaneparResource {

    private final ProcessamentoSaneparJobStarter processamentoSaneparJobStarter;

    @PostMapping("/{idBaixa}/processar")
    public ResponseEntity<Long> processar(@PathVariable Long idBaixa) throws Exception {
        return ResponseEntity.ok(processamentoSaneparJobStarter.startJob(idBaixa).getId());
    }
}
