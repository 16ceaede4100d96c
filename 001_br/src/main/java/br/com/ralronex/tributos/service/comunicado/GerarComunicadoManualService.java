/*
 * Validates a manual comunicado request, checks that its dynamic filters match at least one
 * cadastro, saves a new Comunicado and starts the batch job that generates it. The filter text is
 * built by getFilters and used twice: inserted into the SQL template chosen by the generation
 * type, and stored on the comunicado as the filter applied. Filters are checked before any SQL
 * runs, and nothing is saved or started when the existence query finds no rows.
 */
package br.com.ralronex.tributos.service.comunicado;

import br.com.ralronex.core.exception.RestException;
import br.com.ralronex.core.utils.FileUtils;
import br.com.ralronex.tributos.calculo.dto.CalculoGeracaoLoteFiltroDTO;
import br.com.ralronex.tributos.domain.Comunicado;
import br.com.ralronex.tributos.domain.ComunicadoId;
import br.com.ralronex.tributos.dto.comunicado.GerarComunicadoRequest;
import br.com.ralronex.tributos.enums.OrigemComunicado;
import br.com.ralronex.tributos.enums.comunicado.TipoComunicadoGeracaoManual;
import br.com.ralronex.tributos.service.ContextService;
import br.com.ralronex.tributos.service.batch.comunicado.ComunicadoManualJobStarter;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;

import lombok.AllArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
public class GerarComunicadoManualService {

    /**
     * Both supported types read the same SQL template; a type missing from this map is rejected by
     * getSqlString with BAD_REQUEST.
     */
    private static final HashMap<TipoComunicadoGeracaoManual, String> SQL_SOURCE = new HashMap<>(Map.of(
            TipoComunicadoGeracaoManual.CADASTRO_IMOBILIARIO, "sql/batch/findCadastrosParaComunicado.sql",
            TipoComunicadoGeracaoManual.CONTRIBUINTE, "sql/batch/findCadastrosParaComunicado.sql"
    ));

    private static final String AND = " AND ";

    private final EntityManager entityManager;

    private final ComunicadoService comunicadoService;

    private final ContextService contextService;

    private final ComunicadoManualJobStarter comunicadoManualJobStarter;

    public void gerarComunicadoManual(GerarComunicadoRequest request) {

        validateSeTemFiltros(request);

        String sql = getSql(request);

        // Wrapping the filtered query in SELECT EXISTS lets an empty result stop the request
        // before a comunicado is saved.
        if (!existemRegistros(sql)) {
            throw new RestException(HttpStatus.BAD_REQUEST, "Não há cadastros para gerar comunicado com os filtros escolhidos");
        }

        Comunicado comunicado = gerarComunicado(request);

        comunicadoManualJobStarter.startJob(comunicado, request.getTipoComunicadoGeracaoManual());
    }

    private void validateSeTemFiltros(GerarComunicadoRequest request) {
        if (request.getFiltrosCamposDinamicos().isEmpty()) {
            throw new RestException(HttpStatus.BAD_REQUEST, "É necessário ao menos um filtro selecionado");
        }
    }

    private Comunicado gerarComunicado(GerarComunicadoRequest request) {
        // Only entidade and exercicio are set, from the current context; idComunicado is left
        // unset before save.
        ComunicadoId comunicadoId = new ComunicadoId();
        comunicadoId.setEntidade(contextService.getEntidadePrincipal());
        comunicadoId.setExercicio(contextService.getExercicioAtual());

        Comunicado comunicado = new Comunicado();
        comunicado.setId(comunicadoId);

        comunicado.setDescricao(request.getDescricao());
        comunicado.setTipoNotificacao(request.getTipoNotificacao());
        // The report comes from the notification type, so the request cannot choose a report on
        // its own.
        comunicado.setRelatorio(request.getTipoNotificacao().getRelatorio());
        comunicado.setDataValidade(request.getDataValidade());
        comunicado.setDataGeracao(request.getDataGeracao());
        comunicado.setUsuario(request.getUsuario());
        comunicado.setOrigem(OrigemComunicado.GERACAO_MANUAL);
        comunicado.setFiltroUtilizado(getFilters(request));

        return comunicadoService.save(comunicado, null);
    }

    private String getSql(GerarComunicadoRequest request) {
        var sqlPath = getSqlString(request.getTipoComunicadoGeracaoManual());
        // The template's format placeholder receives the filter text, so any literal percent sign
        // in the SQL file must be written as %% for String.format.
        return String.format(FileUtils.readResourceAsString(sqlPath), getFilters(request));

    }

    public String getSqlString(TipoComunicadoGeracaoManual tipo) {
        var sqlPath = SQL_SOURCE.get(tipo);
        if(sqlPath == null) {
            throw new RestException(HttpStatus.BAD_REQUEST, "Não implementado consulta de " + tipo.getDescricao());
        }
        return sqlPath;
    }

    private boolean existemRegistros(String sql) {
        String sqlExists = String.format("SELECT EXISTS(%s)", sql);

        // Only a single result equal to Boolean.TRUE counts as existing.
        return entityManager.createNativeQuery(sqlExists)
                .getSingleResult().equals(Boolean.TRUE);
    }


    /**
     * The leading AND lets the text follow an existing condition; for two filters f1 and f2 the
     * result is " AND f1 AND f2".
     */
    private String getFilters(GerarComunicadoRequest request) {
        return AND + request.getFiltrosCamposDinamicos().stream()
                .map(CalculoGeracaoLoteFiltroDTO::generateFiltro)
                .collect(Collectors.joining(AND));
    }

}
