/*
 * Validates a Pix parameter record before persisting it. An entity is required, and each bank
 * certificate that is present must come with its password. The checks run in order, and the first
 * failure throws EloValidationException, so nothing reaches the repository unless every check
 * passes.
 */
package br.com.ralronex.tributos.service;

import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.tributos.domain.ParametroPix;
import br.com.ralronex.tributos.repository.ParametroPixRepository;

import java.util.Objects;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
public class ParametroPixService extends CrudService<ParametroPix, Long> {

    private final ParametroPixRepository parametroPixRepository;

    @Transactional
    public ParametroPix save(ParametroPix parametroPix) {
        if (Objects.isNull(parametroPix.getEntidade())) {
            throw new EloValidationException("A entidade é obrigatória.");
        }

        // StringUtils.isEmpty counts both null and "" as missing. A password of only spaces
        // passes. When the certificate is null, the password is not checked at all.
        if (Objects.nonNull(parametroPix.getCertificadoItau()) && StringUtils.isEmpty(parametroPix.getSenhaCertificadoItau())) {
            throw new EloValidationException("A senha do certificado do Itaú é obrigatória.");
        }

        if (Objects.nonNull(parametroPix.getCertificadoBradesco()) && StringUtils.isEmpty(parametroPix.getSenhaCertificadoBradesco())) {
            throw new EloValidationException("A senha do certificado do Bradesco é obrigatória.");
        }

        // Returns the entity handed back by the repository's save.
        return this.parametroPixRepository.save(parametroPix);
    }
}
