/*
 * Defines the contract shared by the persisted calculation configurations. Calculation code uses
 * it to read identifiers, scripts and debt types, attach a transient CalculoBuildDTO, and build
 * inconsistency and result data without knowing the concrete entity.
 */
package br.com.ralronex.tributos.domain.calculo;

import br.com.ralronex.tributos.calculo.dto.CalculoBuildDTO;
import br.com.ralronex.tributos.calculo.dto.CalculoResultadoDTO;
import br.com.ralronex.tributos.calculo.dto.InconsistenciaCalculoDTO;
import br.com.ralronex.tributos.domain.TipoCadastro;
import br.com.ralronex.tributos.domain.TipoDivida;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public interface CalculoConfigBase {

    Long getId();

    Long getEntidade();

    Long getExercicio();

    TipoCalculoConfig getTipo();

    String getIdentificadorResultado();

    String getIdentificadorBaseCalculo();

    String getIdentificadorCondicao();

    String getIdentificadorAliquota();

    TipoDivida getTipoDivida();

    TipoCadastro getTipoCadastro();

    String getIdentificadorLog();

    List<? extends CalculoScriptBase> getScript();

    CalculoBuildDTO getCalculoBuildDTO();

    void setCalculoBuildDTO(CalculoBuildDTO calculoBuildDTO);

    void setIdentificadorResultado(String identificadorResultado);

    void setIdentificadorBaseCalculo(String identificadorBaseCalculo);

    /**
     * Returns the first script identificador, in list order, that occurs more than once: ["a",
     * "b", "a"] gives "a", and an empty script list gives Optional.empty(). Each element is
     * counted against the whole list, so the work grows quadratically with script count. If the
     * first repeated value is null, findFirst throws NullPointerException.
     */
    default Optional<String> getIdentificadorDuplicado() {
        List<String> identificadores = this.getScript().stream()
                .map(CalculoScriptBase::getIdentificador)
                .collect(Collectors.toList());

        return identificadores.stream()
                .filter(identificador -> Collections.frequency(identificadores, identificador) > 1)
                .findFirst();
    }

    InconsistenciaCalculoDTO buildInconsistencia(String mensagem);

    void setIdentificadoresResultado(CalculoResultadoDTO resultadoDTO);

}
