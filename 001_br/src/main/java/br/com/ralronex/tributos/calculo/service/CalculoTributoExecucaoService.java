/*
 * Spring service that runs tax calculations over registries selected by a filter, on top of a base
 * execution service that receives the registry repositories. One path executes tributos whose
 * build context already exists, after loading registries together with the dynamic fields their
 * scripts use. Another path tests a single script line in debug mode. A third only checks that the
 * filter matches at least one general registry.
 */
package br.com.ralronex.tributos.calculo.service;

import br.com.ralronex.tributos.calculo.dto.CadastroCalculoRoot;
import br.com.ralronex.tributos.calculo.dto.CampoDinamicoScriptDTO;
import br.com.ralronex.tributos.calculo.dto.ParametroTesteScriptDTO;
import br.com.ralronex.tributos.calculo.exception.CalculoException;
import br.com.ralronex.tributos.calculo.repository.CadastroGeralCalculoRepository;
import br.com.ralronex.tributos.calculo.repository.CadastroImobiliarioCalculoRepository;
import br.com.ralronex.tributos.calculo.repository.CadastroMobiliarioCalculoRepository;
import br.com.ralronex.tributos.calculo.repository.CadastroRuralCalculoRepository;
import br.com.ralronex.tributos.domain.calculo.CalculoTributo;

import java.time.LocalDate;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.springframework.core.convert.ConversionService;
import org.springframework.stereotype.Service;

@Service
public class CalculoTributoExecucaoService extends CalculoExecucaoBaseService<CalculoTributo> {

    /**
     * Read only by the filter existence check; the other repositories go to the base service.
     */
    private final CadastroGeralCalculoRepository cadastroGeralCalculoRepository;

    public CalculoTributoExecucaoService(CadastroImobiliarioCalculoRepository cadastroImobiliarioCalculoRepository,
                                         TabelaValorService tabelaValorService,
                                         ConversionService conversionService,
                                         CadastroMobiliarioCalculoRepository cadastroMobiliarioCalculoRepository,
                                         CadastroGeralCalculoRepository cadastroGeralCalculoRepository,
                                         CadastroRuralCalculoRepository cadastroRuralCalculoRepository) {
        super(cadastroImobiliarioCalculoRepository, conversionService, tabelaValorService, cadastroMobiliarioCalculoRepository, cadastroRuralCalculoRepository);
        this.cadastroGeralCalculoRepository = cadastroGeralCalculoRepository;
    }

    /**
     * Builds no scripts, so each tributo must already hold a CalculoBuildDTO with a context, which
     * receives the given table values before execution. The dynamic fields the scripts use are
     * extracted first so loadCadastros can load them. An empty load throws with the filter in the
     * message. Otherwise every tributo runs against each loaded registry and the same list is
     * returned.
     */
    public List<CadastroCalculoRoot> calcularSemCompilarFormulas(List<CalculoTributo> tributos, Long exercicio, String filtro, LocalDate dataReferencia, CalculoTabelaValores calculoTabelaValores) {
        Set<CampoDinamicoScriptDTO> camposDinamicos = CalculoParser.extractCamposDinamicos(tributos);
        List<CadastroCalculoRoot> cadastrosRoots = loadCadastros(tributos, filtro, null, exercicio, camposDinamicos, dataReferencia);
        if (cadastrosRoots.isEmpty()) {
            throw new CalculoException(String.format("Não foram encontrados cadastros para o filtro informado: %s.", filtro));
        }

        for (CalculoTributo tributo : tributos) {
            tributo.getCalculoBuildDTO().getContext().setCalculoTabelaValores(calculoTabelaValores);
        }

        cadastrosRoots.forEach(cadastro -> executeCalculo(tributos, cadastro));
        return cadastrosRoots;
    }

    /**
     * Fails early with CalculoException when the repository reports no general registry for the
     * filter.
     */
    public void verifyFiltroTemUmCadastroGeralPeloMenos(String filtro) {
        if (!cadastroGeralCalculoRepository.temUmCadastroGeralPeloMenos(filtro)) {
            throw new CalculoException("Não foram encontrados cadastros para o filtro informado.");
        }
    }

    /**
     * Changes the given tributo in place: the tested identifier becomes its result and its base
     * identifier is cleared before the debug build. calcular then runs that single tributo for the
     * DTO's exercise, filter and segment, with today as the reference date.
     */
    public List<CadastroCalculoRoot> testarScript(ParametroTesteScriptDTO parametroTestScriptDTO) {
        parametroTestScriptDTO.getCalculoTributo().setIdentificadorResultado(parametroTestScriptDTO.getIdentificador());
        parametroTestScriptDTO.getCalculoTributo().setIdentificadorBaseCalculo(null);

        // The debug build receives CalculoParser::parseLinhaDebugMode as its line translator,
        // along with the debt's type and registry type.
        CalculoBuild.buildCalculoDebugMode(parametroTestScriptDTO.getCalculoTributo().getScript(), CalculoParser::parseLinhaDebugMode, parametroTestScriptDTO.getCalculoTributo().getDivida().getTipoDivida(), parametroTestScriptDTO.getCalculoTributo().getDivida().getTipoCadastro());
        return calcular(Collections.singletonList(parametroTestScriptDTO.getCalculoTributo()), parametroTestScriptDTO.getCalculoTributo().getExercicio(), parametroTestScriptDTO.buildFiltro(), parametroTestScriptDTO.getSegmento(), Boolean.TRUE, LocalDate.now());
    }


}
