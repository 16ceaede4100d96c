package br.com.ralronex.tributos.calculo.dto;

import br.com.ralronex.tributos.calculo.domain.TipoCampoDinamico;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A dynamic field named in a calculation script, e.g. campo(segmento, "padrao") gives SEGMENTO and
 * "padrao". Equality uses both, so a set holds each field once.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CampoDinamicoScriptDTO {
    private TipoCampoDinamico tipo;
    private String identificador;

    public static CampoDinamicoScriptDTO from(TipoCampoDinamico tipo, String identificador) {
        return new CampoDinamicoScriptDTO(tipo, identificador);
    }
}
