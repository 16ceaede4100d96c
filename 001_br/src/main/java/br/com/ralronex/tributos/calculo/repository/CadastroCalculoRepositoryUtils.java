package br.com.ralronex.tributos.calculo.repository;

import br.com.ralronex.tributos.calculo.domain.TipoCampoDinamico;
import br.com.ralronex.tributos.calculo.dto.CampoDinamicoScriptDTO;
import br.com.ralronex.tributos.calculo.dto.RespostaDTO;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Shared pieces of the boletim queries of the calculation repositories.
 */
public final class CadastroCalculoRepositoryUtils {

    private CadastroCalculoRepositoryUtils() {
    }

    /**
     * Condition on the alias campo of the boletim queries keeping only the dynamic fields of the
     * given type that the scripts read, e.g. campo.identificador in ('area', 'padrao'); blank when
     * the scripts read none of that type.
     */
    public static String buildFiltroCampoDinamico(TipoCampoDinamico tipo, Set<CampoDinamicoScriptDTO> camposDinamicos) {
        String identificadores = camposDinamicos.stream()
                .filter(campo -> tipo.equals(campo.getTipo()))
                .map(campo -> "'" + campo.getIdentificador().replace("'", "''") + "'")
                .distinct()
                .collect(Collectors.joining(", "));
        if (identificadores.isEmpty()) {
            return "";
        }
        return String.format("campo.identificador in (%s)", identificadores);
    }

    /**
     * The answers of one owner keyed by the lower-cased identificador of their field, as the
     * calculation context looks them up.
     */
    public static Map<String, RespostaDTO> parseBoletim(List<RespostaDTO> respostas) {
        return respostas.stream()
                .collect(Collectors.toMap(
                        resposta -> resposta.getIdentificador().toLowerCase(),
                        resposta -> resposta,
                        (primeira, outra) -> primeira,
                        LinkedHashMap::new));
    }
}
