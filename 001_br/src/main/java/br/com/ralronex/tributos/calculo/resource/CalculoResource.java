/*
 * REST endpoints under /api/calculo for the life of a calculation: simulating it, recalculating
 * registrations, cancelling, generating debits, generating and fixing carnês, changing due dates,
 * and paging through its registrations and generation and print lots. Lighter steps call
 * CalculoService or the lot services directly and return their DTOs. Heavier steps go to Spring
 * Batch job starters, and the handler answers with an empty 200 once startJob returns. A
 * simulation is always persisted by CalculoService first, so the job gets the new calculation's id
 * and its registration filter.
 */
package br.com.ralronex.tributos.calculo.resource;

import br.com.ralronex.core.resource.support.ReadOnlyResource;
import br.com.ralronex.tributos.calculo.domain.Calculo;
import br.com.ralronex.tributos.calculo.dto.AlteracaoVencimentoParcelaDTO;
import br.com.ralronex.tributos.calculo.dto.CalculoCadastroResumidoDTO;
import br.com.ralronex.tributos.calculo.dto.CalculoGeracaoLoteDTO;
import br.com.ralronex.tributos.calculo.dto.CalculoLoteImpressaoDTO;
import br.com.ralronex.tributos.calculo.dto.CalculoResumoDTO;
import br.com.ralronex.tributos.calculo.dto.SimulacaoCalculoDTO;
import br.com.ralronex.tributos.calculo.service.CalculoGeracaoLoteService;
import br.com.ralronex.tributos.calculo.service.CalculoLoteImpressaoItemService;
import br.com.ralronex.tributos.calculo.service.CalculoLoteImpressaoService;
import br.com.ralronex.tributos.calculo.service.CalculoService;
import br.com.ralronex.tributos.dto.CalculoFormaPagamentoDTO;
import br.com.ralronex.tributos.service.batch.CalculoAlteracaoVencimentoParcelaJobStarter;
import br.com.ralronex.tributos.service.batch.CalculoGeracaoCarneJobStarter;
import br.com.ralronex.tributos.service.batch.CorrecaoCarneCalculoJobStarter;
import br.com.ralronex.tributos.service.batch.GeracaoDebitoCalculoJobStarter;
import br.com.ralronex.tributos.service.batch.SimulacaoCalculoJobStarter;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.List;
import java.util.stream.Collectors;

import javax.validation.Valid;

import org.springframework.batch.core.JobParametersInvalidException;
import org.springframework.batch.core.repository.JobExecutionAlreadyRunningException;
import org.springframework.batch.core.repository.JobInstanceAlreadyCompleteException;
import org.springframework.batch.core.repository.JobRestartException;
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
@RequestMapping("/api/calculo")
public class CalculoResource extends ReadOnlyResource<Calculo,Long> {

    private final CalculoService calculoService;
    private final CalculoGeracaoLoteService calculoGeracaoLoteService;
    private final CalculoLoteImpressaoService calculoLoteImpressaoService;
    private final CalculoLoteImpressaoItemService calculoLoteImpressaoItemService;
    /**
     * One job starter for each long-running operation; each is called only from its own endpoint
     * below.
     */
    private final SimulacaoCalculoJobStarter simulacaoCalculoJobStarter;
    private final GeracaoDebitoCalculoJobStarter geracaoDebitoCalculoJobStarter;
    private final CalculoGeracaoCarneJobStarter calculoGeracaoCarneJobStarter;
    private final CalculoAlteracaoVencimentoParcelaJobStarter calculoAlteracaoVencimentoParcelaJobStarter;
    private final CorrecaoCarneCalculoJobStarter correcaoCarneCalculoJobStarter;

    public CalculoResource(CalculoService calculoService, CalculoGeracaoLoteService calculoGeracaoLoteService, CalculoLoteImpressaoService calculoLoteImpressaoService, CalculoLoteImpressaoItemService calculoLoteImpressaoItemService, SimulacaoCalculoJobStarter simulacaoCalculoJobStarter,
                           GeracaoDebitoCalculoJobStarter geracaoDebitoCalculoJobStarter, CalculoGeracaoCarneJobStarter calculoGeracaoCarneJobStarter, CalculoAlteracaoVencimentoParcelaJobStarter calculoAlteracaoVencimentoParcelaJobStarter, CorrecaoCarneCalculoJobStarter correcaoCarneCalculoJobStarter) {
        this.calculoService = calculoService;
        this.calculoGeracaoLoteService = calculoGeracaoLoteService;
        this.calculoLoteImpressaoService = calculoLoteImpressaoService;
        this.calculoLoteImpressaoItemService = calculoLoteImpressaoItemService;
        this.simulacaoCalculoJobStarter = simulacaoCalculoJobStarter;
        this.geracaoDebitoCalculoJobStarter = geracaoDebitoCalculoJobStarter;
        this.calculoGeracaoCarneJobStarter = calculoGeracaoCarneJobStarter;
        this.calculoAlteracaoVencimentoParcelaJobStarter = calculoAlteracaoVencimentoParcelaJobStarter;
        this.correcaoCarneCalculoJobStarter = correcaoCarneCalculoJobStarter;
    }

    @GetMapping("/{id}/resumo")
    public ResponseEntity<CalculoResumoDTO> findDto (@PathVariable("id") Long id) {
        return ResponseEntity.ok(calculoService.findCalculoByIdWithTotais(id));
    }

    @PostMapping
    public ResponseEntity<Void> createSimulacao(@RequestBody @Valid SimulacaoCalculoDTO simulacaoCalculoDTO) throws JobParametersInvalidException, JobExecutionAlreadyRunningException, JobRestartException, JobInstanceAlreadyCompleteException {
        // createSimulacao must run first, because the job needs the persisted id;
        // buildFilterCadastros then gives the filter that picks the registrations the job will
        // simulate.
        Calculo calculo = calculoService.createSimulacao(simulacaoCalculoDTO);
        simulacaoCalculoJobStarter.startJob(calculo.getId(), calculo.buildFilterCadastros());
        return ResponseEntity.ok().build();
    }

    @PutMapping("/{id}/simular-novamente")
    public ResponseEntity<Void> simularNovamente(@PathVariable("id") Long id) throws JobParametersInvalidException, JobExecutionAlreadyRunningException, JobRestartException, JobInstanceAlreadyCompleteException {
        // prepareSimularNovamente loads the existing calculation and prepares it for a rerun, and
        // the same simulation job is then started again with that id and a freshly built filter.
        Calculo calculo = calculoService.prepareSimularNovamente(id);
        simulacaoCalculoJobStarter.startJob(calculo.getId(), calculo.buildFilterCadastros());
        return ResponseEntity.ok().build();
    }

    @PutMapping("/{id}/recalcular/{idCalculoCadastro}")
    public ResponseEntity<CalculoCadastroResumidoDTO> recalcularCadastros(@PathVariable("id") Long id,
                                                                            @PathVariable("idCalculoCadastro") Long idCalculoCadastro) {
        // Recalculates one registration of the calculation in this request and returns it reduced
        // to CalculoCadastroResumidoDTO.
        return ResponseEntity.ok(CalculoCadastroResumidoDTO.from(calculoService.recalcularCadastro(id, idCalculoCadastro)));
    }

    @PutMapping("/{id}/recalculo-cadastros-inconsistentes")
    public ResponseEntity<List<CalculoCadastroResumidoDTO>> recalcularAllCadastrosInconsistentes(@PathVariable("id") Long id) {
        // Each registration the service recalculates is mapped to the summary DTO, in the order
        // the service returns them; if none are inconsistent the answer is an empty list.
        return ResponseEntity.ok(calculoService.recalcularAllCadastrosInconsistentes(id).stream().map(CalculoCadastroResumidoDTO::from).collect(Collectors.toList()));
    }

    @PutMapping("/{id}/cancelar")
    public ResponseEntity<CalculoResumoDTO> cancelarSimulacao(@PathVariable("id") Long id) {
        // The calculation returned by cancelarSimulacao is mapped with CalculoResumoDTO.of, so the
        // caller sees its state after cancelling.
        return ResponseEntity.ok(CalculoResumoDTO.of(calculoService.cancelarSimulacao(id)));
    }

    @PostMapping("/{id}/gerar-debito")
    public ResponseEntity<CalculoResumoDTO> gerarDebito(@PathVariable("id") Long id) throws JobParametersInvalidException, JobExecutionAlreadyRunningException, JobRestartException, JobInstanceAlreadyCompleteException {
        geracaoDebitoCalculoJobStarter.startJob(id);
        return ResponseEntity.ok().build();
    }

    @GetMapping("/{id}/cadastros")
    public ResponseEntity<Page<CalculoCadastroResumidoDTO>> findCadastrosWithPagination(@PathVariable Long id,
                                           @RequestParam(value = "search", required = false) String search,
                                           @RequestParam(value = "inconsistentes", required = false, defaultValue = "false") Boolean somenteInconsistentes,
                                           Pageable pageable) {
        return ResponseEntity.ok(calculoService.findCadastrosWithPagination(id, search, somenteInconsistentes, pageable));
    }

    @GetMapping("/{id}/lote-geracao")
    public ResponseEntity<Page<CalculoGeracaoLoteDTO>> findLotesGeracaoByCalculoId(@PathVariable Long id,
                                                                                   @RequestParam(value = "search", required = false) String search,
                                                                                   Pageable pageable) {
        // search is optional, and paging follows the Pageable taken from the request.
        return ResponseEntity.ok(calculoGeracaoLoteService.findByCalculoId(id, search, pageable));
    }

    @GetMapping("/{id}/lote-impressao")
    public ResponseEntity<Page<CalculoLoteImpressaoDTO>> findLotesImpressaoByCalculoId(@PathVariable Long id,
                                                                                       @RequestParam(value = "search", required = false) String search,
                                                                                       Pageable pageable) {
        // The print-lot service is called through findbyCalculoId, spelled as it stands, with the
        // same optional search and paging.
        return ResponseEntity.ok(calculoLoteImpressaoService.findbyCalculoId(id, search, pageable));
    }

    @PostMapping("/{id}/finalizar-geracao-lote")
    public ResponseEntity<CalculoResumoDTO> finalizarGeracaoLoteImpressao(@PathVariable Long id) {
        // Finishing print-lot generation returns the calculation summary that CalculoService
        // builds.
        return ResponseEntity.ok(calculoService.finalizarGeracaoLoteImpressao(id));
    }

    @GetMapping("/{id}/formas-pagamento-disponiveis")
    public ResponseEntity<List<CalculoFormaPagamentoDTO>> findFormasPagamentoDisponiveis(@PathVariable Long id) {
        // The forms of payment a calculation can offer, as CalculoFormaPagamentoDTO values.
        return ResponseEntity.ok(calculoService.findFormasPagamentosDisponiveis(id));
    }

    @PostMapping("/{id}/formas-pagamento")
    public ResponseEntity<Void> saveFormasPagamento(@PathVariable Long id, @RequestBody List<CalculoFormaPagamentoDTO> formasPagamento) {
        calculoService.saveFormasPagamento(id, formasPagamento);
        return ResponseEntity.noContent().build();
    }

    @PostMapping("/{idCalculo}/gerarCarnes")
    public ResponseEntity<Void> gerarCarnes(@PathVariable("idCalculo") Long idCalculo,
                                            @RequestParam(value = "processarApenasCarneComErro", required = false, defaultValue = "false") Boolean processarApenasCarneComErro)
            throws JobParametersInvalidException, JobExecutionAlreadyRunningException, JobRestartException, JobInstanceAlreadyCompleteException {
        calculoGeracaoCarneJobStarter.startJob(idCalculo, processarApenasCarneComErro);
        return ResponseEntity.ok().build();
    }

    @PutMapping("{idCalculo}/constituir-debitos")
    public ResponseEntity<Void> constituirDebitosCalculo(@PathVariable(name = "idCalculo")Long idCalculo){
        calculoService.constituirDebitos(idCalculo);

        return ResponseEntity.ok().build();
    }

    @PutMapping("{idCalculo}/alterar-vencimento")
    public ResponseEntity<Void> alterarVencimentoParcelas(@PathVariable(name = "idCalculo")Long idCalculo,
                                                          @RequestBody List<AlteracaoVencimentoParcelaDTO> alteracaoVencimentoParcelaDTO) throws JobInstanceAlreadyCompleteException, JobExecutionAlreadyRunningException, JobParametersInvalidException, JobRestartException, JsonProcessingException {
        calculoAlteracaoVencimentoParcelaJobStarter.startJob(idCalculo, alteracaoVencimentoParcelaDTO);
        return ResponseEntity.ok().build();
    }

    @GetMapping("/{id}/parcelas")
    public ResponseEntity<List<AlteracaoVencimentoParcelaDTO>> findParcelas(@PathVariable Long id) {
        // Instalments are read through CalculoLoteImpressaoItemService, using the calculation id
        // taken from the path.
        return ResponseEntity.ok(calculoLoteImpressaoItemService.findParcelas(id));
    }

    @PostMapping("/{id}/corrigir-cota-unica")
    public ResponseEntity<Void> gerarCotaUnicaNovamente(@PathVariable(name = "id") Long idCalculo) throws JobInstanceAlreadyCompleteException, JobExecutionAlreadyRunningException, JobParametersInvalidException, JsonProcessingException, JobRestartException {
        correcaoCarneCalculoJobStarter.startJob(idCalculo);
        return ResponseEntity.ok().build();
    }
}
