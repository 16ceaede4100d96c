/*
 * Loads mobiliario cadastros for a tax calculation and builds one CadastroCalculoRoot per cadastro
 * id. loadCadastros runs three separate queries built from classpath SQL templates: the cadastro
 * rows, the boletim answers for dynamic fields, and the exemptions for the exercise. Rows that
 * share an id become the children of one root. Boletim answers and exemptions are joined to that
 * root by id through map lookups, with an empty list when an id has none. The caller's filter text
 * is placed into each template with String.format, while exercicio and the reference date are
 * bound as named parameters.
 */
package br.com.ralronex.tributos.calculo.repository;

import br.com.ralronex.core.domain.support.RalronexBeanPropertyRowMapper;
import br.com.ralronex.core.utils.FileUtils;
import br.com.ralronex.tributos.calculo.domain.TipoCampoDinamico;
import br.com.ralronex.tributos.calculo.dto.CadastroCalculoDTO;
import br.com.ralronex.tributos.calculo.dto.CadastroCalculoRoot;
import br.com.ralronex.tributos.calculo.dto.CadastroIsencaoDTO;
import br.com.ralronex.tributos.calculo.dto.CadastroMobiliarioCalculoDTO;
import br.com.ralronex.tributos.calculo.dto.CampoDinamicoScriptDTO;
import br.com.ralronex.tributos.calculo.dto.RespostaDTO;

import com.google.common.base.Stopwatch;

import java.sql.Date;
import java.time.LocalDate;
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

@Repository
public class CadastroMobiliarioCalculoRepository {

  private static final Logger LOGGER = LoggerFactory
      .getLogger(CadastroMobiliarioCalculoRepository.class);
  /**
   * The templates contain format placeholders: the cadastro and exemption templates take the
   * filter, and the boletim template takes the filter followed by the dynamic-field filter.
   */
  private static final String CADASTRO_MOBILIARIO =
      "br/com/ralronex/tributos/calculo/repository/load-cadastro-mobiliario.sql";
  private static final String BOLETIM_MOBILIARIO =
      "br/com/ralronex/tributos/calculo/repository/load-cadastro-mobiliario-boletim.sql";
  private static final String CADASTRO_ISENCOES =
      "br/com/ralronex/tributos/calculo/repository/load-cadastro-isencao.sql";

  private final NamedParameterJdbcTemplate namedParameterJdbcTemplate;

  public CadastroMobiliarioCalculoRepository(final NamedParameterJdbcTemplate namedParameterJdbcTemplate) {
    this.namedParameterJdbcTemplate = namedParameterJdbcTemplate;
  }

  /**
   * Result order follows the HashMap built by groupingBy, not the query order. Example: rows with
   * ids 10, 10 and 12 give two roots; the root for 10 has two children and receives the boletim
   * answers and exemptions keyed by 10.
   */
  public List<CadastroCalculoRoot> loadCadastros(final String filtro,
      final Long exercicio,
      final Set<CampoDinamicoScriptDTO> camposDinamicos,
      final LocalDate dataReferencia) {

    final var cadastros = cadastros(filtro, exercicio, dataReferencia);
    final var boletimMobiliario = loadBoletim(filtro, camposDinamicos);
    final var isencoes = loadIsencoes(filtro, exercicio);

    return cadastros.stream()
        .collect(Collectors.groupingBy(CadastroCalculoDTO::getId))
        .entrySet()
        .stream()
        .map(cadastro -> buildRoot(cadastro,
            boletimMobiliario.getOrDefault(cadastro.getKey(), new ArrayList<>()),
            isencoes.getOrDefault(cadastro.getKey(), new ArrayList<>())
            )
        )
        .collect(Collectors.toList());
  }

  private List<CadastroMobiliarioCalculoDTO> cadastros(final String filtro,
      final Long exercicio, final LocalDate dataReferencia) {

    // The filter text is spliced into the SQL before it runs, so it must already be valid SQL at
    // the template's placeholder.
    final var sql = String.format(
        FileUtils.readResourceAsString(CADASTRO_MOBILIARIO), filtro);

    final var parameters = new MapSqlParameterSource();
    parameters.addValue("exercicio", exercicio);
    // Date.valueOf throws NullPointerException for a null LocalDate, so dataReferencia is
    // required.
    parameters.addValue("data", Date.valueOf(dataReferencia));

    final var stopwatch = Stopwatch.createStarted();
    final var cadastros = namedParameterJdbcTemplate.query(sql, parameters,
        new CadastroMobiliarioCalculoDTORowMapper());

    stopwatch.stop();
    // Each elapsed value is the full duration in that unit, not a component of it: 1500 ms logs as
    // 0 m 1 s 1500 ms.
    LOGGER.debug("Carregando {} cadastros do banco - {} m {} s {} ms - {} ns",
        cadastros.size(),
        stopwatch.elapsed(TimeUnit.MINUTES),
        stopwatch.elapsed(TimeUnit.SECONDS),
        stopwatch.elapsed(TimeUnit.MILLISECONDS),
        stopwatch.elapsed(TimeUnit.NANOSECONDS)
    );
    return cadastros;
  }

  private CadastroCalculoRoot buildRoot(final Map.Entry<Long, List<CadastroMobiliarioCalculoDTO>> cadastros,
      final List<RespostaDTO> respostasMobiliario,
      final List<CadastroIsencaoDTO> isencoes) {

    final var root = new CadastroCalculoRoot();
    root.setChildren(cadastros.getValue().stream()
        .map(item -> item)
        .collect(Collectors.toList()));
    root.setIsencoes(isencoes);

    // Only the first row's tipo and cadastro geral are used for the root header.
    if (!cadastros.getValue().isEmpty()) {
      root.setId(cadastros.getKey());
      root.setTipoCadastro(cadastros.getValue().get(0).getTipoCadastro());
      root.setCadastroGeral(cadastros.getValue().get(0).getCadastroGeral());

      // The boletim is parsed once per id, and the same boletim object and exemption list are
      // handed to every child, so a change made through one child is seen by all of them.
      final var boletimMobiliario = CadastroCalculoRepositoryUtils.parseBoletim(respostasMobiliario);
      cadastros.getValue().forEach(
          cadastro -> {cadastro.getCadastro().setBoletim(boletimMobiliario); 
                       cadastro.getCadastro().setIsencoes(isencoes);
                      });
    }

    return root;
  }

  private Map<Long, List<RespostaDTO>> loadBoletim(final String filtro,
      final Set<CampoDinamicoScriptDTO> camposDinamicos) {

    final var stopwatch = Stopwatch.createStarted();

    final var filtroCamposDinamicos = CadastroCalculoRepositoryUtils.buildFiltroCampoDinamico(TipoCampoDinamico.CADASTRO, camposDinamicos);

    // With no CADASTRO dynamic-field filter there is nothing to ask, so the query is skipped and
    // every root gets an empty answer list through getOrDefault.
    if (StringUtils.isBlank(filtroCamposDinamicos)) {
      return new HashMap<>();
    }

    final var sqlBoletimTerreno = String
        .format(FileUtils.readResourceAsString(BOLETIM_MOBILIARIO), filtro, filtroCamposDinamicos);

    // No named parameters are bound, so everything this query needs must already be in the
    // formatted text.
    final var result = namedParameterJdbcTemplate.query(sqlBoletimTerreno,
        new HashMap<>(),
        new RalronexBeanPropertyRowMapper<>(RespostaDTO.class)
    );

    stopwatch.stop();
    LOGGER.debug("Carregando {} boletim - {} m {} s {} ms - {} ns",
        result.size(),
        stopwatch.elapsed(TimeUnit.MINUTES),
        stopwatch.elapsed(TimeUnit.SECONDS),
        stopwatch.elapsed(TimeUnit.MILLISECONDS),
        stopwatch.elapsed(TimeUnit.NANOSECONDS)
    );

    // Answers are keyed by referencia, which loadCadastros looks up with the cadastro id.
    return result.stream().collect(Collectors.groupingBy(RespostaDTO::getReferencia));
  }

  private Map<Long, List<CadastroIsencaoDTO>> loadIsencoes(final String filtro,
      final Long exercicio) {

    final var stopwatch = Stopwatch.createStarted();

    final var sqlIsencoes = String.format(
        FileUtils.readResourceAsString(CADASTRO_ISENCOES), filtro);

    final var parameters = new MapSqlParameterSource();
    parameters.addValue("exercicio", exercicio);

    final var result = namedParameterJdbcTemplate.query(sqlIsencoes, parameters,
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

    // Exemptions are keyed by idCadastro so they match the id used to group the cadastro rows.
    return result.stream().collect(Collectors.groupingBy(CadastroIsencaoDTO::getIdCadastro));
  }
}
