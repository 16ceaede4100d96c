/*
 * Gives access to the single inscrição cadastral configuration, kept as the row with id 1, and
 * reports a missing row as a validation error rather than an empty result.
 */
package br.com.ralronex.tributos.service;

import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.tributos.domain.inscricaocadastral.ConfiguracaoInscricaoCadastral;

import org.springframework.stereotype.Service;

@Service
public class ConfiguracaoInscricaoCadastralService extends CrudService<ConfiguracaoInscricaoCadastral, Long> {

    private static final Long CONFIGURACAO_ID = 1L;

    public ConfiguracaoInscricaoCadastral getConfiguracao() {
        return getRepository().findById(CONFIGURACAO_ID)
                .orElseThrow(
                        () -> new EloValidationException("As configurações da Inscrição Cadastral estão inválidas"));
    }
}
