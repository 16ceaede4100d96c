/*
 * Serves read-only lookups of tracking records as sorted lists of RastreamentoCadastroDTO. Each
 * endpoint gets a set from RastreamentoService and passes it through ordenarCadastros, so all
 * three responses share one ordering. The third endpoint first resolves the registration's
 * responsible person through CadastroGeralService and then reuses the per-taxpayer lookup with
 * that person's id.
 */
package br.com.ralronex.tributos.resource;

import br.com.ralronex.tributos.domain.Pessoa;
import br.com.ralronex.tributos.dto.RastreamentoCadastroDTO;
import br.com.ralronex.tributos.service.CadastroGeralService;
import br.com.ralronex.tributos.service.RastreamentoService;

import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/rastreamento")
public class RastreamentoResource {
	
	private final RastreamentoService rastreamentoService;

	private final CadastroGeralService cadastroGeralService;

	public RastreamentoResource(RastreamentoService rastreamentoService, CadastroGeralService cadastroGeralService) {
		this.rastreamentoService = rastreamentoService;
		this.cadastroGeralService = cadastroGeralService;
	}

	@GetMapping("/cadastro/{idCadastro}")
	public ResponseEntity<List<RastreamentoCadastroDTO>> porCadastro(@PathVariable Long idCadastro) {
		return ResponseEntity.ok(ordenarCadastros(rastreamentoService.porCadastro(idCadastro)));
	}

	@GetMapping("/contribuinte/{idContribuinte}")
	public ResponseEntity<List<RastreamentoCadastroDTO>> porContribuinte(@PathVariable Long idContribuinte) {
		return ResponseEntity.ok(ordenarCadastros(rastreamentoService.porContribuinte(idContribuinte)));
	}

	@GetMapping("/contribuinte")
	public ResponseEntity<List<RastreamentoCadastroDTO>> porContribuinteUtilizandoCadastro(@RequestParam("idCadastro") Long idCadastro) {
		// Maps a registration to its responsible person, so a caller who only knows idCadastro
		// gets the same result as /contribuinte/{idContribuinte}.
		Pessoa responsavel = cadastroGeralService.getResponsavel(idCadastro);

		return ResponseEntity.ok(ordenarCadastros(rastreamentoService.porContribuinte(responsavel.getId_2())));
	}

	/**
	 * Turns the unordered set into a list sorted by getTipoCadastro, then by getCadastroGeral. For
	 * example, keys (2,5), (1,9), (1,3) come out as (1,3), (1,9), (2,5). Comparator.comparing
	 * throws NullPointerException on a null key, so both getters must return non-null values.
	 */
	private List<RastreamentoCadastroDTO> ordenarCadastros(Set<RastreamentoCadastroDTO> cadastros) {
		return cadastros.stream()
				.sorted(Comparator.comparing(RastreamentoCadastroDTO::getTipoCadastro).thenComparing(RastreamentoCadastroDTO::getCadastroGeral))
				.collect(Collectors.toList());
	}
}
