/*
 * Serves Contencioso through a ReadOnlyResource typed with Long ids, plus three write endpoints
 * that each accept a ContenciosoDebitosResponseDTO. Search maps each entity in the service's page
 * to ContenciosoResponseDTO. Each write goes to ContenciosoService and converts the returned
 * entity back with ContenciosoDebitosResponseDTO.of. The client therefore receives the state the
 * service produced, not an echo of its own payload.
 */
package br.com.ralronex.tributos.resource;

import br.com.ralronex.core.resource.support.ReadOnlyResource;
import br.com.ralronex.tributos.domain.Contencioso;
import br.com.ralronex.tributos.dto.ContenciosoResponseDTO;
import br.com.ralronex.tributos.dto.contencioso.ContenciosoDebitosResponseDTO;
import br.com.ralronex.tributos.service.ContenciosoService;

import javax.validation.Valid;

import lombok.AllArgsConstructor;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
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
@RequestMapping("/api/contenciosos")
@AllArgsConstructor
public class ContenciosoResource extends ReadOnlyResource<Contencioso, Long> {

    private final ContenciosoService contenciosoService;

    @GetMapping("/search")
    public ResponseEntity<Page<ContenciosoResponseDTO>> findAllDTO(@RequestParam(value = "search", required = false) String search,
                                                                   Pageable pageable) {
        // search is optional and reaches the service as null when absent. Page.map converts the
        // content but keeps the paging data, such as total elements and page number.
        Page<Contencioso> contencioso = contenciosoService.findByRsql(search, pageable);
        return ResponseEntity.ok(contencioso.map(ContenciosoResponseDTO::of));
    }

    @PostMapping()
    public ResponseEntity<ContenciosoDebitosResponseDTO> create(@RequestBody @Valid ContenciosoDebitosResponseDTO contenciosoDebitosResponseDTO) {
        // The body is validated first; a body that fails bean validation is rejected before create
        // runs.
        Contencioso contencioso = contenciosoService.create(contenciosoDebitosResponseDTO);
        return ResponseEntity.ok(ContenciosoDebitosResponseDTO.of(contencioso));
    }

    /**
     * The body is validated before the service runs, and the path id is passed to exarar
     * separately from the body.
     */
    @PostMapping("/{id}/exarar")
    public ResponseEntity<ContenciosoDebitosResponseDTO> exarar(@RequestBody @Valid ContenciosoDebitosResponseDTO contenciosoDebitosResponseDTO,
                                                                @PathVariable Long id) {
        Contencioso contencioso = contenciosoService.exarar(contenciosoDebitosResponseDTO, id);
        return ResponseEntity.ok(ContenciosoDebitosResponseDTO.of(contencioso));
    }

    @PutMapping("/{id}")
    public ResponseEntity<ContenciosoDebitosResponseDTO> put(@RequestBody @Valid ContenciosoDebitosResponseDTO contenciosoDebitosResponseDTO) {
        Contencioso contencioso = contenciosoService.create(contenciosoDebitosResponseDTO);
        return ResponseEntity.ok(ContenciosoDebitosResponseDTO.of(contencioso));
    }

}
