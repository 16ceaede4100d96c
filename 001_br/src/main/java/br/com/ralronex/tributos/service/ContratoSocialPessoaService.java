package br.com.ralronex.tributos.service;

import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.tributos.domain.mobiliario.ContratoSocial;
import br.com.ralronex.tributos.domain.mobiliario.ContratoSocialPessoa;
import br.com.ralronex.tributos.dto.ContratoSocialPessoaDTO;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Participantes (sócios) dos contratos sociais do cadastro mobiliário.
 */
@Service
public class ContratoSocialPessoaService extends CrudService<ContratoSocialPessoa, Long> {

    /**
     * Os participantes do contrato social atual (o de maior sequência) do cadastro mobiliário;
     * vazio quando o cadastro não tem contrato.
     */
    @Transactional(readOnly = true)
    public List<ContratoSocialPessoaDTO> findParticipantesUltimoContrato(Long idCadastroMobiliario) {
        return getEm().createQuery("select c from ContratoSocial c where c.cadastroMobiliario.id = :id "
                        + "order by c.sequencia desc", ContratoSocial.class)
                .setParameter("id", idCadastroMobiliario)
                .setMaxResults(1)
                .getResultStream()
                .findFirst()
                .map(contrato -> contrato.getPessoas().stream()
                        .map(ContratoSocialPessoaDTO::from)
                        .collect(Collectors.toList()))
                .orElseGet(List::of);
    }
}
