/*
 * REST endpoints under /api/projeto for projects whose key is a composite ProjetoPK made of
 * entity, fiscal year and project number. Generic CRUD behaviour comes from CrudResource. This
 * class replaces save so that each new project also writes a service-history entry. It also adds
 * lookups that rebuild the composite key from three path segments, a paged RSQL row listing, and a
 * lookup by process and year. ProjetoService does the persistence and queries, and
 * HistoricoAtendimentoService records the history.
 */
package br.com.ralronex.tributos.resource.projeto;

import br.com.ralronex.core.resource.support.CrudResource;
import br.com.ralronex.tributos.domain.projeto.Projeto;
import br.com.ralronex.tributos.domain.projeto.ProjetoPK;
import br.com.ralronex.tributos.dto.IntegracaoProjetoIssResponse;
import br.com.ralronex.tributos.dto.projeto.ProjetoDTO;
import br.com.ralronex.tributos.dto.projeto.ProjetoRowDTO;
import br.com.ralronex.tributos.enums.TipoAcaoAtendimento;
import br.com.ralronex.tributos.service.HistoricoAtendimentoService;
import br.com.ralronex.tributos.service.projeto.ProjetoService;

import java.util.List;

import javax.validation.Valid;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.Authentication;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/api/projeto")
@RequiredArgsConstructor
public class ProjetoResource extends CrudResource<Projeto, ProjetoPK> {

    /**
     * Both fields are final, so Lombok's generated constructor takes them as arguments, and Spring
     * injects them that way.
     */
    private final ProjetoService projetoService;
    private final HistoricoAtendimentoService historicoAtendimentoService;

    @Override
    @PostMapping
    public ResponseEntity<Projeto> save(@RequestBody @Valid Projeto projeto, Authentication authentication) {
        // The history entry is written only after the save returns, because its message needs the
        // project number and year from the saved project's key.
        Projeto projetoSaved = projetoService.save(projeto, authentication);
        historicoAtendimentoService.createHistoricoAtendimento(
                String.format("Projeto criado %s/%s", projetoSaved.getId().getProjeto(),
                        projetoSaved.getId().getExercicio()), TipoAcaoAtendimento.GERACAO_PROJETO);
        // Answers 200 OK with the saved entity, not 201 Created.
        return ResponseEntity.ok(projetoSaved);
    }

    @GetMapping("/row-dto")
    public ResponseEntity<Page<ProjetoRowDTO>> findAllProjetoRowDTOS(@RequestParam(value="search", required = false) String search, Pageable pageable) {
        // The search parameter is optional and reaches the service as null when omitted.
        return ResponseEntity.ok(projetoService.findByRsqlProjetoRowDTOS(search, pageable));
    }

    @GetMapping("/dto/{entidade}/{exercicio}/{projeto}")
    public ResponseEntity<ProjetoDTO> findOneProjetoDTO(@PathVariable Long entidade, @PathVariable Long exercicio,
            @PathVariable Long projeto) {
        // Path segments are combined into the composite key in entidade, exercicio, projeto order,
        // the same order used by the other id-based endpoints.
        ProjetoPK id = ProjetoPK.from(entidade, exercicio, projeto);
        return ResponseEntity.ok(projetoService.findOneProjetoDTO(id));
    }

    @GetMapping("/id/{entidade}/{exercicio}/{projeto}")
    public ResponseEntity<Projeto> findOne(@PathVariable Long entidade, @PathVariable Long exercicio,
            @PathVariable Long projeto) {
        ProjetoPK id = ProjetoPK.from(entidade, exercicio, projeto);
        return ResponseEntity.ok(projetoService.findOne(id));
    }

    @PutMapping("/id/{entidade}/{exercicio}/{projeto}")
    public ResponseEntity<Projeto> update(@RequestBody @Valid Projeto projetoObj, @PathVariable("entidade") Long entidade,
            @PathVariable("exercicio") Long exercicio, @PathVariable("projeto") Long projeto, Authentication authentication) {
        ProjetoPK id = ProjetoPK.from(entidade, exercicio, projeto);
        // Builds the key from the path and hands it to the inherited update that takes a
        // ProjetoPK, so the path, not the body, identifies the project being changed.
        return update(projetoObj, id, authentication);
    }

    @GetMapping("/by-protocolo")
    public ResponseEntity<List<IntegracaoProjetoIssResponse>> findProjetoByProcessoAndExercicio(@RequestParam Long idProcesso,
            @RequestParam Long exercicio) {
        // Both parameters are required, so Spring rejects the request before this method runs if
        // either one is missing.
        List<IntegracaoProjetoIssResponse> projeto = projetoService.findProjetoIntegracao(idProcesso, exercicio);
        return ResponseEntity.ok(projeto);
    }
}
