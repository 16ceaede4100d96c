/*
 * Manages payment batches ("lotes"), each identified by the triple entidade, exercicio and lote,
 * under /api/pagamento-lotes. Generic CRUD comes from CrudResource. Most endpoints pass the triple
 * straight to a service. Automatic write-off and discount granting are handed to batch job
 * starters and answer 200 as soon as the job is launched. Verification runs as an asynchronous
 * Callable and first refuses to start when another verification task or a write-off job for the
 * same batch is running. The controller also imports bank return files and PIX payments, and
 * streams a consistency report as PDF.
 */
package br.com.ralronex.tributos.resource;

import static java.lang.Boolean.TRUE;
import static org.springframework.http.ResponseEntity.ok;

import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.core.resource.support.CrudResource;
import br.com.ralronex.core.utils.web.ResponseUtils;
import br.com.ralronex.tributos.domain.JobType;
import br.com.ralronex.tributos.domain.pagamento.PagamentoLote;
import br.com.ralronex.tributos.domain.pagamento.PagamentoLoteId;
import br.com.ralronex.tributos.domain.tarefaassincrona.TipoTarefaAssincrona;
import br.com.ralronex.tributos.dto.UserSecurityDTO;
import br.com.ralronex.tributos.dto.pagamento.AiseImportacaoArquivoRetornoPagamentoResultDTO;
import br.com.ralronex.tributos.dto.pagamento.ImportacaoArquivoRetornoPagamentoDTO;
import br.com.ralronex.tributos.dto.pagamento.ImportacaoPixPagoDTO;
import br.com.ralronex.tributos.dto.pagamento.ImportacaoPixPagoResultadoDTO;
import br.com.ralronex.tributos.dto.pagamento.PagamentoLoteConcederDescontoDTO;
import br.com.ralronex.tributos.dto.pagamento.PagamentoLoteDTO;
import br.com.ralronex.tributos.dto.pagamento.PagamentoLoteIntegracaoDTO;
import br.com.ralronex.tributos.dto.pagamento.QuantidadeInconsistenciaLoteDTO;
import br.com.ralronex.tributos.security.SecurityUtils;
import br.com.ralronex.tributos.service.BaixaAutomaticaDetalheService;
import br.com.ralronex.tributos.service.PagamentoLoteService;
import br.com.ralronex.tributos.service.ProcessaPagamentoLoteService;
import br.com.ralronex.tributos.service.TarefaAssincronaService;
import br.com.ralronex.tributos.service.VerificarExistenciaJobService;
import br.com.ralronex.tributos.service.batch.BaixaAutomaticaJobStarter;
import br.com.ralronex.tributos.service.batch.DescontoBaixaAutomaticaJobStarter;
import br.com.ralronex.tributos.service.exception.UserNotFoundException;
import br.com.ralronex.tributos.service.integracaoboleto.sicoob.IntegracaoPixPagoContext;

import java.io.IOException;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.SortedMap;
import java.util.concurrent.Callable;

import javax.servlet.http.HttpServletResponse;

import org.springframework.batch.core.JobParametersInvalidException;
import org.springframework.batch.core.repository.JobExecutionAlreadyRunningException;
import org.springframework.batch.core.repository.JobInstanceAlreadyCompleteException;
import org.springframework.batch.core.repository.JobRestartException;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.http.HttpStatus;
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
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.server.ResponseStatusException;

@RestController
@RequestMapping("/api/pagamento-lotes")
public class PagamentoLoteResource extends CrudResource<PagamentoLote, PagamentoLoteId> {

    private final ProcessaPagamentoLoteService processaPagamentoLoteService;
    private final PagamentoLoteService pagamentoLoteService;
    private final BaixaAutomaticaDetalheService baixaAutomaticaDetalheService;
    private final BaixaAutomaticaJobStarter baixaAutomaticaJobStarter;
    private final IntegracaoPixPagoContext integracaoPixPagoContext;
    private final TarefaAssincronaService tarefaAssincronaService;
    private final VerificarExistenciaJobService verificarExistenciaJobService;
    private final DescontoBaixaAutomaticaJobStarter descontoBaixaAutomaticaJobStarter;

    public PagamentoLoteResource(
        ProcessaPagamentoLoteService processaPagamentoLoteService, PagamentoLoteService pagamentoLoteService,
        BaixaAutomaticaDetalheService baixaAutomaticaDetalheService,
        BaixaAutomaticaJobStarter baixaAutomaticaJobStarter,
        IntegracaoPixPagoContext integracaoPixPagoContext, TarefaAssincronaService tarefaAssincronaService,
        VerificarExistenciaJobService verificarExistenciaJobService,
        DescontoBaixaAutomaticaJobStarter descontoBaixaAutomaticaJobStarter) {

        this.processaPagamentoLoteService = processaPagamentoLoteService;
        this.pagamentoLoteService = pagamentoLoteService;
        this.baixaAutomaticaDetalheService = baixaAutomaticaDetalheService;
        this.baixaAutomaticaJobStarter = baixaAutomaticaJobStarter;
        this.integracaoPixPagoContext = integracaoPixPagoContext;
        this.tarefaAssincronaService = tarefaAssincronaService;
        this.verificarExistenciaJobService = verificarExistenciaJobService;
        this.descontoBaixaAutomaticaJobStarter = descontoBaixaAutomaticaJobStarter;
    }

    @GetMapping("/search")
    public ResponseEntity<Page<PagamentoLoteDTO>> searchPagamentos(
        @RequestParam Optional<String> search, Pageable page) {

        // getService comes from CrudResource; an absent search string is passed as null. Page.map
        // converts each entity with PagamentoLoteDTO::of while keeping the page size, number and
        // total.
        return ok(getService().findByRsql(search.orElse(null), page).map(PagamentoLoteDTO::of));
    }

    @GetMapping("/baixa-automatica-lote/{entidade}/{exercicio}/{lote}")
    public ResponseEntity<QuantidadeInconsistenciaLoteDTO> countBaixaAutomaticaByLote(
        @PathVariable Long entidade, @PathVariable Long exercicio, @PathVariable Long lote) {

        // Only counts the inconsistencies recorded for the batch's automatic write-off details; it
        // does not list them.
        return ok(baixaAutomaticaDetalheService.countInconsistenciasLote(entidade, exercicio, lote));
    }

    @PutMapping("/reabrir-lote/{entidade}/{exercicio}/{lote}")
    public ResponseEntity<Void> reabrirLote(
        @PathVariable Long entidade, @PathVariable Long exercicio, @PathVariable Long lote) {

        // Reopening and closing only delegate; any rule about which batch states allow the change
        // lives in PagamentoLoteService.
        pagamentoLoteService.reabrirLote(entidade, exercicio, lote);
        return ok().build();
    }

    @PutMapping("/fechar-lote/{entidade}/{exercicio}/{lote}")
    public ResponseEntity<Void> fecharLote(
        @PathVariable Long entidade, @PathVariable Long exercicio, @PathVariable Long lote) {

        pagamentoLoteService.fecharLote(entidade, exercicio, lote);
        return ok().build();
    }

    @PostMapping("/importar-arquivo-retorno")
    public ResponseEntity<AiseImportacaoArquivoRetornoPagamentoResultDTO> importarArquivoRetorno(
        ImportacaoArquivoRetornoPagamentoDTO arquivoRetorno,
        @RequestParam MultipartFile file) throws IOException {

        // The whole uploaded file is read into memory as bytes, and an IOException while reading
        // propagates to the caller.
        return ok(pagamentoLoteService.importarArquivoRetorno(arquivoRetorno, file.getBytes()));
    }

    @GetMapping("arquivo-pagamento-retorno/{entidade}/{exercicio}/{lote}")
    public ResponseEntity<PagamentoLoteDTO> findPagamentoLote(
        @PathVariable Long entidade, @PathVariable Long exercicio, @PathVariable Long lote) {

        return ok(pagamentoLoteService.findPagamentoLoteDTO(entidade, exercicio, lote));
    }

    @PostMapping("/{entidade}/{exercicio}/{lote}/verificar")
    public Callable<Void> verificarLote(
        @PathVariable("entidade") Long entidade, @PathVariable("exercicio") Long exercicio,
        @PathVariable("lote") Long lote) {

        return () -> {
            PagamentoLoteId pagamentoLoteId = PagamentoLoteId.of(entidade, exercicio, lote);

            // A verification task counts as running when its stored ID_PAGAMENTO_LOTE parameter
            // equals this id's toString. The stored value and PagamentoLoteId.toString must
            // therefore use the same format. TRUE.equals treats a null answer as "not running".
            Boolean tarefaEmExecucao = tarefaAssincronaService.existsProcessoEmExecucao(
                TipoTarefaAssincrona.VERIFICACAO_PAGAMENTO_LOTE,
                "ID_PAGAMENTO_LOTE",
                pagamentoLoteId.toString());

            if (TRUE.equals(tarefaEmExecucao)) {
                throw new EloValidationException("Já existe uma tarefa em execução para o Lote Pagamento informado!");
            }

            // This second guard blocks verification while an automatic write-off job runs for the
            // same triple, so the two never work on one batch at once. Both guards run before the
            // user lookup, so a busy batch is reported ahead of a missing user.
            boolean existeJobComMesmosParametros =
                verificarExistenciaJobService.existeJobEmAndamento(
                    entidade, exercicio, lote, JobType.BAIXA_AUTOMATICA.getTipo());

            if (existeJobComMesmosParametros) {
                throw new EloValidationException("Este lote já se encontra em processamento.");
            }

            UserSecurityDTO userSecurityDTO = SecurityUtils.getUserSecurityDTO();
            // The service needs the caller's identity; a user DTO without an id stops the request
            // before any processing starts.
            if (Objects.isNull(userSecurityDTO.getUserId())) {
                throw new UserNotFoundException("Usuário logado não encontrado.");
            }

            processaPagamentoLoteService.verificarLoteTarefa(pagamentoLoteId, userSecurityDTO);
            // Callable<Void> must return something, so null signals completion with no body.
            return null;
        };
    }

    @PostMapping("/por-data")
    public ResponseEntity<SortedMap<LocalDate, List<PagamentoLoteIntegracaoDTO>>> findPagamentoLotePorDia(
        @RequestBody List<LocalDate> diasSelecionados) {

        // The SortedMap returned by the service keeps dates in ascending order in the JSON.
        return ok(pagamentoLoteService.findPagamentoLotePorDia(diasSelecionados));
    }

    @DeleteMapping("/{entidade}/{exercicio}/{lote}")
    public ResponseEntity<Void> removerLote(
        @PathVariable("entidade") Long entidade, @PathVariable("exercicio") Long exercicio,
        @PathVariable("lote") Long lote) {

        pagamentoLoteService.removerLote(entidade, exercicio, lote);
        return ok().build();
    }


    @PostMapping("/{entidade}/{exercicio}/{lote}/baixar")
    public ResponseEntity<Void> baixarLote(
        @PathVariable("entidade") Long entidade, @PathVariable("exercicio") Long exercicio,
        @PathVariable("lote") Long lote)
        throws JobParametersInvalidException, JobExecutionAlreadyRunningException, JobRestartException,
               JobInstanceAlreadyCompleteException {

        // No running-task check is made here, unlike verification; rejecting a duplicate launch
        // depends on the job starter and Spring Batch, whose exceptions propagate.
        baixaAutomaticaJobStarter.startJob(entidade, exercicio, lote);
        return ok().build();
    }

    @PostMapping("/importar-pix")
    public ResponseEntity<ImportacaoPixPagoResultadoDTO> importarPagamentosPix(
        @RequestBody ImportacaoPixPagoDTO dto) {

        return ok(integracaoPixPagoContext.importar(dto));
    }

    @PostMapping("/{entidade}/{exercicio}/{lote}/imprimir-consistencia-baixa")
    public void imprimirConsistenciaArquivoBaixa(
        @PathVariable("entidade") Long entidade, @PathVariable("exercicio") Long exercicio,
        @PathVariable("lote") Long lote, HttpServletResponse response) throws IOException {

        // The PDF bytes come from the service; a null result becomes a 400 with a readable message
        // instead of an empty download.
        byte[] arquivo = pagamentoLoteService.imprimirConsistenciaArquivoBaixa(entidade, exercicio, lote);

        if (Objects.isNull(arquivo)) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                "Não foi possível gerar o arquivo de consistência de baixa!");
        }

        // The method returns void because the PDF, named consistenciabaixa.pdf, is written
        // straight into the servlet response.
        ResponseUtils.writePdfToResponse(response, arquivo, "consistenciabaixa.pdf");
    }

    @PostMapping("/{entidade}/{exercicio}/{lote}/conceder-desconto")
    public ResponseEntity<Void> concederDescontoParaPagamentosPagoAMenorMaiorQueParametrizado(
        @PathVariable("lote") Long lote,
        @PathVariable("exercicio") Long exercicio,
        @PathVariable("entidade") Long entidade,
        @RequestBody(required = false) Map<String, String> observacao) {

        PagamentoLoteConcederDescontoDTO dto = new PagamentoLoteConcederDescontoDTO(lote, exercicio, entidade,
            observacao != null ? observacao.get("observacao") : null);

        // This starter declares no checked Spring Batch exceptions, so the method returns 200 once
        // startJob returns.
        descontoBaixaAutomaticaJobStarter.startJob(dto);

        return ok().build();
    }
}
