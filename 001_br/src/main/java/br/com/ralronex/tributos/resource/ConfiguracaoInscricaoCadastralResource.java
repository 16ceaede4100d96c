/*
 * Reads and replaces the inscription configuration through ConfiguracaoInscricaoCadastralService,
 * using the ConfiguracaoInscricaoCadastral entity itself as both request and response body. The
 * read takes no key, so each call returns whatever configuration the service resolves.
 */
package br.com.ralronex.tributos.resource;

import br.com.ralronex.tributos.domain.inscricaocadastral.ConfiguracaoInscricaoCadastral;
import br.com.ralronex.tributos.service.ConfiguracaoInscricaoCadastralService;

import javax.validation.Valid;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/inscricao-cadastral")
public class ConfiguracaoInscricaoCadastralResource {

    private final ConfiguracaoInscricaoCadastralService configuracaoInscricaoCadastralService;

    public ConfiguracaoInscricaoCadastralResource(ConfiguracaoInscricaoCadastralService configuracaoInscricaoCadastralService) {
        this.configuracaoInscricaoCadastralService = configuracaoInscricaoCadastralService;
    }


    @GetMapping(value = "/configuracao")
    public ResponseEntity<ConfiguracaoInscricaoCadastral> getConfiguracao() {
        return ResponseEntity.ok(configuracaoInscricaoCadastralService.getConfiguracao());
    }

    @PutMapping(value = "/configuracao/salvar")
    public ResponseEntity<ConfiguracaoInscricaoCadastral> salvar(@RequestBody @Valid ConfiguracaoInscricaoCadastral configuracao) {
        return ResponseEntity.ok(configuracaoInscricaoCadastralService.save(configuracao, null));
    }
}
