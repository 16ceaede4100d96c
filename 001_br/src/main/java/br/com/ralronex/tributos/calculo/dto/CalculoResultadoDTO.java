package br.com.ralronex.tributos.calculo.dto;

import br.com.ralronex.tributos.domain.calculo.CalculoConfigBase;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * Result of one calculation config evaluated for one cadastro (or segment). The values are read
 * from the context cache under the identifiers the config names; the whole cache and trace are kept
 * so each script line can be stored.
 */
@Data
public class CalculoResultadoDTO {

    private String identificadorValor;
    private String identificadorValorBase;
    private String identificadorAliquota;
    private String identificadorCondicao;
    private String identificadorValorVenalTerritorial;
    private String identificadorValorVenalPredial;
    private String identificadorValorVenalTerritorialITBI;
    private String identificadorValorVenalPredialITBI;

    private Double valor;
    private Double valorBase;
    private Double aliquota;
    private Double condicao;
    private Double valorVenalTerritorial;
    private Double valorVenalPredial;
    private Double valorVenalTerritorialITBI;
    private Double valorVenalPredialITBI;

    private Map<String, Double> cache = new LinkedHashMap<>();
    private Map<String, List<VariavelDTO>> trace = new LinkedHashMap<>();

    public static CalculoResultadoDTO from(CalculoConfigBase config, CalculoContext context) {
        CalculoResultadoDTO resultado = new CalculoResultadoDTO();
        config.setIdentificadoresResultado(resultado);

        resultado.setCache(new LinkedHashMap<>(context.getCache()));
        resultado.setTrace(new LinkedHashMap<>(context.getTrace()));

        resultado.setValor(resultado.valorDe(resultado.getIdentificadorValor()));
        resultado.setValorBase(resultado.valorDe(resultado.getIdentificadorValorBase()));
        resultado.setAliquota(resultado.valorDe(resultado.getIdentificadorAliquota()));
        resultado.setCondicao(resultado.valorDe(resultado.getIdentificadorCondicao()));
        resultado.setValorVenalTerritorial(resultado.valorDe(resultado.getIdentificadorValorVenalTerritorial()));
        resultado.setValorVenalPredial(resultado.valorDe(resultado.getIdentificadorValorVenalPredial()));
        resultado.setValorVenalTerritorialITBI(resultado.valorDe(resultado.getIdentificadorValorVenalTerritorialITBI()));
        resultado.setValorVenalPredialITBI(resultado.valorDe(resultado.getIdentificadorValorVenalPredialITBI()));
        return resultado;
    }

    /**
     * The script returns before the result line when its condition evaluates to false (zero), so
     * such a result is ignored. A config without condition is never ignored.
     */
    public Boolean ignoradoPorCondicaoCalculo() {
        if (StringUtils.isBlank(identificadorCondicao)) {
            return Boolean.FALSE;
        }
        return Objects.isNull(condicao) || BigDecimal.valueOf(condicao).compareTo(BigDecimal.ZERO) == 0;
    }

    private Double valorDe(String identificador) {
        if (StringUtils.isBlank(identificador)) {
            return null;
        }
        return cache.get(identificador);
    }
}
