/*
 * Looks up the default TCE operation type configured for a federative unit and throws
 * EloValidationException when none exists. Generic create, read, update and delete behavior comes
 * from CrudService.
 */
package br.com.ralronex.tributos.service;

import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.tributos.domain.TipoOperacaoTce;
import br.com.ralronex.tributos.repository.TipoOperacaoTceRepository;

import java.util.Objects;

import org.springframework.stereotype.Service;

@Service
public class TipoOperacaoTceService extends CrudService<TipoOperacaoTce, Long> {

    private final TipoOperacaoTceRepository tipoOperacaoTceRepository;

    public TipoOperacaoTceService(TipoOperacaoTceRepository tipoOperacaoTceRepository) {
        this.tipoOperacaoTceRepository = tipoOperacaoTceRepository;
    }

    /**
     * Returns the entry flagged as default for the given UF. A null repository result becomes a
     * validation error that quotes the UF, so callers never receive null.
     */
    public TipoOperacaoTce findTipoOperacaoTcePadrao(final String uf) {
        final TipoOperacaoTce tipoOperacaoTcePadrao = tipoOperacaoTceRepository
                .findByUfAndTipoOperacaoPadraoIsTrue(uf);

        if (Objects.isNull(tipoOperacaoTcePadrao)) {
            throw new EloValidationException(
                    String.format("Não há tipo de operação TCE padrão configurada para unidade de federação \"%s\".", uf));
        }

        return tipoOperacaoTcePadrao;
    }
}
