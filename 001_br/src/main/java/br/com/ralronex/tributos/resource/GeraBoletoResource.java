/*
 * Generates boletos, records the generation in attendance history and returns each boleto with a
 * print URL. The history entry lists every generated boleto as number/exercise, joined by commas.
 * When more than one boleto is returned, all of them share one URL from GeraBoletoService;
 * otherwise each gets its own URL from AisePdfService.
 */
package br.com.ralronex.tributos.resource;

import br.com.ralronex.tributos.domain.Bloqueto;
import br.com.ralronex.tributos.dto.BloquetoDTO;
import br.com.ralronex.tributos.dto.GeraBoletoDTO;
import br.com.ralronex.tributos.enums.TipoAcaoAtendimento;
import br.com.ralronex.tributos.service.GeraBoletoService;
import br.com.ralronex.tributos.service.HistoricoAtendimentoService;
import br.com.ralronex.tributos.service.ws.AisePdfService;

import java.util.List;
import java.util.stream.Collectors;

import javax.validation.Valid;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/gerar-boletos")
public class GeraBoletoResource {

	private final AisePdfService aisePdfService;
	private final GeraBoletoService geraBoletoService;
	private final HistoricoAtendimentoService historicoAtendimentoService;

	public GeraBoletoResource(AisePdfService aisePdfService, GeraBoletoService geraBoletoService, HistoricoAtendimentoService historicoAtendimentoService) {
		this.geraBoletoService = geraBoletoService;
		this.aisePdfService = aisePdfService;
		this.historicoAtendimentoService = historicoAtendimentoService;
	}

	@PostMapping
	public ResponseEntity<List<BloquetoDTO>> geraBoletos(@RequestBody @Valid GeraBoletoDTO geraBoletoDTO) {
		final List<Bloqueto> boletos = geraBoletoService.geraBoleto(geraBoletoDTO);

		List<BloquetoDTO> boletosDTO = boletos.stream().map(Bloqueto::toBloquetoDTO).collect(Collectors.toList());

		// Example: boletos 10 and 11, both with exercise 1, give "Geração de boleto(s) 10/1, 11/1
		// ". The history is written before any print URL is fetched.
		String observacaoHistorico = String.format(
				"Geração de boleto(s) %s ",
				boletosDTO.stream().map(b -> b.getBloqueto() + "/" + b.getExercicioBloqueto()).collect(Collectors.joining(", ")));
		historicoAtendimentoService.createHistoricoAtendimento(
				observacaoHistorico,
				TipoAcaoAtendimento.GERACAO_BOLETO);

		// The else path covers both zero and one boleto; with zero it returns an empty list.
		if (boletosDTO.size() > 1) {
			String urlImpressao = geraBoletoService.getUrlImpressaoParcelado(boletosDTO);
			return ResponseEntity.ok(
				boletosDTO.stream().map(bloquetoDTO -> {
					bloquetoDTO.setUrlImpressao(urlImpressao);
					return bloquetoDTO;
				}).collect(Collectors.toList())
			);
		}

		// Rebuilds the DTOs from the entities instead of reusing boletosDTO, then fetches each URL
		// by boleto number and exercise.
		return ResponseEntity.ok(
			boletos.stream().map(boleto -> {
				BloquetoDTO boletoDTO = boleto.toBloquetoDTO();
				boletoDTO.setUrlImpressao(aisePdfService.fetchBloquetoByExercicio(boletoDTO.getBloqueto(), boletoDTO.getExercicioBloqueto()));
				return boletoDTO;
			}).collect(Collectors.toList())
		);
	}

}
