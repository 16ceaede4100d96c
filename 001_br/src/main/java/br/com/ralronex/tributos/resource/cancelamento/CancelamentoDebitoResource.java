/*
 * Handles debt cancellations keyed by entidade, exercicio and id, adding routes to the inherited
 * ReadOnlyResource. Two POST routes record a cancellation by installment or by tax item through
 * CancelamentoDebitoService. Three lookup routes supply the data those forms need through
 * DebitoParcelaTributoService. The controller keeps only the two injected services and adds no
 * logic of its own.
 */
package br.com.ralronex.tributos.resource.cancelamento;

import br.com.ralronex.core.resource.support.ReadOnlyResource;
import br.com.ralronex.tributos.domain.cancelamento.CancelamentoDebito;
import br.com.ralronex.tributos.domain.cancelamento.CancelamentoDebitoPk;
import br.com.ralronex.tributos.dto.CancelamentoDebitoDTO;
import br.com.ralronex.tributos.dto.CancelamentoDebitoTributoDTO;
import br.com.ralronex.tributos.dto.TributoDTO;
import br.com.ralronex.tributos.dto.cancelamento.CancelamentoParcelasFormDTO;
import br.com.ralronex.tributos.dto.cancelamento.CancelamentoTributosFormDTO;
import br.com.ralronex.tributos.params.DebitoFilterParams;
import br.com.ralronex.tributos.params.DebitoTributosPorcentagemParams;
import br.com.ralronex.tributos.service.DebitoParcelaTributoService;
import br.com.ralronex.tributos.service.cancelamento.CancelamentoDebitoService;

import java.util.List;

import javax.validation.Valid;

import org.springframework.data.repository.query.Param;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/cancelamentos-debito")
public class CancelamentoDebitoResource extends ReadOnlyResource<CancelamentoDebito, CancelamentoDebitoPk> {

    private final CancelamentoDebitoService cancelamentoDebitoService;

    private final DebitoParcelaTributoService debitoParcelasTributoService;

    public CancelamentoDebitoResource(
            CancelamentoDebitoService cancelamentoDebitoService,
            DebitoParcelaTributoService debitoParcelasTributoService) {
        this.cancelamentoDebitoService = cancelamentoDebitoService;
        this.debitoParcelasTributoService = debitoParcelasTributoService;
    }

    /**
     * Builds the composite key from the path in the order entidade, exercicio, id, so /pk/1/5/7
     * becomes CancelamentoDebitoPk(1, 5, 7). The entity is returned through
     * CancelamentoDebitoDTO.from rather than raw.
     */
    @GetMapping("/pk/{entidade}/{exercicio}/{id}")
    public ResponseEntity<CancelamentoDebitoDTO> findOne(@PathVariable Long entidade, @PathVariable Long exercicio, @PathVariable Long id) {
        CancelamentoDebito cancelamentoDebito = cancelamentoDebitoService.findOne(new CancelamentoDebitoPk(entidade, exercicio, id));
        return ResponseEntity.ok(CancelamentoDebitoDTO.from(cancelamentoDebito));
    }

    @PostMapping("/por-parcela")
    public ResponseEntity<CancelamentoDebito> cancelamentoDebitoPorParcela(@RequestBody @Valid CancelamentoParcelasFormDTO cancelamento) {
        return ResponseEntity.ok(cancelamentoDebitoService.cancelamentoDebitoPorParcela(cancelamento));
    }

    /**
     * Same flow as the installment route, but the validated form goes to
     * cancelamentoDebitoPorTributo.
     */
    @PostMapping("/por-tributo")
    public ResponseEntity<CancelamentoDebito> cancelamentoDebitoPorTributo(@RequestBody @Valid CancelamentoTributosFormDTO cancelamento) {
        return ResponseEntity.ok(cancelamentoDebitoService.cancelamentoDebitoPorTributo(cancelamento));
    }

    /**
     * The params list makes this route match only when all five query parameters are present.
     * situacaoLegal is passed to the service separately from DebitoFilterParams.
     */
    @GetMapping(value = "/por-parcela/parcelas", params = {"entidade", "exercicio", "tipoCadastro", "cadastroGeral", "situacaoLegal"})
    public ResponseEntity<List<CancelamentoDebitoTributoDTO>> findByDebitoAndAberto(
            DebitoFilterParams debito, @Param("situacaoLegal") Integer situacaoLegal) {
        return ResponseEntity.ok(debitoParcelasTributoService.findByDebitoAndAberto(debito, situacaoLegal));
    }

    /**
     * Same five required query parameters as the parcelas lookup, but it returns TributoDTO rows
     * from getDebitoTributoDescricao.
     */
    @GetMapping(value = "/por-tributo/tributos", params = {"entidade", "exercicio", "tipoCadastro", "cadastroGeral", "situacaoLegal"})
    public ResponseEntity<List<TributoDTO>> getDebitoTributoDescricao(
            DebitoFilterParams params, @Param("situacaoLegal") Integer situacaoLegal) {
        return ResponseEntity.ok(debitoParcelasTributoService.getDebitoTributoDescricao(params, situacaoLegal));
    }

    /**
     * Unlike the two GET lookups, this route reads its criteria from a validated JSON body.
     */
    @PostMapping("/por-tributo/parcelas")
    public ResponseEntity<List<CancelamentoDebitoTributoDTO>> getDebitoParcelaTributoCancelamento(@RequestBody @Valid DebitoTributosPorcentagemParams params) {
        return ResponseEntity.ok(debitoParcelasTributoService.getDebitoParcelaTributoCancelamento(params));
    }

}
