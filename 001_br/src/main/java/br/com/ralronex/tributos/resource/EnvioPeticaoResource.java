/*
 * Starts sending petitions to the procuradoria, either one petition or a whole lot. The single
 * path calls EnviarPeticaoService within the request. The lot path passes the lot id to a Spring
 * Batch job starter. Both answer 200 with an empty body once their call returns, and any declared
 * exception propagates to the caller.
 */
package br.com.ralronex.tributos.resource;

import br.com.ralronex.tributos.service.batch.EnvioLotePeticaoProcuradoriaStarter;
import br.com.ralronex.tributos.service.documento.EnviarPeticaoService;

import java.io.IOException;

import lombok.AllArgsConstructor;

import org.springframework.batch.core.JobParametersInvalidException;
import org.springframework.batch.core.repository.JobExecutionAlreadyRunningException;
import org.springframework.batch.core.repository.JobInstanceAlreadyCompleteException;
import org.springframework.batch.core.repository.JobRestartException;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@AllArgsConstructor
@RequestMapping("/api/envio-peticoes")
public class EnvioPeticaoResource {

	private final EnviarPeticaoService enviarPeticaoService;

	private final EnvioLotePeticaoProcuradoriaStarter envioPeticaoProcuradoriaStarter;

	/**
	 * The grouping step runs in the request thread, so the response waits for it to finish.
	 */
	@PostMapping("/{idPeticao}")
	public ResponseEntity<Void> enviarPeticaoProcuradoria(@PathVariable Long idPeticao) throws IOException {
		enviarPeticaoService.agruparArquivoPeticaoLoteCda(idPeticao);
		return ResponseEntity.ok().build();
	}

	/**
	 * The Spring Batch exceptions come from launching the job, for example when an execution with
	 * the same parameters is already running or already complete.
	 */
	@PostMapping("/lote/{idLote}")
	public ResponseEntity<Void> enviarLotePeticaoProcuradoria(@PathVariable Long idLote)
			throws IOException, JobInstanceAlreadyCompleteException, JobExecutionAlreadyRunningException,
					JobParametersInvalidException, JobRestartException {
		envioPeticaoProcuradoriaStarter.startJob(idLote);
		return ResponseEntity.ok().build();
	}

}
