/*
 * Serves the service-desk (atendimento) screens. Most endpoints pass straight through to
 * AtendimentoService. The debts-by-contribuinte query goes to DebitoEmAbertoService instead. Debt
 * and dashboard lookups are keyed by a tipoCadastro/cadastroGeral pair from the path. The
 * atendimento lifecycle runs as: create, switch cadastro, finalize. The "current" endpoints find
 * the logged-in user's open atendimento through SecurityUtils.getPreferredUsername(). Lombok's
 * @AllArgsConstructor produces the constructor through which Spring injects both services.
 */
package br.com.ralronex.tributos.resource;

import br.com.ralronex.core.exception.RestException;
import br.com.ralronex.core.utils.web.ResponseUtils;
import br.com.ralronex.tributos.domain.TipoExtratoDebitoEnum;
import br.com.ralronex.tributos.domain.atendimento.Atendimento;
import br.com.ralronex.tributos.dto.AdvancedSearchParamsDTO;
import br.com.ralronex.tributos.dto.AtendimentoPessoaDTO;
import br.com.ralronex.tributos.dto.CadastroGeralSearchDTO;
import br.com.ralronex.tributos.dto.CadastroGeralSearchParamsDTO;
import br.com.ralronex.tributos.dto.DebitoEmAbertoDTO;
import br.com.ralronex.tributos.dto.DebitosEmAbertoComTotalizadorDTO;
import br.com.ralronex.tributos.dto.ExtratoDebitoDTO;
import br.com.ralronex.tributos.dto.FiltroDebitoPorContribuinteDTO;
import br.com.ralronex.tributos.dto.FiltroExtratoDebitoDTO;
import br.com.ralronex.tributos.dto.SelectedFacetDTO;
import br.com.ralronex.tributos.dto.TotalExtratoDebitoDTO;
import br.com.ralronex.tributos.dto.atendimento.AtendimentoDTO;
import br.com.ralronex.tributos.dto.atendimento.AtendimentoHistoricoDTO;
import br.com.ralronex.tributos.dto.atendimento.AtendimentoInformacaoDashDebitoDTO;
import br.com.ralronex.tributos.dto.atendimento.AtendimentoPeticaoDashDTO;
import br.com.ralronex.tributos.security.SecurityUtils;
import br.com.ralronex.tributos.service.AtendimentoService;
import br.com.ralronex.tributos.service.DebitoEmAbertoService;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;

import lombok.AllArgsConstructor;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

@RestController
@RequestMapping("/api/atendimentos")
@AllArgsConstructor
public class AtendimentoResource {

    private final AtendimentoService atendimentoService;
    private final DebitoEmAbertoService debitoEmAbertoService;

    @GetMapping("/debitos-aberto")
    public ResponseEntity<List<DebitoEmAbertoDTO>> getDebitosEmAberto() {
        // Resolves the user's open atendimento and uses the tipo and id of its cadastro geral to
        // list open debts. When nothing is open, RestException.notFound is raised, whereas
        // /current answers 204 for the same situation.
        return atendimentoService.loadAtendimentoUser(SecurityUtils.getPreferredUsername())
                .map(it -> atendimentoService.findDebitosEmAberto(
                        it.getCadastroGeral().getTipoCadastro(),
                        it.getCadastroGeral().getCadastroGeral()))
                .map(ResponseEntity::ok)
                .orElseThrow(() -> RestException.notFound("Não foi encontrado atendimento em aberto para o usuário logado."));
    }


    /**
     * The two path ids together identify one cadastro. The map has one total per extract type
     * present in the service's result.
     */
    @GetMapping("/{tipoCadastro}/{cadastroGeral}/totais-extrato-debitos")
    public ResponseEntity<Map<TipoExtratoDebitoEnum, TotalExtratoDebitoDTO>> getTotaisExtratoDebitos(@PathVariable Long tipoCadastro, @PathVariable Long cadastroGeral) {
        return ResponseEntity.ok(atendimentoService.findTotaisExtratoDebitos(tipoCadastro, cadastroGeral));
    }

    /**
     * The filter travels in the body, which is why this read uses POST; page, size and sort still
     * come from query parameters through Pageable.
     */
    @PostMapping("/extrato-debitos")
    public ResponseEntity<Page<ExtratoDebitoDTO>> getExtratoDebitos(@RequestBody FiltroExtratoDebitoDTO filtro, Pageable pageable) {
        return ResponseEntity.ok(atendimentoService.findExtratoDebitos(filtro, pageable));
    }

    @GetMapping("/{tipoCadastro}/{cadastroGeral}/debitos/info")
    public ResponseEntity<AtendimentoInformacaoDashDebitoDTO> getValorTotalDebito(@PathVariable Long tipoCadastro, @PathVariable Long cadastroGeral) {
        return ResponseEntity.ok(atendimentoService.getValorTotalDebito(tipoCadastro, cadastroGeral));
    }

    /**
     * Takes a single id instead of the tipoCadastro/cadastroGeral pair that the debt summary
     * endpoint uses.
     */
    @GetMapping("/{id}/parcelamentos/info")
    public ResponseEntity<AtendimentoInformacaoDashDebitoDTO> getValorTotalParcelamentos(@PathVariable Long id) {
        return ResponseEntity.ok(atendimentoService.getValorTotalParcelamentos(id));
    }

    /**
     * search is a required parameter, so Spring rejects a request that omits it with 400 before
     * the service is called.
     */
    @GetMapping("/search-contribuinte")
    public ResponseEntity<Page<AtendimentoPessoaDTO>> searchPessoa(@RequestParam String search, Pageable pageable) {
        return ResponseEntity.ok(atendimentoService.searchPessoa(search, pageable));
    }

    @PostMapping("/search-cadastros-geral")
    public ResponseEntity<CadastroGeralSearchDTO> searchCadastros(Pageable pageable, @RequestBody CadastroGeralSearchParamsDTO searchParams) {
        return ResponseEntity.ok(atendimentoService.searchCadastros(searchParams, pageable));
    }

    @PostMapping("/advanced-search")
    public ResponseEntity<CadastroGeralSearchDTO> advancedSearch(Pageable pageable, @RequestBody AdvancedSearchParamsDTO searchParams) {
        return ResponseEntity.ok(atendimentoService.advancedSearchCadastros(searchParams, pageable));
    }

    /**
     * The selected facets are sent as a list in the request body to narrow the person's cadastros.
     * An empty list is passed on unchanged.
     */
    @PostMapping("/search-cadastros/by-pessoa/{idPessoa}")
    public ResponseEntity<CadastroGeralSearchDTO> searchCadastrosByPessoa(@PathVariable Long idPessoa, Pageable pageable, @RequestBody List<SelectedFacetDTO> facets) {
        return ResponseEntity.ok(atendimentoService.searchCadastrosByPessoa(idPessoa, pageable, facets));
    }

    @PostMapping("/search-cadastros/by-pessoa-cadastro-endereco/{idPessoa}")
    public ResponseEntity<CadastroGeralSearchDTO> searchCadastrosByPessoaAndCadastroOrEndereco(
        @PathVariable Long idPessoa,
        @RequestParam String search,
        Pageable pageable,
        @RequestBody List<SelectedFacetDTO> facets
    ) {
        // Combines three restrictions in one service call: the person id from the path, the
        // free-text search (required) and the facets from the body.
        return ResponseEntity.ok(atendimentoService.searchCadastrosByPessoaAndCadastroOrEndereco(idPessoa, search, pageable, facets));
    }

    @PostMapping
    public ResponseEntity<AtendimentoDTO> save(@RequestBody @Valid AtendimentoDTO atendimento) {
        // Answers 201 Created, with the DTO returned by the service as the body and no Location
        // header.
        return ResponseEntity.status(HttpStatus.CREATED).body(atendimentoService.save(atendimento));
    }

    @PutMapping("/{idAtendimento}/trocar-cadastro/{idCadastro}")
    public ResponseEntity<AtendimentoDTO> update(@PathVariable Long idAtendimento, @PathVariable Long idCadastro) {
        // trocaCadastro returns the updated entity, which is converted with AtendimentoDTO.from
        // before it is sent.
        Atendimento atendimentoUpdated = atendimentoService.trocaCadastro(idAtendimento, idCadastro);
        return ResponseEntity.ok(AtendimentoDTO.from(atendimentoUpdated));
    }

    @PutMapping("/{idAtendimento}/finalizar")
    public ResponseEntity<Void> finalizarAtendimento(@PathVariable Long idAtendimento) {
        // Responds 200 with an empty body; any failure comes only from exceptions raised by the
        // service.
        atendimentoService.finalizarAtendimento(idAtendimento);
        return ResponseEntity.ok().build();
    }

    @GetMapping("/{idAtendimento}")
    public ResponseEntity<AtendimentoDTO> loadAtendimento(@PathVariable Long idAtendimento) {
        // A missing id yields an empty 404 here rather than a RestException.
        Optional<Atendimento> found = atendimentoService.findOne(idAtendimento);
        if (found.isPresent()) {
            return ResponseEntity.ok(AtendimentoDTO.from(found.get()));
        }

        return ResponseEntity.notFound().build();
    }

    @GetMapping("/{cadastroGeral}/historicos")
    public ResponseEntity<List<AtendimentoHistoricoDTO>> loadHistoricos(@PathVariable Long cadastroGeral) {
        return ResponseEntity.ok(atendimentoService.loadHistoricos(cadastroGeral));
    }

    @GetMapping("/current")
    public ResponseEntity<AtendimentoDTO> loadAtendimentoCurrent() {
        // When the user has no open atendimento, the response is 204 No Content instead of 404.
        Optional<AtendimentoDTO> found = atendimentoService.loadAtendimentoUser(SecurityUtils.getPreferredUsername());
        if (found.isPresent()) {
            return ResponseEntity.ok(found.get());
        }

        return ResponseEntity.noContent().build();
    }

    @PostMapping("/imprimir-extrato")
    public void imprimirExtratoDebitos(@RequestBody FiltroExtratoDebitoDTO filtro, HttpServletResponse response) throws IOException {
        // A null result is reported as 400 with a message. Otherwise the bytes go straight into
        // the servlet response as extrato.pdf, which is why the method returns void.
        byte[] arquivo = atendimentoService.imprimirExtratoDebitos(filtro);
        if (arquivo == null) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Não foi possível gerar o extrato de débitos.");
        }

        ResponseUtils.writePdfToResponse(response, arquivo, "extrato.pdf");
    }

    @PostMapping("/debitos-contribuinte/{idPessoa}/search-debitos-por-contribuinte")
    public ResponseEntity<DebitosEmAbertoComTotalizadorDTO> getDebitosContribuinte(
            @PathVariable Long idPessoa,
            @RequestBody FiltroDebitoPorContribuinteDTO filtro
    ) {
        // This is the one endpoint that uses DebitoEmAbertoService. The list it returns is wrapped
        // as a whole in DebitosEmAbertoComTotalizadorDTO.
        List<DebitoEmAbertoDTO> listDebitos = debitoEmAbertoService.loadDebitosContribuinte(
                idPessoa,
                filtro
        );
        return ResponseEntity.ok(new DebitosEmAbertoComTotalizadorDTO(listDebitos));
    }


    @GetMapping("/{tipoCadastro}/{cadastroGeral}/execucoes/info")
    public ResponseEntity<AtendimentoPeticaoDashDTO> getPeticaoAtiva(@PathVariable Long tipoCadastro, @PathVariable Long cadastroGeral) {
        // Returns the active-petition dashboard data for the cadastro identified by the two path
        // ids.
        return ResponseEntity.ok(atendimentoService.consultaPeticaoAtivo(tipoCadastro, cadastroGeral));

    }
}
