/*
 * Holds the inputs of a script test run and builds a SQL-style filter clause from its registration
 * type and registration number.
 */
package br.com.ralronex.tributos.calculo.dto;

import br.com.ralronex.tributos.domain.TipoCadastro;
import br.com.ralronex.tributos.domain.calculo.CalculoAvaliacao;
import br.com.ralronex.tributos.domain.calculo.CalculoTributo;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode
@ToString
public class ParametroTesteScriptDTO {

    private String identificador;

    private CalculoTributo calculoTributo;

    private CalculoAvaliacao calculoAvaliacao;

    private TipoCadastro tipoCadastro;

    private Long cadastroGeral;

    private Long segmento;

    /**
     * Throws NullPointerException if tipoCadastro is unset, while a null cadastroGeral prints as
     * "null"; e.g. a type value of 2 and number 15 give " cadastrogeral.tipocadastro = 2 and
     * cadastrogeral.cadastrogeral = 15 ".
     */
    public String buildFiltro() {
        return String.format(" cadastrogeral.tipocadastro = %d and cadastrogeral.cadastrogeral = %d ",
                tipoCadastro.getValue(), cadastroGeral);
    }

}
