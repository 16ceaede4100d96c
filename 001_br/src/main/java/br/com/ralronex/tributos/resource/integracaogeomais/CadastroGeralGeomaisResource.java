/*
 * REST endpoints under /api/elogeo/cadastro that list, fetch, create, update, check and search
 * real-estate registrations, each passing its request straight to the injected
 * CadastroImobiliarioElogeo and wrapping the returned DTO or page in a ResponseEntity. Create and
 * update share one service method, saveGeomaisDTO, told apart by a boolean flag and an optional
 * registration number. The controller holds no state besides that service reference.
 */
package br.com.ralronex.tributos.resource.integracaogeomais;

import br.com.ralronex.tributos.dto.integracaogeomais.CadastroGeralElogeoSearchDTO;
import br.com.ralronex.tributos.dto.integracaogeomais.CadastroGeralExistsElogeoDTO;
import br.com.ralronex.tributos.dto.integracaogeomais.CadastroGeralGeomaisDTO;
import br.com.ralronex.tributos.dto.integracaogeomais.CadastroGeralPostGeomaisDTO;
import br.com.ralronex.tributos.service.integracaogeomais.CadastroImobiliarioElogeo;

import io.swagger.annotations.ApiOperation;

import java.net.URI;

import javax.validation.Valid;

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
@RequestMapping("/api/elogeo/cadastro")
public class CadastroGeralGeomaisResource {

    /**
     * Single collaborator, set once through constructor injection, and used by every endpoint.
     */
    private final CadastroImobiliarioElogeo cadastroImobiliarioElogeo;

    public CadastroGeralGeomaisResource(CadastroImobiliarioElogeo cadastroImobiliarioElogeo) {
        this.cadastroImobiliarioElogeo = cadastroImobiliarioElogeo;
    }

    @ApiOperation("Retorna uma lista de todos os cadastros imobiliários")
    @GetMapping
    public ResponseEntity<Page<CadastroGeralGeomaisDTO>> findAllDTO(Pageable page, @RequestParam(value = "search", defaultValue = "", required = false) String search) {
        return ResponseEntity.ok(cadastroImobiliarioElogeo.findAllGeomaisDTO(page, search));
    }

    @ApiOperation("Retorna um cadastro imobiliário em específico")
    @GetMapping("/imobiliario/{cadastroGeral}")
    public ResponseEntity<CadastroGeralGeomaisDTO> findByCadastroGeralGeomaisDTO(@PathVariable Long cadastroGeral) {
        return ResponseEntity.ok(cadastroImobiliarioElogeo.findByCadastroGeralGeomaisDTO(cadastroGeral));
    }

    @ApiOperation("Altera um cadastro imobiliário existente")
    @PutMapping("/{cadastroGeral}")
    public ResponseEntity<CadastroGeralGeomaisDTO> update(@PathVariable Long cadastroGeral, @RequestBody @Valid CadastroGeralPostGeomaisDTO cadastroGeralPostGeomaisDTO) {
        // Update path: the flag is FALSE and the registration number comes from the URL path, not
        // from the body, so the path decides which record is changed.
        return ResponseEntity.ok(cadastroImobiliarioElogeo.saveGeomaisDTO(cadastroGeralPostGeomaisDTO, Boolean.FALSE, cadastroGeral));
    }

    @ApiOperation("Grava um novo cadastro imobiliário")
    @PostMapping
    public ResponseEntity<CadastroGeralGeomaisDTO> save(@RequestBody @Valid CadastroGeralPostGeomaisDTO cadastroGeralPostGeomaisDTO) {
        // Create path: the flag is TRUE and no registration number is given. The response is 201
        // Created with a Location header built from an empty URI, and the saved DTO as the body.
        return ResponseEntity.created(URI.create("")).body(cadastroImobiliarioElogeo.saveGeomaisDTO(cadastroGeralPostGeomaisDTO, Boolean.TRUE, null));
    }

    @ApiOperation("Retorna se um cadastro imobiliário em específico existe")
    @GetMapping("/imobiliario/{cadastroGeral}/exists")
    public ResponseEntity<CadastroGeralExistsElogeoDTO> exists(@PathVariable Long cadastroGeral) {
        // Answers with a DTO describing existence rather than a 404, so callers can probe a
        // registration number without handling an error.
        return ResponseEntity.ok(cadastroImobiliarioElogeo.exists(cadastroGeral));
    }

    @ApiOperation("Faz uma pesquisa específica pelos campos distrito, setor, quadra, lote e unidade")
    @GetMapping("/imobiliario/pesquisa")
    public ResponseEntity<Page<CadastroGeralGeomaisDTO>> findByRSQL(@Valid CadastroGeralElogeoSearchDTO request, Pageable pageable) {
        // Query parameters bind into the search DTO and are validated. The DTO then turns itself
        // into an RSQL string, which the service runs with the given paging.
        return ResponseEntity.ok(cadastroImobiliarioElogeo.findByRSQL(request.toRsqlSearch(), pageable));
    }
}
