/*
 * Exposes HTTP endpoints for exemptions attached to a CadastroGeral, using the exemption entity
 * directly as request and response body. Current exemptions are listed, created and updated
 * through CadastroGeralIsencaoService. The dated variant instead rebuilds the whole cadastro from
 * AuditService as it stood at a given instant and returns that snapshot's exemptions, newest id
 * first. Save and update validate the body with @Valid before the service sees it.
 */
package br.com.ralronex.tributos.resource;

import br.com.ralronex.core.exception.RestException;
import br.com.ralronex.tributos.audit.AuditService;
import br.com.ralronex.tributos.domain.CadastroGeral;
import br.com.ralronex.tributos.domain.CadastroGeralIsencao;
import br.com.ralronex.tributos.service.CadastroGeralIsencaoService;
import br.com.ralronex.tributos.util.DateUtils;

import java.time.LocalDateTime;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import javax.validation.Valid;

import org.springframework.data.domain.Sort;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/cadastro-geral-isencao")
public class CadastroGeralIsencaoResource {
    private final CadastroGeralIsencaoService cadastroGeralIsencaoService;
    private final AuditService auditService;

    public CadastroGeralIsencaoResource(CadastroGeralIsencaoService cadastroGeralIsencaoService, AuditService auditService) {
        this.cadastroGeralIsencaoService = cadastroGeralIsencaoService;
        this.auditService = auditService;
    }

    @GetMapping(path = "/por-cadastro/{id}")
    public ResponseEntity<List<CadastroGeralIsencao>> findIsencoes(@PathVariable Long id, Sort sort) {
        return ResponseEntity.ok(cadastroGeralIsencaoService.findByCadastroGeralId(id, sort));
    }

    @GetMapping(path = "/por-cadastro/{id}/por-data")
    public ResponseEntity<List<CadastroGeralIsencao>> findIsencoes(
            @PathVariable Long id,
            @RequestParam("referenceDate") @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) LocalDateTime date) {

        // Rebuilds the cadastro from audit history at that instant rather than reading current
        // data, so deleted or changed exemptions appear as they were then.
        CadastroGeral cadastro = auditService.getRecordAtDate(CadastroGeral.class, id, date);
        if(Objects.isNull(cadastro)) throw RestException.notFound(String.format("Não foi possível encontrar dados para o cadastro %d na data %s.", id, DateUtils.localDateTimeToStringFormatoBrasileiro(date)));
        List<CadastroGeralIsencao> isencoes = cadastro.getCadastroGeralIsencoes();
        // Sorts the snapshot's list in place by id, descending; for example ids 3, 10 and 7 come
        // out as 10, 7, 3.
        isencoes.sort(Comparator.comparingLong(CadastroGeralIsencao::getId).reversed());
        return ResponseEntity.ok(isencoes);
    }

    @PostMapping
    public ResponseEntity<CadastroGeralIsencao> save(@RequestBody @Valid CadastroGeralIsencao isencao) {
        return ResponseEntity.ok(cadastroGeralIsencaoService.create(isencao));
    }

    @PutMapping(path = "/{idIsencao}")
    public ResponseEntity<CadastroGeralIsencao> update(@RequestBody @Valid CadastroGeralIsencao isencao, @PathVariable Long idIsencao) {
        return ResponseEntity.ok(cadastroGeralIsencaoService.update(idIsencao, isencao));
    }
}
