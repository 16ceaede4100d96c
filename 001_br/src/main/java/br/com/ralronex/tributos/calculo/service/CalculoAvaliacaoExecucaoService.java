/*
 * Runs valuation calculations for property records through the inherited calcular pipeline, which
 * loads records by a filter, optionally rewrites them with a customizer, compiles each config's
 * script and evaluates it per record. One entry point test-runs a single valuation script with
 * tracing. The other recomputes one segment after replacing its built area in memory.
 */
package br.com.ralronex.tributos.calculo.service;

import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.tributos.calculo.dto.CadastroCalculoDTO;
import br.com.ralronex.tributos.calculo.dto.CadastroCalculoRoot;
import br.com.ralronex.tributos.calculo.dto.CadastroImobiliarioCalculoDTO;
import br.com.ralronex.tributos.calculo.dto.ParametroTesteScriptDTO;
import br.com.ralronex.tributos.calculo.repository.CadastroImobiliarioCalculoRepository;
import br.com.ralronex.tributos.calculo.repository.CadastroMobiliarioCalculoRepository;
import br.com.ralronex.tributos.calculo.repository.CadastroRuralCalculoRepository;
import br.com.ralronex.tributos.domain.TipoCadastro;
import br.com.ralronex.tributos.domain.TipoDivida;
import br.com.ralronex.tributos.domain.calculo.CalculoAvaliacao;
import br.com.ralronex.tributos.params.ImobiliarioSegmentoParams;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.function.UnaryOperator;

import lombok.extern.slf4j.Slf4j;

import org.springframework.core.convert.ConversionService;
import org.springframework.stereotype.Service;

import static br.com.ralronex.tributos.calculo.service.CalculoBuild.buildCalculoDebugMode;
import static java.lang.Boolean.TRUE;
import static java.util.Collections.singletonList;

@Slf4j
@Service
public class CalculoAvaliacaoExecucaoService extends CalculoExecucaoBaseService<CalculoAvaliacao> {

    public CalculoAvaliacaoExecucaoService(CadastroImobiliarioCalculoRepository cadastroImobiliarioCalculoRepository,
                                           ConversionService conversionService,
                                           TabelaValorService tabelaValorService,
                                           CadastroMobiliarioCalculoRepository cadastroMobiliarioCalculoRepository,
                                           CadastroRuralCalculoRepository cadastroRuralCalculoRepository) {
        super(cadastroImobiliarioCalculoRepository, conversionService, tabelaValorService, cadastroMobiliarioCalculoRepository, cadastroRuralCalculoRepository);
    }

    /**
     * Compiles every script line on its own first, so a bad line fails with its identifier before
     * any records are loaded. It then runs the full calculation with tracing on and today's date
     * as the reference date.
     */
    public List<CadastroCalculoRoot> testarScript(ParametroTesteScriptDTO parametroTestScriptDTO) {
        parametroTestScriptDTO.getCalculoAvaliacao().setIdentificadorResultado(parametroTestScriptDTO.getIdentificador());
        // The base-calculation identifier is cleared, so only the result identifier is passed to
        // the parser for this test run.
        parametroTestScriptDTO.getCalculoAvaliacao().setIdentificadorBaseCalculo(null);
        parametroTestScriptDTO.setTipoCadastro(TipoCadastro.IMOBILIARIO);
        // This call only checks that each line compiles. Its results are discarded, and it throws
        // a CalculoException on the first line that fails.
        buildCalculoDebugMode(parametroTestScriptDTO.getCalculoAvaliacao().getScript(), CalculoParser::parseLinhaDebugMode, TipoDivida.IPTU, TipoCadastro.IMOBILIARIO);

        return calcular(singletonList(parametroTestScriptDTO.getCalculoAvaliacao()),
                        parametroTestScriptDTO.getCalculoAvaliacao().getExercicio(),
                        parametroTestScriptDTO.buildFiltro(), parametroTestScriptDTO.getSegmento(), TRUE, LocalDate.now());
    }

    public CadastroCalculoRoot calcularSegmentoComAreaAlterada(CalculoAvaliacao avaliacao, ImobiliarioSegmentoParams params) {
        // Both params values must be integral types, because %d rejects anything else at format
        // time. For example, 1 and 42 give "cadastrogeral.tipocadastro = 1 and
        // cadastrogeral.cadastrogeral = 42".
        String filtro = String.format("cadastrogeral.tipocadastro = %d and cadastrogeral.cadastrogeral = %d", params.getTipoCadastro(), params.getCadastroGeral());
        // The segment sequence limits loading to that segment, and tracing is off. The customizer
        // runs after loading and before compilation, so the scripts see the new area.
        List<CadastroCalculoRoot> result = super.calcular(singletonList(avaliacao),
                                                    avaliacao.getExercicio(), filtro, params.getSequencia(), false, LocalDate.now(), alterarAreaSegmentos(params.getAreaConstruida()));

        return result.stream().findFirst().orElseThrow(() -> new EloValidationException("Erro ao calcular o valor da avaliação para o segmento"));
    }

    /**
     * Only the first root is examined, and it must have exactly one property child. The area is
     * changed in place on the loaded DTO and never on stored data.
     */
    private UnaryOperator<List<CadastroCalculoRoot>> alterarAreaSegmentos(BigDecimal areaNova) {
        return roots -> {
            if (roots.isEmpty()) {
                throw new EloValidationException("Não foram encontrados segmentos com os dados informados.");
            }

            List<CadastroCalculoDTO> children = roots.get(0).getChildren();
            if (children.isEmpty()) {
                throw new EloValidationException("Não foram encontrados cadastros com os dados informados.");
            }
            if (children.size() > 1) {
                throw new EloValidationException("Foram encontrados mais de um cadastro com os dados informados.");
            }
            if (!(children.get(0) instanceof CadastroImobiliarioCalculoDTO)) {
                throw new EloValidationException("O cálculo de avaliação só pode ser feito para cadastros imobiliários.");
            }
            CadastroImobiliarioCalculoDTO cadastro = (CadastroImobiliarioCalculoDTO) children.get(0);
            // The BigDecimal is narrowed to double, so 120.50 becomes 120.5 and very precise
            // values may lose digits.
            cadastro.getSegmento().setAreaconstruida(areaNova.doubleValue());

            // The same list is returned, which keeps the roots that the base calcular goes on to
            // evaluate.
            return roots;
        };
    }

}
