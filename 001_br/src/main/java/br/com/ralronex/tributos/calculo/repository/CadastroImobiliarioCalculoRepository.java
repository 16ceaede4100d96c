/*
 * Loads property registration rows for a tax calculation run and assembles them into one root
 * object per registration id. loadCadastros runs two to five queries, each built from a classpath
 * SQL template whose %s placeholders receive the caller's filter text, and groups the side results
 * into maps keyed by a reference id. buildRoot then attaches the grouped answers and exemptions to
 * each child row's cadastro, testada and segmento. The only shared state is the injected
 * NamedParameterJdbcTemplate; each call reads its templates again and keeps no results between
 * calls.
 */
package br.com.ralronex.tributos.calculo.repository;

import br.com.ralronex.core.domain.support.RalronexBeanPropertyRowMapper;
import br.com.ralronex.core.utils.FileUtils;
import br.com.ralronex.tributos.calculo.domain.TipoCampoDinamico;
import br.com.ralronex.tributos.calculo.dto.CadastroCalculoDTO;
import br.com.ralronex.tributos.calculo.dto.CadastroCalculoRoot;
import br.com.ralronex.tributos.calculo.dto.CadastroImobiliarioCalculoDTO;
import br.com.ralronex.tributos.calculo.dto.CadastroIsencaoDTO;
import br.com.ralronex.tributos.calculo.dto.CampoDinamicoScriptDTO;
import br.com.ralronex.tributos.calculo.dto.RespostaDTO;

import com.google.common.base.Stopwatch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class CadastroImobiliarioCalculoRepository {
    private static final Logger LOGGER = LoggerFactory.getLogger(CadastroImobiliarioCalculoRepository.class);

    /**
     * Classpath locations of SQL templates read with String.format on every load; the registration
     * and exemption templates take one %s for the filter plus the :exercicio named parameter,
     * while the three boletim templates take two %s (filter, then dynamic-field filter) and no
     * named parameters.
     */
    private static final String CADASTRO_IMOBILIARIO        = "br/com/ralronex/tributos/calculo/repository/load-cadastro-imobiliario.sql";
    private static final String BOLETIM_TERRENO             = "br/com/ralronex/tributos/calculo/repository/load-cadastro-imobiliario-boletim-terreno.sql";
    private static final String BOLETIM_SEGMENTO            = "br/com/ralronex/tributos/calculo/repository/load-cadastro-imobiliario-boletim-segmento.sql";
    private static final String CADASTRO_ISENCOES           = "br/com/ralronex/tributos/calculo/repository/load-cadastro-isencao.sql";
    private static final String BOLETIM_LOGRADOURO          = "br/com/ralronex/tributos/calculo/repository/load-logradouro-testada-boletim.sql";

    /**
     * Set once by the constructor and used by every query in this class.
     */
    private NamedParameterJdbcTemplate namedParameterJdbcTemplate;

    public CadastroImobiliarioCalculoRepository(NamedParameterJdbcTemplate namedParameterJdbcTemplate) {
        this.namedParameterJdbcTemplate = namedParameterJdbcTemplate;
    }

    /**
     * The filter text is pasted into the SQL as is, so it must be a valid SQL fragment that fits
     * each template. The sequence restriction only narrows the registration and segment-boletim
     * queries; terreno, exemption and testada queries get the plain filter.
     */
    public List<CadastroCalculoRoot> loadCadastros(String filtro, Long sequenciaSegmento, Long exercicio, Set<CampoDinamicoScriptDTO> camposDinamicos) {
        StringBuilder filtroSegmento = new StringBuilder();
        filtroSegmento.append(filtro);
        // With sequenciaSegmento = 3 and filtro "and x = 1", the segment filter becomes "and x = 1
        // and segmento.sequencia = 3 ".
        if (Objects.nonNull(sequenciaSegmento)) {
            filtroSegmento.append(String.format(" and segmento.sequencia = %d ", sequenciaSegmento));
        }
        List<CadastroImobiliarioCalculoDTO> cadastros = cadastros(filtroSegmento.toString(), exercicio);
        Map<Long, List<RespostaDTO>> boletimSegmentoAgrupado = loadBoletimSegmento(filtroSegmento.toString(), camposDinamicos);
        // An id with no terreno answers or exemptions gets a fresh empty list rather than null.
        // The segment and testada maps are passed whole, because buildRoot looks them up per child
        // row by segment id or testada id.
        Map<Long, List<RespostaDTO>> boletimTerrenoAgrupado = loadBoletimTerreno(filtro, camposDinamicos);
        Map<Long, List<CadastroIsencaoDTO>> isencoes = loadIsencoes(filtro, exercicio);
        Map<Long, List<RespostaDTO>> boletimLogradouroTestada = loadBoletimTestadas(filtro, camposDinamicos);
        // Rows are grouped by id, so several rows for one registration become the children of a
        // single root. groupingBy makes no promise about order, so the returned list need not
        // follow the query's row order.
        return cadastros.stream()
                .collect(Collectors.groupingBy(CadastroCalculoDTO::getId))
                .entrySet()
                .stream()
                .map(
                        cadastro -> buildRoot(
                                cadastro,
                                boletimTerrenoAgrupado.getOrDefault(cadastro.getKey(), new ArrayList<>()),
                                boletimSegmentoAgrupado,
                                isencoes.getOrDefault(cadastro.getKey(), new ArrayList<>()),
                                boletimLogradouroTestada
                        )
                )
                .collect(Collectors.toList())
                ;
    }

    /**
     * Answers for the TESTADA dynamic fields, grouped by reference id, which buildRoot matches
     * against each testada's idlogradourotestada.
     */
    private Map<Long, List<RespostaDTO>> loadBoletimTestadas(String filtro, Set<CampoDinamicoScriptDTO> camposDinamicos) {
        Stopwatch stopwatch = Stopwatch.createStarted();
        String filtroCamposDinamicos = CadastroCalculoRepositoryUtils.buildFiltroCampoDinamico(TipoCampoDinamico.TESTADA, camposDinamicos);
        // When no dynamic field of this type is requested, the query is skipped and the empty map
        // makes every lookup fall back to an empty list.
        if (StringUtils.isBlank(filtroCamposDinamicos)) {
            return new HashMap<>();
        }
        String sqlBoletimLogradouroTestada = String.format(FileUtils.readResourceAsString(BOLETIM_LOGRADOURO), filtro, filtroCamposDinamicos);
        List<RespostaDTO> result = namedParameterJdbcTemplate.query(
                sqlBoletimLogradouroTestada,
                new HashMap<>(),
                new RalronexBeanPropertyRowMapper<>(RespostaDTO.class)
        );
        stopwatch.stop();
        // Each elapsed value is the whole duration truncated to that unit, not a part of it: 1500
        // ms logs as 0 m 1 s 1500 ms 1500000000 ns. This timer also counts the template read,
        // unlike the one in cadastros.
        LOGGER.debug("Carregando {} boletim testada - {} m {} s {} ms - {} ns",
                result.size(),
                stopwatch.elapsed(TimeUnit.MINUTES),
                stopwatch.elapsed(TimeUnit.SECONDS),
                stopwatch.elapsed(TimeUnit.MILLISECONDS),
                stopwatch.elapsed(TimeUnit.NANOSECONDS)
        );
        // Rows sharing a referencia end up in the same list, in query order.
        return result.stream().collect(Collectors.groupingBy(RespostaDTO::getReferencia));
    }

    /**
     * Exemptions for the filter and fiscal year, grouped by registration id so loadCadastros can
     * hand each root its own list.
     */
    private Map<Long, List<CadastroIsencaoDTO>> loadIsencoes(String filtro, Long exercicio) {
        Stopwatch stopwatch = Stopwatch.createStarted();
        // Only the filter is formatted in; the year is bound separately as :exercicio.
        String sqlIsencoes = String.format(FileUtils.readResourceAsString(CADASTRO_ISENCOES), filtro);
        MapSqlParameterSource parameters = new MapSqlParameterSource();
        parameters.addValue("exercicio", exercicio);
        List<CadastroIsencaoDTO> result = namedParameterJdbcTemplate.query(
                sqlIsencoes,
                parameters,
                new RalronexBeanPropertyRowMapper<>(CadastroIsencaoDTO.class)
        );
        stopwatch.stop();
        LOGGER.debug("Carregando {} isencoes - {} m {} s {} ms - {} ns",
                result.size(),
                stopwatch.elapsed(TimeUnit.MINUTES),
                stopwatch.elapsed(TimeUnit.SECONDS),
                stopwatch.elapsed(TimeUnit.MILLISECONDS),
                stopwatch.elapsed(TimeUnit.NANOSECONDS)
        );
        return result.stream().collect(Collectors.groupingBy(CadastroIsencaoDTO::getIdCadastro));
    }

    /**
     * Same flow as loadBoletimTestadas, for SEGMENTO fields; it gets the segment-restricted
     * filter, and its keys are matched against each segment's idsegmento.
     */
    private Map<Long, List<RespostaDTO>> loadBoletimSegmento(String filtro, Set<CampoDinamicoScriptDTO> camposDinamicos) {
        Stopwatch stopwatch = Stopwatch.createStarted();
        String filtroCamposDinamicos = CadastroCalculoRepositoryUtils.buildFiltroCampoDinamico(TipoCampoDinamico.SEGMENTO, camposDinamicos);
        if (StringUtils.isBlank(filtroCamposDinamicos)) {
            return new HashMap<>();
        }
        String sqlBoletimSegmento = String.format(FileUtils.readResourceAsString(BOLETIM_SEGMENTO), filtro, filtroCamposDinamicos);
        List<RespostaDTO> result = namedParameterJdbcTemplate.query(
                sqlBoletimSegmento,
                new HashMap<>(),
                new RalronexBeanPropertyRowMapper<>(RespostaDTO.class)
        );
        stopwatch.stop();
        LOGGER.debug("Carregando {} boletim de segmento - {} m {} s {} ms - {} ns",
                result.size(),
                stopwatch.elapsed(TimeUnit.MINUTES),
                stopwatch.elapsed(TimeUnit.SECONDS),
                stopwatch.elapsed(TimeUnit.MILLISECONDS),
                stopwatch.elapsed(TimeUnit.NANOSECONDS)
        );
        return result.stream().collect(Collectors.groupingBy(RespostaDTO::getReferencia));
    }

    /**
     * Same flow for CADASTRO fields; it gets the unrestricted filter, and its keys are matched
     * against the registration id that groups the rows.
     */
    private Map<Long, List<RespostaDTO>> loadBoletimTerreno(String filtro, Set<CampoDinamicoScriptDTO> camposDinamicos) {
        Stopwatch stopwatch = Stopwatch.createStarted();
        String filtroCamposDinamicos = CadastroCalculoRepositoryUtils.buildFiltroCampoDinamico(TipoCampoDinamico.CADASTRO, camposDinamicos);
        if (StringUtils.isBlank(filtroCamposDinamicos)) {
            return new HashMap<>();
        }
        String sqlBoletimTerreno = String.format(FileUtils.readResourceAsString(BOLETIM_TERRENO), filtro, filtroCamposDinamicos);
        List<RespostaDTO> result = namedParameterJdbcTemplate.query(
                sqlBoletimTerreno,
                new HashMap<>(),
                new RalronexBeanPropertyRowMapper<>(RespostaDTO.class)
        );
        stopwatch.stop();
        LOGGER.debug("Carregando {} boletim de terreno - {} m {} s {} ms - {} ns",
                result.size(),
                stopwatch.elapsed(TimeUnit.MINUTES),
                stopwatch.elapsed(TimeUnit.SECONDS),
                stopwatch.elapsed(TimeUnit.MILLISECONDS),
                stopwatch.elapsed(TimeUnit.NANOSECONDS)
        );
        return result.stream().collect(Collectors.groupingBy(RespostaDTO::getReferencia));
    }

    /**
     * Uses a dedicated row mapper instead of the bean-property mapper, and each row it returns
     * carries the cadastro, testada and segmento objects that buildRoot later fills.
     */
    private List<CadastroImobiliarioCalculoDTO> cadastros(String filtro, Long exercicio) {
        String sql = String.format(FileUtils.readResourceAsString(CADASTRO_IMOBILIARIO), filtro);
        MapSqlParameterSource parameters = new MapSqlParameterSource();
        parameters.addValue("exercicio", exercicio);
        // The timer starts after the template is read, so the logged time covers only the query
        // and mapping.
        Stopwatch stopwatch = Stopwatch.createStarted();
        List<CadastroImobiliarioCalculoDTO> cadastros = namedParameterJdbcTemplate.query(sql, parameters, new CadastroImobiliarioCalculoDTORowMapper());
        stopwatch.stop();
        LOGGER.debug("Carregando {} cadastros do banco - {} m {} s {} ms - {} ns",
                cadastros.size(),
                stopwatch.elapsed(TimeUnit.MINUTES),
                stopwatch.elapsed(TimeUnit.SECONDS),
                stopwatch.elapsed(TimeUnit.MILLISECONDS),
                stopwatch.elapsed(TimeUnit.NANOSECONDS)
        );
        return cadastros;
    }

    /**
     * Receives one id with its rows; the terreno and exemption lists are already chosen for that
     * id, while the segment and testada maps are looked up per row.
     */
    private CadastroCalculoRoot buildRoot(
            Map.Entry<Long, List<CadastroImobiliarioCalculoDTO>> cadastros,
            List<RespostaDTO> respostasTerreno,
            Map<Long, List<RespostaDTO>> respostasSegmento,
            List<CadastroIsencaoDTO> isencoes,
            Map<Long, List<RespostaDTO>> respostasLogradouroTestada) {
        CadastroCalculoRoot root = new CadastroCalculoRoot();
        // Children are set before the empty check, so a root always has a children list, even when
        // it has no id.
        root.setChildren(cadastros.getValue().stream().map(item -> (CadastroCalculoDTO)item).collect(Collectors.toList()));
        root.setIsencoes(isencoes);
        // Id, tipoCadastro and cadastroGeral come from the first row only; the other rows' values
        // are not compared with it.
        if (!cadastros.getValue().isEmpty()) {
            root.setId(cadastros.getKey());
            root.setTipoCadastro(cadastros.getValue().get(0).getTipoCadastro());
            root.setCadastroGeral(cadastros.getValue().get(0).getCadastroGeral());
            // Parsed once per root, so every child's cadastro gets the same map instance and the
            // same exemptions list; a change made through one child shows in all of them.
            final Map<String, RespostaDTO> boletimTerreno = CadastroCalculoRepositoryUtils.parseBoletim(respostasTerreno);
            cadastros.getValue().forEach(cadastro -> {
                cadastro.getCadastro().setBoletim(boletimTerreno);
                cadastro.getCadastro().setIsencoes(isencoes);
                if (Objects.nonNull(cadastro.getTestada())) {
                    // A testada id with no answers yields a boletim parsed from an empty list.
                    // Each child parses its own, so children sharing a testada get separate map
                    // instances.
                    final Map<String, RespostaDTO> boletimLogradouro = CadastroCalculoRepositoryUtils.parseBoletim(respostasLogradouroTestada.getOrDefault(cadastro.getTestada().getIdlogradourotestada(), new ArrayList<>()));
                    cadastro.getTestada().setBoletim(boletimLogradouro);
                }
                // A row without a segment is left untouched; otherwise the segment's boletim is
                // looked up by idsegmento, with an empty list when there are no answers.
                Optional
                        .ofNullable(cadastro.getSegmento())
                        .ifPresent(segmento -> {
                            final Map<String, RespostaDTO> boletimSegmento = CadastroCalculoRepositoryUtils.parseBoletim(respostasSegmento.getOrDefault(segmento.getIdsegmento(), new ArrayList<>()));
                            segmento.setBoletim(boletimSegmento);
                        });
            });
        }
        return root;
    }
}
