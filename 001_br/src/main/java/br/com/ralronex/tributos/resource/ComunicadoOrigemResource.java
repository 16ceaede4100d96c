package br.com.ralronex.tributos.resource;

import br.com.ralronex.tributos.dto.ComunicadoServiceDTO;
import br.com.ralronex.tributos.enums.OrigemComunicado;
import br.com.ralronex.tributos.service.batch.comunicado.ComunicadoByConsultaDebitoJobStarter;
import br.com.ralronex.tributos.service.batch.comunicado.ComunicadoGeracaoCdaJobStarter;
import br.com.ralronex.tributos.service.batch.comunicado.ComunicadoLivroDaJobStarter;
import br.com.ralronex.tributos.service.batch.comunicado.ComunicadoSimulacaoCalculoJobStarter;

import lombok.AllArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

/**
 * Generates the comunicado of a consulta de débito, a livro of dívida ativa, a CDA lot or a
 * simulated calculation: identificador carries that origin's keys ("id" and "exercicio"; "livro",
 * "entidade" and "exercicio"; "idLoteSimulacao"; "idCalculo") as its job starter reads them. Answers
 * the id of the job execution.
 */
@RestController
@RequestMapping(path = "/api/comunicados")
@AllArgsConstructor
public class ComunicadoOrigemResource {

    private final ComunicadoByConsultaDebitoJobStarter comunicadoByConsultaDebitoJobStarter;
    private final ComunicadoLivroDaJobStarter comunicadoLivroDaJobStarter;
    private final ComunicadoGeracaoCdaJobStarter comunicadoGeracaoCdaJobStarter;
    private final ComunicadoSimulacaoCalculoJobStarter comunicadoSimulacaoCalculoJobStarter;

    @PostMapping("/gerar/{origem}")
    public ResponseEntity<Long> gerar(@PathVariable OrigemComunicado origem, @RequestBody ComunicadoServiceDTO comunicado) throws Exception {
        switch (origem) {
            case CONSULTA_DEBITO:
                // JSON gives a number as Integer; this starter reads exercicio as a Long.
                comunicado.getIdentificador().computeIfPresent("exercicio", (chave, valor) -> Long.valueOf(valor.toString()));
                return ResponseEntity.ok(comunicadoByConsultaDebitoJobStarter.startJob(comunicado).getId());
            case LIVRO_DA:
                return ResponseEntity.ok(comunicadoLivroDaJobStarter.startJob(comunicado).getId());
            case GERACAO_CDA:
                return ResponseEntity.ok(comunicadoGeracaoCdaJobStarter.startJob(comunicado).getId());
            case SIMULACAO_CALCULO:
                return ResponseEntity.ok(comunicadoSimulacaoCalculoJobStarter.startJob(comunicado).getId());
            default:
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "O comunicado " + origem + " é gerado por POST /api/comunicados/gerar");
        }
    }
}
