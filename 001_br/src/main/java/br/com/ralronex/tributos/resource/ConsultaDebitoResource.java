/*
 * Starts a debt query as a Spring Batch job and serves its stored results. The POST takes a
 * filter, calls DebitoService with it and launches the job. The GET handlers read back items, the
 * saved filter and a value summary through ConsultaDebitoBatchService by query id. The report
 * handler builds a readable description of the saved filter, fetches one page of items and renders
 * them as HTML with BaseExport. The read endpoints assume a query already exists under the given
 * id.
 */
package br.com.ralronex.tributos.resource;

import br.com.ralronex.reportexport.exporter.BaseExport;
import br.com.ralronex.reportexport.exporter.ReportParam;
import br.com.ralronex.tributos.domain.ConsultaDebito;
import br.com.ralronex.tributos.dto.ConsultaDebitoItemDTO;
import br.com.ralronex.tributos.dto.ConsultaDebitoValoresDTO;
import br.com.ralronex.tributos.dto.FiltroConsultaDebitoDTO;
import br.com.ralronex.tributos.service.ConsultaDebitoBatchService;
import br.com.ralronex.tributos.service.DebitoService;
import br.com.ralronex.tributos.service.batch.ConsultaDebitoJobStarter;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.Objects;
import java.util.Optional;

import javax.validation.Valid;

import lombok.AllArgsConstructor;

import org.springframework.batch.core.JobParametersInvalidException;
import org.springframework.batch.core.repository.JobExecutionAlreadyRunningException;
import org.springframework.batch.core.repository.JobInstanceAlreadyCompleteException;
import org.springframework.batch.core.repository.JobRestartException;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.repository.query.Param;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.ModelAndView;

@RestController
@RequestMapping("/api/consulta-debito")
@AllArgsConstructor
public class ConsultaDebitoResource {
    private final ConsultaDebitoJobStarter consultaDebitoJobStarter;
    private final ConsultaDebitoBatchService consultaDebitoBatchService;
    private final DebitoService debitoService;
    private final BaseExport baseExport;

    @PostMapping
    public ResponseEntity<ConsultaDebito> consultarDebito(@Valid @RequestBody FiltroConsultaDebitoDTO filtro) throws JobParametersInvalidException,
            JobExecutionAlreadyRunningException, JobRestartException, JobInstanceAlreadyCompleteException, JsonProcessingException {
        // totalDebitosConstituidos runs before the job starts and its return value is discarded,
        // so only its side effects or exceptions matter here. An exception ends the request before
        // startJob is reached.
        debitoService.totalDebitosConstituidos(filtro);
        // The declared batch exceptions, for invalid parameters, an execution already running, a
        // failed restart or a completed instance, propagate to Spring unchanged. The reply carries
        // no body.
        consultaDebitoJobStarter.startJob(filtro);
        return ResponseEntity.ok().build();
    }

    /**
     * The params condition means this mapping matches only requests that include tipoAgrupamento;
     * other requests are not routed here.
     */
    @GetMapping(value = "/{idConsulta}", params = "tipoAgrupamento")
    public ResponseEntity<Page<ConsultaDebitoItemDTO>> findDebitos(@PathVariable Long idConsulta,
                                                                   @Param("tipoAgrupamento") String tipoAgrupamento, Pageable pageable) {
        return ResponseEntity.ok(consultaDebitoBatchService.getDebitos(idConsulta, tipoAgrupamento, pageable));
    }

    @GetMapping("/{idConsulta}/filtro")
    public ResponseEntity<FiltroConsultaDebitoDTO> getFiltro(@PathVariable Long idConsulta) throws JsonProcessingException {
        return ResponseEntity.ok(consultaDebitoBatchService.getFiltro(idConsulta));
    }

    @GetMapping("/{idConsulta}/resumo")
    public ResponseEntity<ConsultaDebitoValoresDTO> getResumo(@PathVariable Long idConsulta) {
        return ResponseEntity.ok(consultaDebitoBatchService.getResumo(idConsulta));
    }

    @GetMapping(value = "/{idConsulta}/report")
    public ModelAndView imprimir(@PathVariable Long idConsulta, @RequestParam("tipoAgrupamento") String tipoAgrupamento,
                                 @RequestParam("fields") String fields,
                                 @RequestParam("sumFields") String sumFields, Pageable pageable) throws JsonProcessingException {

        // The report's paging comes from BaseExport.toPageRequest, given 5000 together with the
        // client's pageable. This request, not the raw pageable, drives the item query below.
        PageRequest pageRequest = baseExport.toPageRequest(Optional.of(5000), pageable);
        // search stays empty when no filter is stored for the query id, so the report shows no
        // filter text.
        String search = "";

        FiltroConsultaDebitoDTO filtro = consultaDebitoBatchService.getFiltro(idConsulta);
        if (Objects.nonNull(filtro)) {
            // Each label is joined to the raw value. A missing value therefore first appears as
            // the word null, for example " subDivida:null".
            search = " tipoAgrupamento: " + filtro.getTipoAgrupamento() +
                    " calculaAcrescimo:" + filtro.getCalcularAcrescimos() +
                    " dataReferencia:" + filtro.getDataReferencia() +
                    " dataLancamentoInicial:" + filtro.getDataLancamentoInicial() +
                    " dataLancamentoFinal:" + filtro.getDataLancamentoFinal() +
                    " dataVencimentoInicial:" + filtro.getDataVencimentoInicial() +
                    " dataVencimentoFinal:" + filtro.getDataVencimentoFinal() +
                    " situacaoParcela:" + filtro.getSituacaoParcela() +

                    " contribuinte: " + filtro.getPessoa() +
                    " tipoCadastro:" + filtro.getTipoCadastro() +
                    " cadastroGeral:" + filtro.getCadastroGeral() +

                    " anoDebito:" + filtro.getAnoDebito() +
                    " Divida:" + filtro.getDivida() +
                    " subDivida:" + filtro.getSubDivida() +
                    " parcelasEmAberto:" + filtro.getSomenteParcelasEmAberto() +

                    " noExercicio:" + filtro.getNoExercicio() +
                    " dividaAtiva:" + filtro.getDividaAtiva() +
                    " emJuizo:" + filtro.getJuizo();
            // The replacements run over the whole text in order: null is removed, then false
            // becomes não and true becomes sim. For example, " calculaAcrescimo:true
            // dataReferencia:null" becomes " calculaAcrescimo:sim dataReferencia:".
            search = search.replace("null", "").replace("false", "não").replace("true", "sim");
        }

        // Items are grouped by the tipoAgrupamento request parameter, not by the value stored in
        // the filter; the stored value only feeds the description text.
        Page<ConsultaDebitoItemDTO> page = consultaDebitoBatchService.getDebitos(idConsulta, tipoAgrupamento, pageRequest);

        // fields and sumFields are passed through exactly as the client sent them, along with the
        // fixed title and the filter text built above.
        ReportParam reportParam = ReportParam.builder()
                .clazzDTO(ConsultaDebitoItemDTO.class)
                .fields(fields)
                .sumFields(sumFields)
                .maxRecord(0)
                .page(page)
                .reportTitle("Consulta de Débitos")
                .searchFilter(search)
                .build();

        // Because a ModelAndView is returned, Spring renders the view BaseExport prepared instead
        // of serialising JSON.
        return baseExport.toHTML(reportParam);

    }


}
