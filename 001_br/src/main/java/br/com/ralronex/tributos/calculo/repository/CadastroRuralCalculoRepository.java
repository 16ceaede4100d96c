/*
 * Loads rural cadastros for a tax calculation and assembles them into one CadastroCalculoRoot per
 * cadastro id. The public loadCadastros runs three queries. The first reads cadastro rows for a
 * year, the second reads dynamic-field answers (boletim), and the third reads exemptions for a
 * year. Each query's SQL comes from a classpath resource into which the caller's filtro text is
 * formatted, so filtro must be a SQL fragment that fits each resource's placeholder. The answers
 * and exemptions are grouped into maps keyed by cadastro id and merged into each root in
 * buildRoot.
 */
package br.com.ralronex.tributos.calculo.repository;

import br.com.ralronex.core.domain.support.RalronexBeanPropertyRowMapper;
import br.com.ralronex.core.utils.FileUtils;
import br.com.ralronex.tributos.calculo.domain.TipoCampoDinamico;
import br.com.ralronex.tributos.calculo.dto.CadastroCalculoDTO;
import br.com.ralronex.tributos.calculo.dto.CadastroCalculoRoot;
import br.com.ralronex.tributos.calculo.dto.CadastroIsencaoDTO;
import br.com.ralronex.tributos.calculo.dto.CadastroRuralCalculoDTO;
import br.com.ralronex.tributos.calculo.dto.CampoDinamicoScriptDTO;
import br.com.ralronex.tributos.calculo.dto.RespostaDTO;

import com.google.common.base.Stopwatch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Stateless apart from the injected template, so it can serve concurrent calls.
 */
@Repository
public class CadastroRuralCalculoRepository {

    private static final Logger LOGGER = LoggerFactory.getLogger(CadastroRuralCalculoRepository.class);

    /**
     * Resource paths for the SQL templates, read with FileUtils and passed through String.format,
     * so their %s placeholders are filled with the filter fragments.
     */
    private static final String CADASTRO_RURAL = "br/com/ralronex/tributos/calculo/repository/load-cadastro-rural.sql";
    private static final String BOLETIM_RURAL = "br/com/ralronex/tributos/calculo/repository/load-cadastro-rural-boletim.sql";
    private static final String CADASTRO_ISENCOES = "br/com/ralronex/tributos/calculo/repository/load-cadastro-isencao.sql";

    private final NamedParameterJdbcTemplate namedParameterJdbcTemplate;

    public CadastroRuralCalculoRepository(NamedParameterJdbcTemplate namedParameterJdbcTemplate) {
        this.namedParameterJdbcTemplate = namedParameterJdbcTemplate;
    }

    /**
     * Runs the three loads in sequence. The result has one root per distinct cadastro id, and
     * Collectors.groupingBy guarantees no particular order of those roots. Ids with answers or
     * exemptions but no cadastro row produce no root.
     */
    public List<CadastroCalculoRoot> loadCadastros(String filtro, Long exercicio, Set<CampoDinamicoScriptDTO> camposDinamicos) {
        List<CadastroRuralCalculoDTO> cadastros = loadCadatros(filtro, exercicio);
        Map<Long, List<RespostaDTO>> boletins = loadBoletim(filtro, camposDinamicos);
        Map<Long, List<CadastroIsencaoDTO>> isencoes = loadIsencoes(filtro, exercicio);

        // Groups are keyed by getId. When no answers or exemptions exist for an id, each call
        // passes its own new empty list, so roots never share a default list.
        return cadastros.stream()
                        .collect(Collectors.groupingBy(CadastroCalculoDTO::getId))
                        .entrySet()
                        .stream()
                        .map(cadastro -> buildRoot(
                                               cadastro,
                                               boletins.getOrDefault(cadastro.getKey(), new ArrayList<>()),
                                               isencoes.getOrDefault(cadastro.getKey(), new ArrayList<>())
                                           )
                        )
                        .collect(Collectors.toList());
    }

    private List<CadastroRuralCalculoDTO> loadCadatros(String filtro, Long exercicio) {
        // The filter text goes into the SQL string itself, while the year is bound as the named
        // parameter :exercicio.
        String sql = String.format(FileUtils.readResourceAsString(CADASTRO_RURAL), filtro);
        MapSqlParameterSource parameters = new MapSqlParameterSource("exercicio", exercicio);

        var stopwatch = Stopwatch.createStarted();
        List<CadastroRuralCalculoDTO> cadastros = namedParameterJdbcTemplate.query(sql, parameters, new CadastroRuralCalculoDTORowMapper());
        // The stopwatch is stopped right after the query, so the logged time covers only the
        // database call and row mapping.
        stopwatch.stop();
        // Each unit is the whole elapsed time in that unit, not a part of it. For example, 1500 ms
        // logs as 0 m 1 s 1500 ms 1500000000 ns.
        LOGGER.debug("Carregando {} cadastros rurais do banco - {} m {} s {} ms - {} ns",
                     cadastros.size(),
                     stopwatch.elapsed(TimeUnit.MINUTES),
                     stopwatch.elapsed(TimeUnit.SECONDS),
                     stopwatch.elapsed(TimeUnit.MILLISECONDS),
                     stopwatch.elapsed(TimeUnit.NANOSECONDS)
        );
        return cadastros;
    }

    /**
     * Returns answers grouped by getReferencia, which loadCadastros looks up by cadastro id, so
     * the query must return the cadastro id as referencia.
     */
    private Map<Long, List<RespostaDTO>> loadBoletim(String filtro, Set<CampoDinamicoScriptDTO> camposDinamicos) {
        var stopwatch = Stopwatch.createStarted();
        String filtroCamposDinamicos = CadastroCalculoRepositoryUtils.buildFiltroCampoDinamico(TipoCampoDinamico.CADASTRO, camposDinamicos);
        // With no dynamic fields of type CADASTRO there is nothing to ask for, so no query runs
        // and an empty map is returned; every root then gets an empty answer list.
        if(StringUtils.isBlank(filtroCamposDinamicos)) {
            return new HashMap<>();
        }

        String sql = String.format(FileUtils.readResourceAsString(BOLETIM_RURAL), filtro, filtroCamposDinamicos);
        // The template needs only the two formatted placeholders, so an empty parameter map is
        // passed. Columns are matched to RespostaDTO by bean properties.
        List<RespostaDTO> result = namedParameterJdbcTemplate.query(sql, new HashMap<>(), new RalronexBeanPropertyRowMapper<>(RespostaDTO.class));
        // The stopwatch here is never stopped, so each elapsed call reads a slightly later instant
        // and the time also covers building the filter.
        LOGGER.debug("Carregando {} boletim rural - {} m {} s {} ms - {} ns",
                     result.size(),
                     stopwatch.elapsed(TimeUnit.MINUTES),
                     stopwatch.elapsed(TimeUnit.SECONDS),
                     stopwatch.elapsed(TimeUnit.MILLISECONDS),
                     stopwatch.elapsed(TimeUnit.NANOSECONDS)
        );
        return result.stream()
                     .collect(Collectors.groupingBy(RespostaDTO::getReferencia));
    }

    /**
     * Same pattern as the cadastro load: the filter is formatted into the text, the year is bound
     * as :exercicio, and rows are grouped by getIdCadastro for lookup by cadastro id.
     */
    private Map<Long, List<CadastroIsencaoDTO>> loadIsencoes(String filtro, Long exercicio) {
        var stopwatch = Stopwatch.createStarted();
        String sql = String.format(FileUtils.readResourceAsString(CADASTRO_ISENCOES), filtro);
        MapSqlParameterSource parameters = new MapSqlParameterSource("exercicio", exercicio);

        List<CadastroIsencaoDTO> result = namedParameterJdbcTemplate.query(sql, parameters, new RalronexBeanPropertyRowMapper<>(CadastroIsencaoDTO.class));
        LOGGER.debug("Carregando {} isencoes - {} m {} s {} ms - {} ns",
                     result.size(),
                     stopwatch.elapsed(TimeUnit.MINUTES),
                     stopwatch.elapsed(TimeUnit.SECONDS),
                     stopwatch.elapsed(TimeUnit.MILLISECONDS),
                     stopwatch.elapsed(TimeUnit.NANOSECONDS)
        );
        return result.stream()
                     .collect(Collectors.groupingBy(CadastroIsencaoDTO::getIdCadastro));
    }

    /**
     * Builds one root from all rows sharing a cadastro id, along with that id's answers and
     * exemptions.
     */
    private CadastroCalculoRoot buildRoot(
        Map.Entry<Long, List<CadastroRuralCalculoDTO>> cadastros,
        List<RespostaDTO> respostasRural,
        List<CadastroIsencaoDTO> isencoes) {

        CadastroCalculoRoot root = new CadastroCalculoRoot();
        // Every row of the group becomes a child, so a cadastro returned as several rows yields
        // several children.
        root.setChildren(cadastros.getValue().stream()
                                  .map(CadastroCalculoDTO.class::cast)
                                  .collect(Collectors.toList()));
        root.setIsencoes(isencoes);
        // Groups made by groupingBy always hold at least one row. The check only matters if an
        // empty list is passed in directly, and then the root is returned with children and
        // exemptions but no id.
        if(!cadastros.getValue().isEmpty()) {
            root.setId(cadastros.getKey());
            // Type and general-cadastro values are taken from the first row, which assumes all
            // rows of a group agree on them.
            root.setTipoCadastro(cadastros.getValue().get(0).getTipoCadastro());
            root.setCadastroGeral(cadastros.getValue().get(0).getCadastroGeral());
            // The answers are parsed once per group. The resulting map, like the exemptions list,
            // is the same instance set on every child, so changing it through one child affects
            // all of them.
            Map<String, RespostaDTO> boletimRural = CadastroCalculoRepositoryUtils.parseBoletim(respostasRural);

            cadastros.getValue().forEach(cadastro -> {
                cadastro.getCadastro().setBoletim(boletimRural);
                cadastro.getCadastro().setIsencoes(isencoes);
            });
        }
        return root;
    }

}
