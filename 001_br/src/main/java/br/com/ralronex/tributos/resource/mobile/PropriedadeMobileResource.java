/*
 * Mobile-facing REST endpoints that look up properties and registration types for a CPF/CNPJ, for
 * a list of registrations with debts falling due, or for a type and registration number. Every
 * query goes to PropriedadeMobileService. Several URLs share the same path and are told apart only
 * by which query parameters are present. The /paginado variants fetch the full list from the
 * service and cut the requested page out of it in memory, except the /paginado/{cpfCnpj} endpoint,
 * which leaves paging to the service.
 */
package br.com.ralronex.tributos.resource.mobile;

import br.com.ralronex.tributos.dto.mobile.PropriedadeMobileDTO;
import br.com.ralronex.tributos.dto.mobile.TipoCadastroMobileDTO;
import br.com.ralronex.tributos.params.DebitoAVencerParams;
import br.com.ralronex.tributos.service.mobile.PropriedadeMobileService;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/mobile/propriedades")
public class PropriedadeMobileResource {

    private final PropriedadeMobileService propriedadeMobileService;

    public PropriedadeMobileResource(PropriedadeMobileService propriedadeMobileService) {
        this.propriedadeMobileService = propriedadeMobileService;
    }

    @PostMapping(path = "debitos-por-periodo")
    public ResponseEntity<List<PropriedadeMobileDTO>> getPropriedadesDebitoEmAbertoByCpfCnpjAndDataVencimento(
            @RequestBody DebitoAVencerParams params) {
        // The body carries both the registrations to check and the number of days ahead. Both go
        // unchanged to the service, which works out which properties have open debts due in that
        // window.
        return ResponseEntity.ok().body(propriedadeMobileService
                .findPropriedadesByListCpfCnpjAndDataVencimento(params.getInscricoes(), params.getDiasAVencer()));
    }

    /**
     * The params condition means this mapping only matches when a cpf-cnpj query parameter is
     * present. A request without it gets no match on this method.
     */
    @GetMapping(path = "/debito-emaberto", params = "cpf-cnpj")
    public ResponseEntity<List<PropriedadeMobileDTO>> getPropriedadesByCpfCnpj(
        @RequestParam("cpf-cnpj") String cpfCnpj
    ) {
        return ResponseEntity.ok().body(propriedadeMobileService.findPropriedades(cpfCnpj));
    }

    @GetMapping(path = "/paginado/debito-emaberto", params = "cpf-cnpj")
    public ResponseEntity<Page<PropriedadeMobileDTO>> getPagedPropriedadesByCpfCnpj(
        @RequestParam("cpf-cnpj") String cpfCnpj,
        Pageable pageable
    ) {
    	// In-memory paging: the whole list is loaded first, then the page is sliced from it. For
    	// page=2 and size=10, the offset is 20, so items 20 to 29 are kept. If the offset is past
    	// the end, the content is empty but the total still reports the full count.
    	List<PropriedadeMobileDTO> allRecords = propriedadeMobileService.findPropriedades(cpfCnpj);
    	List<PropriedadeMobileDTO> lista = allRecords
    			.stream()
    			.skip(pageable.getOffset())
    			.limit(pageable.getPageSize())
        		.collect(Collectors.toList());
    	
        // The total passed to PageImpl is the size of the unsliced list, so clients see the real
        // number of records and pages, not just the size of this slice.
        return ResponseEntity.ok().body(new PageImpl(lista, pageable, allRecords.size()));
    }

    /**
     * Shares the base path with the two mappings below. Spring picks among them by the required
     * parameters, so this one answers only when both tipo-cadastro and cadastro-geral are given.
     */
    @GetMapping(params = { "tipo-cadastro",  "cadastro-geral"})
    public ResponseEntity<PropriedadeMobileDTO> getPropriedadeByTipoAndCodigo(
        @RequestParam("tipo-cadastro") Integer tipoCadastro, 
        @RequestParam("cadastro-geral") Long cadastroGeral
    ) {
        return ResponseEntity.ok().body(propriedadeMobileService.findPropriedadeByTipoAndCodigo(tipoCadastro, cadastroGeral));
    }    

    @GetMapping(path = "/tipos", params = { "cpf-cnpj" })
    public ResponseEntity<List<TipoCadastroMobileDTO>> findTipoCadastroByCpfCnpj(@RequestParam("cpf-cnpj") String cpfCnpj) {
        return ResponseEntity.ok().body(propriedadeMobileService.findTipoCadastroByCpfCnpj(cpfCnpj));
    }

    /**
     * When both tipo-cadastro and cpf-cnpj are sent, Spring prefers this mapping over the one that
     * requires cpf-cnpj alone, because its params condition has more expressions.
     */
    @GetMapping(params = { "tipo-cadastro", "cpf-cnpj" })
    public ResponseEntity<List<PropriedadeMobileDTO>> findPropriedadesByCpfCnpjAndTipoCadastro(
            @RequestParam("tipo-cadastro") Long tipoCadastro, 
            @RequestParam("cpf-cnpj") String cpfCnpj) {
        return ResponseEntity.ok().body(propriedadeMobileService.findPropriedadesByCpfCnpjAndTipoCadastro(cpfCnpj, tipoCadastro));
    }

    @GetMapping(path = "/paginado", params = { "tipo-cadastro", "cpf-cnpj" })
    public ResponseEntity<Page<PropriedadeMobileDTO>> findPagedPropriedadesByCpfCnpjAndTipoCadastro(
            @RequestParam("tipo-cadastro") Long tipoCadastro, 
            @RequestParam("cpf-cnpj") String cpfCnpj, 
            Pageable pageable) {
    	// Same in-memory slicing as above, applied to the list filtered by CPF/CNPJ and
    	// registration type. The page total again comes from the full list.
    	List<PropriedadeMobileDTO> allRecords = propriedadeMobileService.findPropriedadesByCpfCnpjAndTipoCadastro(cpfCnpj, tipoCadastro);
    	List<PropriedadeMobileDTO> lista = allRecords
    			.stream()
    			.skip(pageable.getOffset())
    			.limit(pageable.getPageSize())
        		.collect(Collectors.toList());
    	
        return ResponseEntity.ok().body(new PageImpl(lista, pageable, allRecords.size()));
    }

    @GetMapping(params = { "cpf-cnpj" })
    public ResponseEntity<List<PropriedadeMobileDTO>> findPropriedadesByCpfCnpj(@RequestParam("cpf-cnpj") String cpfCnpj) {
        return ResponseEntity.ok().body(propriedadeMobileService.findPropriedadesByCpfCnpj(cpfCnpj));
    }

    @GetMapping(path = "/paginado", params = { "cpf-cnpj" })
    public ResponseEntity<Page<PropriedadeMobileDTO>> findPagedPropriedadesByCpfCnpj(@RequestParam("cpf-cnpj") String cpfCnpj, Pageable pageable) {
    	// Paged form of the plain CPF/CNPJ lookup. The offset and page size come from the
    	// Pageable, and the total from the full service result.
    	List<PropriedadeMobileDTO> allRecords = propriedadeMobileService.findPropriedadesByCpfCnpj(cpfCnpj);
    	List<PropriedadeMobileDTO> lista = allRecords
    			.stream()
    			.skip(pageable.getOffset())
    			.limit(pageable.getPageSize())
        		.collect(Collectors.toList());

    	return ResponseEntity.ok().body(new PageImpl(lista, pageable, allRecords.size()));
    }

    @GetMapping(path = "/paginado/{cpfCnpj}")
    public ResponseEntity<Page<PropriedadeMobileDTO>> getPropriedadeByTipoAndCadastroAndCpfCnpj(
    	@PathVariable String cpfCnpj, 
    	@RequestParam Optional<String> search,
        Pageable pageable
    ) {
        // Unlike the other paged endpoints, the Pageable and the optional search text go to the
        // service, so paging is not done here. An absent search arrives as Optional.empty().
        return ResponseEntity.ok().body(
        	propriedadeMobileService.findPropriedadesByCpfCnpjAndTipoAndCodigo(cpfCnpj, search, pageable)
        );
    }
}
