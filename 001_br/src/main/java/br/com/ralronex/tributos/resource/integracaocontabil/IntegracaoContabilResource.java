/*
 * Exposes accounting integration endpoints: reading and integrating lots, integrating a list of
 * dates asynchronously, and reading or republishing financial and patrimonial integrations. Each
 * method delegates to one of three services injected through the constructor and wraps the result
 * in a response.
 */
package br.com.ralronex.tributos.resource.integracaocontabil;

import br.com.ralronex.tributos.domain.integracaocontabil.IntegracaoPatrimonial;
import br.com.ralronex.tributos.domain.integracaocontabil.LoteIntegracaoContabil;
import br.com.ralronex.tributos.dto.UserSecurityDTO;
import br.com.ralronex.tributos.dto.integracaocontabil.IntegracaoPatrimonialContabilidadeDTO;
import br.com.ralronex.tributos.dto.integracaocontabil.LoteIntegracaoContabilDTO;
import br.com.ralronex.tributos.dto.integracaocontabil.SolicitacaoIntegracaoDTO;
import br.com.ralronex.tributos.security.SecurityUtils;
import br.com.ralronex.tributos.service.TarefaAssincronaService;
import br.com.ralronex.tributos.service.integracaocontabil.IntegracaoContabilService;
import br.com.ralronex.tributos.service.integracaocontabil.IntegracaoPatrimonialService;

import java.time.LocalDate;
import java.util.List;
import java.util.concurrent.Callable;

import javax.transaction.Transactional;
import javax.validation.Valid;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/integracao-contabil")
public class IntegracaoContabilResource {

    private final IntegracaoContabilService integracaoContabilService;
    private final IntegracaoPatrimonialService integracaoPatrimonialService;
    private final TarefaAssincronaService tarefaAssincronaService;

    public IntegracaoContabilResource(IntegracaoContabilService integracaoContabilService,
                                      IntegracaoPatrimonialService integracaoPatrimonialService,
                                      TarefaAssincronaService tarefaAssincronaService) {

        this.integracaoContabilService = integracaoContabilService;
        this.integracaoPatrimonialService = integracaoPatrimonialService;
        this.tarefaAssincronaService = tarefaAssincronaService;
    }

    @GetMapping("/lote/{id}")
    public ResponseEntity<LoteIntegracaoContabilDTO> load(@PathVariable("id") Long id) {
        return ResponseEntity.ok(integracaoContabilService.loadInformacoesLote(id));
    }

    @PostMapping("/integrar-lote")
    public ResponseEntity<LoteIntegracaoContabil> integrarLote(@RequestBody @Valid SolicitacaoIntegracaoDTO lote) {
        return ResponseEntity.ok(integracaoContabilService.integrarLote(lote));
    }

    @PostMapping("/integrar-datas")
    public Callable<Void> integrarDatas(@RequestBody List<LocalDate> datasSelecionadas) {
        return () -> {
            // The user is read inside the Callable and handed to the service explicitly.
            UserSecurityDTO userSecurityDTO = SecurityUtils.getUserSecurityDTO();
            // The check for a task already processing the same dates runs first, so an exception
            // from it stops the request before integrarDatasAssincrono is called.
            tarefaAssincronaService.validarTarefaIntegracaoContabilProcessandoComMesmaData(datasSelecionadas);
            integracaoContabilService.integrarDatasAssincrono(datasSelecionadas, userSecurityDTO);
            return null;
        };
    }

    @PostMapping("/republish/{id}")
    @Transactional
    public ResponseEntity<Void> republishIntegracaoFinanceira(@PathVariable("id") Long id) {
        integracaoContabilService.republish(id);
        return ResponseEntity.ok().build();
    }

    @GetMapping("/patrimonial/{id}")
    public ResponseEntity<IntegracaoPatrimonialContabilidadeDTO> loadIntegracaoPatrimonial(@PathVariable("id") Long id) {
        // Maps a found entity to its DTO and otherwise answers 404 with no body, whereas the lot
        // lookup leaves the missing case to the service.
        return integracaoPatrimonialService.findById(id)
                .map(IntegracaoPatrimonial::toDto)
                .map(ResponseEntity::ok)
                .orElseGet(() -> ResponseEntity.notFound().build());
    }

    @PostMapping("/patrimonial/republish/{id}")
    public ResponseEntity<Void> republishIntegracaoPatrimonial(@PathVariable("id") Long id) {
        integracaoPatrimonialService.republish(id);
        return ResponseEntity.ok().build();
    }

}
