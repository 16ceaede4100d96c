/*
 * Reads and updates the protest-related general parameters of the tax module. Both operations are
 * limited to the fixed key list built by getValuesParametrosProtesto. Reads query those keys
 * within the tax module and treat an empty result as an error. Updates check every incoming
 * parameter name against the same list before saving any of them.
 */
package br.com.ralronex.tributos.service;

import br.com.ralronex.core.enumerable.common.ModuloEnum;
import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.tributos.domain.ParametroGeral;
import br.com.ralronex.tributos.domain.ParametroGeralEnum;
import br.com.ralronex.tributos.repository.ParametroGeralRepository;

import java.util.Arrays;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
public class ParametroProtestoService {

    private final ParametroGeralRepository parametroGeralRepository;

    public List<ParametroGeral> findByParametrosProtestos() {
        List<ParametroGeral> parametroGeral = parametroGeralRepository.findByModuloAndParametroIn(ModuloEnum.MODULO_TRIBUTARIO.getValue(),
                getValuesParametrosProtesto());

        // Only a completely empty result is rejected; if just some of the keys exist, those rows
        // are returned as they are.
        if (parametroGeral.isEmpty()) {
            throw new EloValidationException("Não encontrado parâmetros do protesto.");
        }

        return parametroGeral;
    }

    public List<ParametroGeral> update(List<ParametroGeral> parametros) {
        // Every element is checked before saveAll runs, so one unknown name rejects the whole
        // batch and nothing is written. Only the parameter name is compared; the module of the
        // incoming rows is not checked.
        parametros.forEach(parametro -> {
            if (!getValuesParametrosProtesto().contains(parametro.getParametro())) {
                throw new EloValidationException(String.format("O parâmetro %s não faz parte dos parâmetros do protesto.", parametro.getParametro()));
            }

        });

        return this.parametroGeralRepository.saveAll(parametros);
    }

    /**
     * Holds the eight protest keys; contains compares them with String.equals, so a match must be
     * exact and is case-sensitive.
     */
    private List<String> getValuesParametrosProtesto() {
        return Arrays.asList(
                ParametroGeralEnum.CODIGO_CONVENIO_PROTESTO.getValue(),
                ParametroGeralEnum.QTD_MAX_REMESSA_DIA_PROTESTO.getValue(),
                ParametroGeralEnum.SENHA_WEB_SERVICE_PROTESTO.getValue(),
                ParametroGeralEnum.URL_WEB_SERVICE_PROTESTO.getValue(),
                ParametroGeralEnum.USUARIO_WEB_SERVICE_PROTESTO.getValue(),
                ParametroGeralEnum.VENCIMENTO_BLOQUETO_REMESSA_PROTESTO.getValue(),
                ParametroGeralEnum.DIAS_BLOQ_DEB_PROTESTO.getValue(),
                ParametroGeralEnum.BLOQUEIA_PROTESTO_BOLETO_A_VENCER.getValue()
        );
    }

}
