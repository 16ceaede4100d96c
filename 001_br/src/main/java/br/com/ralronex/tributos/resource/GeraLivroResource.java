/*
 * Exposes the debt-register ("livro de dívida ativa") generation flow under
 * /api/gera-livro-divida-ativa as two POST endpoints that share the same filter DTO. The search
 * endpoint reads a general tax-module parameter to decide whether debts are listed per
 * installment, then asks the repository for a page of matching debts. The generation endpoint
 * validates the filter and hands it to a batch job starter, so the register is produced by the job
 * and not returned here.
 */
package br.com.ralronex.tributos.resource;

import static br.com.ralronex.core.enumerable.common.ModuloEnum.MODULO_TRIBUTARIO;
import static br.com.ralronex.tributos.domain.ParametroGeralEnum.TIPO_INSCRICAO_DIVIDA_ATIVA;
import static org.springframework.http.ResponseEntity.ok;

import br.com.ralronex.tributos.dto.dividaativa.FiltroGeraLivroDTO;
import br.com.ralronex.tributos.dto.dividaativa.GeraLivroDebitoParcelaDTO;
import br.com.ralronex.tributos.dto.dividaativa.LivroDTO;
import br.com.ralronex.tributos.repository.GeraLivroRepository;
import br.com.ralronex.tributos.service.ParametroGeralService;
import br.com.ralronex.tributos.service.batch.LivroDividaAtivaJobStarter;

import com.fasterxml.jackson.core.JsonProcessingException;

import javax.validation.Valid;

import org.springframework.batch.core.JobParametersInvalidException;
import org.springframework.batch.core.repository.JobExecutionAlreadyRunningException;
import org.springframework.batch.core.repository.JobInstanceAlreadyCompleteException;
import org.springframework.batch.core.repository.JobRestartException;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/gera-livro-divida-ativa")
public class GeraLivroResource {

    /**
     * Injected through the constructor; the search endpoint uses the parameter service and
     * repository, and the generation endpoint uses only the job starter.
     */
    private final ParametroGeralService parametroGeralService;
    private final GeraLivroRepository geraLivroRepository;
    private final LivroDividaAtivaJobStarter livroDividaAtivaJobStarter;

    public GeraLivroResource(ParametroGeralService parametroGeralService, GeraLivroRepository geraLivroRepository,
                             LivroDividaAtivaJobStarter livroDividaAtivaJobStarter) {
        this.parametroGeralService = parametroGeralService;
        this.geraLivroRepository = geraLivroRepository;
        this.livroDividaAtivaJobStarter = livroDividaAtivaJobStarter;
    }

    @PostMapping("/filtrar-debitos")
    public ResponseEntity<Page<GeraLivroDebitoParcelaDTO>> search(@RequestBody FiltroGeraLivroDTO filtro,
                                                                  Pageable pageable) {
        // Putting the literal first keeps a missing parameter from throwing: a null or any value
        // other than "P" gives false, so only "P" switches the filter to per-installment mode.
        Boolean inscricaoPorParcela = "P".equals(parametroGeralService
            .getParamValueAsString(TIPO_INSCRICAO_DIVIDA_ATIVA, MODULO_TRIBUTARIO.getValue()));
        // The filter DTO builds the query criteria from the flag, while the entity is passed
        // separately; paging and sorting come from the request's query parameters.
        Page<GeraLivroDebitoParcelaDTO> result = geraLivroRepository
            .getDebitoParcelas(filtro.getFiltro(inscricaoPorParcela), pageable, filtro.getEntidade());
        return ok(result);
    }

    @PostMapping
    public ResponseEntity<LivroDTO> geraLivroDividaAtiva(@Valid @RequestBody FiltroGeraLivroDTO filtro)
        throws JsonProcessingException, JobParametersInvalidException, JobExecutionAlreadyRunningException,
               JobRestartException, JobInstanceAlreadyCompleteException {

        // Spring Batch start failures, such as a run with the same parameters already executing,
        // propagate as the checked exceptions declared above.
        livroDividaAtivaJobStarter.startJob(filtro);
        // The response has status 200 and no body even though it is typed with LivroDTO, because
        // the job runs independently of this request.
        return ok().build();
    }
}
