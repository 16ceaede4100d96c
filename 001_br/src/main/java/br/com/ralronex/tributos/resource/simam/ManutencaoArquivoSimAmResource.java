/*
 * Exposes REST endpoints for listing and bulk-updating SIM-AM file records, where the record type
 * decides which service does the work. The factory maps each record type to a
 * ManutencaoArquivoSimAmService, and both endpoints delegate all lookup and persistence to that
 * service. GET turns the requested fiscal year and month into a date range and returns a page of
 * matching records. PUT takes the record type from the first element of the body and answers 400
 * instead of 200 when any returned element reports an error.
 */
package br.com.ralronex.tributos.resource.simam;

import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.core.utils.DateUtils;
import br.com.ralronex.tributos.dto.simam.manutencaoarquivo.BaseArquivoSimAmDTO;
import br.com.ralronex.tributos.enums.TipoRegistroSimAm;
import br.com.ralronex.tributos.service.simam.conferencia.manutencaoarquivo.ManutencaoArquivoSimAmFactory;
import br.com.ralronex.tributos.service.simam.conferencia.manutencaoarquivo.ManutencaoArquivoSimAmService;

import java.time.LocalDate;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/manutencao-arquivo-sim-am")
public class ManutencaoArquivoSimAmResource {

    @Autowired
    private ManutencaoArquivoSimAmFactory manutencaoArquivoSimAmFactory;

    @GetMapping
    public ResponseEntity<Page<BaseArquivoSimAmDTO>> findArquivos(@RequestParam("exercicio") Long exercicio,
                                                                  @RequestParam("competencia") Long competencia,
                                                                  @RequestParam("tipo-registro") Long tipoRegistroSimAm,
                                                                  @RequestParam(value = "search", defaultValue = "", required = false) String search,
                                                                  Pageable pageable) {
        // The numeric type code from the query string is converted to the enum before the factory
        // picks the service, so the code alone decides which kind of record is searched.
        ManutencaoArquivoSimAmService<BaseArquivoSimAmDTO> service =
                manutencaoArquivoSimAmFactory.getService(TipoRegistroSimAm.getByCodigo(tipoRegistroSimAm));
        // Year and month come straight from the request and only the day-of-month is taken from
        // the DateUtils result, so the start date always lies in the requested month; LocalDate.of
        // throws DateTimeException when competencia is outside 1 to 12.
        LocalDate dataInicial = LocalDate.of(exercicio.intValue(), competencia.intValue(), DateUtils.firstDayOfMonth(competencia.intValue(), exercicio.intValue()).getDayOfMonth());
        // Built the same way as the start date, giving the closing bound of the range passed to
        // the service.
        LocalDate dataFinal = LocalDate.of(exercicio.intValue(), competencia.intValue(), DateUtils.lastDayOfMonth(competencia.intValue(), exercicio.intValue()).getDayOfMonth());
        return ResponseEntity.ok(service.find(search, dataInicial, dataFinal, pageable));
    }

    @PutMapping
    public ResponseEntity<List<BaseArquivoSimAmDTO>> updateArquivos(@RequestBody List<BaseArquivoSimAmDTO> arquivos) {
        // The first element's type selects one service for the whole list, so every element is
        // handled by that service whatever its own type; an empty body ends with
        // EloValidationException before any update runs.
        ManutencaoArquivoSimAmService<BaseArquivoSimAmDTO> service = manutencaoArquivoSimAmFactory.getService(arquivos.stream()
                .findFirst()
                .orElseThrow(() -> new EloValidationException("A lista de arquivos a serem alterados não pode estar vazia."))
                .getTipoRegistroSimAm());
        List<BaseArquivoSimAmDTO> baseArquivoSimAmDTOS = service.updateAll(arquivos);
        // One failing element turns the whole response into 400, and the full list is still
        // returned so the client can see which elements carry errors.
        if(baseArquivoSimAmDTOS.stream().anyMatch(BaseArquivoSimAmDTO::hasError)){
            return ResponseEntity.badRequest().body(baseArquivoSimAmDTOS);
        }
        return ResponseEntity.ok(baseArquivoSimAmDTOS);
    }
}
