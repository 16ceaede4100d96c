/*
 * Looks up Pessoa records by the cnpjCpf query parameter, on top of whatever CrudResource
 * provides. One endpoint returns the whole record and the other only its main address, and both go
 * through PessoaService.findByCnpjCpf.
 */
package br.com.ralronex.tributos.resource;

import br.com.ralronex.core.resource.support.CrudResource;
import br.com.ralronex.tributos.domain.EnderecoPessoa;
import br.com.ralronex.tributos.domain.Pessoa;
import br.com.ralronex.tributos.service.PessoaService;

import java.util.Optional;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/pessoa")
public class PessoaResource extends CrudResource<Pessoa, Long> {
	
	private final PessoaService pessoaService;

	public PessoaResource(PessoaService pessoaService) {
		this.pessoaService = pessoaService;
	}

	@GetMapping(params = { "cnpjCpf" })
	public ResponseEntity<Pessoa> getByCnpjCpf(@RequestParam(value = "cnpjCpf") String cnpjCpf) {
		// Always answers 200; when the service returns null, the body is simply empty.
		return ResponseEntity.ok().body(pessoaService.findByCnpjCpf(cnpjCpf));
	}
	
	@GetMapping(value = "/endereco", params = { "cnpjCpf" })
	public ResponseEntity<EnderecoPessoa> getEnderecoByCnpjCpf(@RequestParam(value = "cnpjCpf") String cnpjCpf) {
		// Wrapping the result in Optional turns both a missing person and a person whose
		// getEnderecoPrincipal is null into 404, because either case leaves the Optional empty and
		// falls through to orElseGet.
		return Optional.ofNullable(pessoaService.findByCnpjCpf(cnpjCpf))
			.map(Pessoa::getEnderecoPrincipal)
			.map(ResponseEntity::ok)
			.orElseGet(() -> ResponseEntity.notFound().build());
	}
}
