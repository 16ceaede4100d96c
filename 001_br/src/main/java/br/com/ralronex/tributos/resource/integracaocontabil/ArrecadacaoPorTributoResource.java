/*
 * Serves the collection-by-tax summary in two forms. One endpoint returns it as JSON, and the
 * other renders the service's paged values as an HTML report through BaseExport. Both take the
 * same validated filter and a Spring Pageable, so paging and sorting come from the request's query
 * parameters.
 */
package br.com.ralronex.tributos.resource.integracaocontabil;

import br.com.ralronex.reportexport.exporter.BaseExport;
import br.com.ralronex.reportexport.exporter.ReportParam;
import br.com.ralronex.tributos.dto.FiltroArrecadacaoPorTributoDTO;
import br.com.ralronex.tributos.dto.integracaocontabil.ArrecadacaoPorTributoResumoDTO;
import br.com.ralronex.tributos.dto.integracaocontabil.ArrecadacaoPorTributoValoresDTO;
import br.com.ralronex.tributos.service.integracaocontabil.ArrecadacaoPorTributoService;

import javax.validation.Valid;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.ModelAndView;

@RestController
@RequestMapping("/api/arrecadacao-por-tributos")
public class ArrecadacaoPorTributoResource {

    private ArrecadacaoPorTributoService arrecadacaoPorTributoService;
    private final BaseExport baseExport;
    
    public ArrecadacaoPorTributoResource(ArrecadacaoPorTributoService arrecadacaoPorTributoService,
                                         BaseExport baseExport) {
        this.arrecadacaoPorTributoService = arrecadacaoPorTributoService;
        this.baseExport = baseExport;
    }

    @PostMapping("/imprimir")
    public ModelAndView printArrecadacaoPorTributos(@RequestBody @Valid FiltroArrecadacaoPorTributoDTO filtro,
                                                    @RequestParam("fields") String fields,
                                                    @RequestParam("sumFields") String sumFields,
                                                    Pageable pageable) {

        Page<ArrecadacaoPorTributoValoresDTO> tributoValoresDTOSPage = arrecadacaoPorTributoService.imprimir(filtro, pageable);

        ReportParam<ArrecadacaoPorTributoValoresDTO> reportParam = ReportParam.<ArrecadacaoPorTributoValoresDTO>builder()
                .clazzDTO(ArrecadacaoPorTributoValoresDTO.class)
                .fields(fields)
                .sumFields(sumFields)
                .maxRecord((int) tributoValoresDTOSPage.getTotalElements())
                .page(tributoValoresDTOSPage)
                .reportTitle("Consulta Resumo de Arrecadação por Tributo")
                .searchFilter(filtro.getSearch())
                .build();

        return baseExport.toHTML(reportParam);
    }

    @PostMapping("/consulta")
    public ResponseEntity<ArrecadacaoPorTributoResumoDTO> findArrecadacaoPorTributos(
            @RequestBody @Valid FiltroArrecadacaoPorTributoDTO filtro,
            Pageable pageable) {

        return ResponseEntity.ok(arrecadacaoPorTributoService.getArrecadacaoPorTributo(filtro, pageable));
    }

}
