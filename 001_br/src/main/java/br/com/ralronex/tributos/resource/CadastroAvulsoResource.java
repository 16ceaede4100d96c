package br.com.ralronex.tributos.resource;

import br.com.ralronex.audit.domain.ChangeWithRevision;
import br.com.ralronex.core.exception.RestException;
import br.com.ralronex.tributos.audit.AuditService;
import br.com.ralronex.tributos.domain.CadastroGeral;
import br.com.ralronex.tributos.dto.CadastroAvulsoDTO;
import br.com.ralronex.tributos.dto.CadastroAvulsoRowDTO;
import br.com.ralronex.tributos.dto.CadastroGeralSearchParamsDTO;
import br.com.ralronex.tributos.dto.CadastroSearchDTO;
import br.com.ralronex.tributos.dto.PessoaDTO;
import br.com.ralronex.tributos.service.CadastroAvulsoService;
import br.com.ralronex.tributos.service.CadastroGeralService;
import br.com.ralronex.tributos.util.DateUtils;
import br.com.ralronex.tributos.ws.rest.dto.pessoa.IncluirPessoaAndCadastroAvulsoResponseDTO;
import br.com.ralronex.tributos.ws.rest.dto.pessoa.IncluirPessoaRequestDTO;

import java.time.LocalDateTime;
import java.util.Objects;

import javax.validation.Valid;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/cadastros-avulso")
public class CadastroAvulsoResource {
    private final CadastroAvulsoService cadastroAvulsoService;
    private final CadastroGeralService cadastroGeralService;
    private final AuditService auditService;

    public CadastroAvulsoResource(
            CadastroAvulsoService cadastroAvulsoService,
            CadastroGeralService cadastroGeralService, AuditService auditService) {
        this.cadastroAvulsoService = cadastroAvulsoService;
        this.cadastroGeralService = cadastroGeralService;
        this.auditService = auditService;
    }

    @PostMapping(value = "/search")
    public ResponseEntity<CadastroSearchDTO> searchCadastrosAvulsos(@RequestBody CadastroGeralSearchParamsDTO searchParams, Pageable pageable) {
        return ResponseEntity.ok(cadastroGeralService.searchCadastrosAvulsos(searchParams, pageable));
    }

    @PostMapping
    public ResponseEntity<IncluirPessoaAndCadastroAvulsoResponseDTO> incluirCadastroAvulsoEPessoa(@RequestBody PessoaDTO pessoaDTO){
        return ResponseEntity.ok(cadastroAvulsoService.incluirCadastroAvulsoEPessoa(IncluirPessoaRequestDTO.from(pessoaDTO)));
    }

    @GetMapping(value = "/{idCadastroAvulso}")
    public ResponseEntity<CadastroAvulsoDTO> findCadastroAvulso(@PathVariable Long idCadastroAvulso) {
        return ResponseEntity.ok(cadastroAvulsoService.findCadastroAvulso(idCadastroAvulso));
    }

    @GetMapping("/{id}/resumo")
    public ResponseEntity<CadastroAvulsoRowDTO> getResumo(@PathVariable("id") Long id) {
        // The lookup returns any CadastroGeral, and the filter turns a record of a type that is
        // not avulso into an empty Optional, so an unknown id and an id of another type both end
        // in the same not-found error.
        return ResponseEntity.ok(cadastroGeralService.findById(id)
                .filter(cadastroGeral -> cadastroGeral.getTipoCadastro().isAvulso())
                .map(CadastroAvulsoRowDTO::from)
                .orElseThrow(() -> RestException.notFound(String.format("Não foi possível encontrar o cadastro avulso com id %d.", id))));
    }

    @GetMapping("/{id}/por-data")
    public ResponseEntity<CadastroAvulsoDTO> findByIdAtDate(
            @PathVariable Long id,
            @RequestParam("referenceDate") @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) LocalDateTime date) {

        // Asks the audit store for the entity as it stood at that instant; this endpoint does not
        // check that the record is of the avulso type, unlike /resumo.
        CadastroGeral found = auditService.getRecordAtDate(CadastroGeral.class, id, date);
        // A null result means no audited state exists at that date, so the request fails with
        // not-found and the message shows the date as formatted by DateUtils.
        if(Objects.isNull(found)) throw RestException.notFound(String.format("Não foi possível encontrar dados para o cadastro avulso %d na data %s.", id, DateUtils.localDateTimeToStringFormatoBrasileiro(date)));
        return ResponseEntity.ok(CadastroAvulsoDTO.fromComRespostaAgrupada(found));
    }

    @GetMapping("/{id}/historico")
    public ResponseEntity<Page<ChangeWithRevision>> getLog(
            @PathVariable("id") Long id,
            @RequestParam(value = "search", required = false) String search,
            Pageable pageable) {
        return ResponseEntity.ok(auditService.getRevisionForEntity(CadastroGeral.class, id, search, pageable));
    }

    @GetMapping(value = "/exists-by-cnpjCpf/{cnpjCpf}")
    public ResponseEntity<Boolean> existsByCnpjCpf(@PathVariable String cnpjCpf) {
        return ResponseEntity.ok(cadastroAvulsoService.existsByCnpjCpf(cnpjCpf));
    }

    @PostMapping(value = "/save")
    public ResponseEntity<CadastroAvulsoDTO> save(@Valid @RequestBody CadastroAvulsoDTO cadastroAvulsoDTO) {
        return ResponseEntity.ok(cadastroAvulsoService.save(cadastroAvulsoDTO));
    }

    @PutMapping("/{id}")
    public ResponseEntity<CadastroAvulsoDTO> update(@PathVariable Long id, @Valid @RequestBody CadastroAvulsoDTO cadastroAvulsoDTO) {
        return ResponseEntity.ok(cadastroAvulsoService.update(id, cadastroAvulsoDTO));
    }

    @DeleteMapping("/{idCadastroAvulso}")
    public ResponseEntity<Void> delete(@PathVariable Long idCadastroAvulso) {
        cadastroAvulsoService.delete(idCadastroAvulso);
        return ResponseEntity.ok().build();
    }
}
