/*
 * Supplies read-only data packages for an ITBI integration under /api/integracao/itbi. The address
 * endpoint gathers cities, districts, street types and streets into one map. The root endpoint
 * gathers property registrations changed since an optional date, attaches each registration's
 * owners, and adds ITBI types, segment types, link types and ITBI parameters. It can also add
 * rural registrations with their owners. Every piece is a separate repository query returning rows
 * as maps, and the controller only assembles and nests them.
 */
package br.com.ralronex.tributos.resource;

import static br.com.ralronex.tributos.domain.TipoCadastro.IMOBILIARIO;
import static br.com.ralronex.tributos.domain.TipoCadastro.RURAL;
import static org.springframework.http.ResponseEntity.ok;

import br.com.ralronex.tributos.domain.TipoCadastro;
import br.com.ralronex.tributos.repository.IntegracaoItbiRepository;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/integracao/itbi")
public class IntegracaoItbiResource {

    private static final Logger LOGGER = LoggerFactory.getLogger(IntegracaoItbiResource.class);

    private final IntegracaoItbiRepository repository;

    public IntegracaoItbiResource(final IntegracaoItbiRepository repository) {
        this.repository = repository;
    }

    @GetMapping(value = "/enderecos")
    public ResponseEntity<Map<String, Object>> getPackageEndereco(
        @RequestParam(value = "getTodos", defaultValue = "false") final Boolean getTodos) {

        LOGGER.debug("Consulta de integração do ITBI - buscando enderecos");
        // The getTodos flag is passed to the city, district and street queries but not to the
        // street-type query, which is always fetched whole.
        List<Map<String, Object>> cidades = repository.findAllCidade(getTodos);
        LOGGER.debug("Foram encontradas {} cidades", cidades.size());

        List<Map<String, Object>> bairros = repository.findAllBairro(getTodos);
        LOGGER.debug("Foram encontrados {} bairros", bairros.size());

        List<Map<String, Object>> tipoLogradouro = repository.findAllTipoLogradouro();
        LOGGER.debug("Foram encontrados {} tipoLogradouro", tipoLogradouro.size());

        List<Map<String, Object>> logradouros = repository.findAllLogradouro(getTodos);
        LOGGER.debug("Foram encontrados {} logradouros", logradouros.size());

        // A TreeMap sorts the keys, so the JSON object comes out as bairros, cidades, logradouros,
        // tiposlogradouro regardless of insertion order.
        Map<String, Object> result = new TreeMap<>();
        result.put("cidades", cidades);
        result.put("bairros", bairros);
        result.put("tiposlogradouro", tipoLogradouro);
        result.put("logradouros", logradouros);

        return ok(result);
    }

    @GetMapping
    public ResponseEntity<Map<String, List<Map<String, Object>>>> getPackage(
        @RequestParam(value = "since") @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) final Optional<LocalDate> since,
        @RequestParam(value = "incluiCadastroRural") final Optional<Boolean> incluiCadastroRural) {

        LOGGER.info("Consulta de integração do ITBI - buscando alterações desde {}", since);

        List<Map<String, Object>> cadastros = repository.findAllCadastros(TipoCadastro.IMOBILIARIO, since);
        LOGGER.debug("Foram encontrados {} cadastroimobiliario", cadastros.size());

        List<Map<String, Object>> proprietarios = repository.findAllProprietariosPorTipoCadastro(since, IMOBILIARIO);
        LOGGER.debug("Foram encontrados {} proprietarios", proprietarios.size());

        // Owner rows are bucketed by their "idCadastro" value. For example, rows with idCadastro
        // 10, 10 and 12 give {10: two rows, 12: one row}. Collectors.groupingBy throws if any row
        // maps to a null key.
        Map<Object, List<Map<String, Object>>> groupedByCadastro = proprietarios.stream()
            .collect(Collectors.groupingBy(item -> item.get("idCadastro")));

        // This mutates the registration maps returned by the repository, so they must be mutable.
        // Matching uses equals between "id" and "idCadastro", so both must carry the same Java
        // type. A registration with no owners, such as id 11 in the example above, gets null
        // rather than an empty list.
        cadastros.forEach(cadastro -> cadastro.put("proprietarios", groupedByCadastro.get(cadastro.get("id"))));

        // Sorted keys again; "cadastroRural" has an uppercase R and compares by character code, so
        // it still falls between "cadastroimobiliario" and "parametroitbi".
        Map<String, List<Map<String, Object>>> result = new TreeMap<>();
        result.put("tipoitbi", repository.findAllTipoItbi());
        LOGGER.debug("Foram encontrados {} tipoitbi", result.get("tipoitbi").size());
        result.put("tiposegmento", repository.findAllTipoSegmento());
        LOGGER.debug("Foram encontrados {} tiposegmento", result.get("tiposegmento").size());
        result.put("tipovinculo", repository.findAllTipoVinculo());
        LOGGER.debug("Foram encontrados {} tipovinculo", result.get("tipovinculo").size());
        result.put("cadastroimobiliario", cadastros);
        result.put("parametroitbi", repository.findAllParamentrosItbi());
        LOGGER.debug("Foram encontrados {} parametroitbi", result.get("parametroitbi").size());

        // An absent flag counts as false, so rural data is sent only when the caller asks for it
        // explicitly.
        if (incluiCadastroRural.orElse(Boolean.FALSE)) {
            List<Map<String, Object>> cadastrosRurais = repository.findAllCadastros(TipoCadastro.RURAL, since);
            result.put("cadastroRural", cadastrosRurais);
            LOGGER.debug("Foram encontrados {} cadastros rurais", result.get("cadastroRural").size());

            List<Map<String, Object>> proprietariosRural = repository.findAllProprietariosPorTipoCadastro(since, RURAL);
            LOGGER.debug("Foram encontrados {} proprietarios de cadastro rurais", proprietariosRural.size());

            // Applies the same grouping and attachment as the urban registrations, with the same
            // null-key and null-owners behaviour.
            Map<Object, List<Map<String, Object>>> groupedByCadastroRural = proprietariosRural.stream()
                .collect(Collectors.groupingBy(item -> item.get("idCadastro")));

            cadastrosRurais.forEach(
                cadastroRural -> cadastroRural.put("proprietarios", groupedByCadastroRural.get(cadastroRural.get("id"))));
        }

        LOGGER.info("Consulta de integração do ITBI - finalizada requisição de busca de alterações do tributos.");
        return ok(result);
    }

}
