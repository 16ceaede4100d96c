/*
 * Finds the principal entity as the first row of the repository's principal-entity query and
 * exposes it in two shapes. getEntidadePrincipal is the shared entry point: findEntidadePrincipal
 * turns its result into a minimal info object flagged as principal, while getInfoEntidadePrincipal
 * builds a DTO and then fills in neighbourhood and street descriptions. Those descriptions come
 * from the neighbourhood and street repositories, keyed by the entity's city id. The class keeps
 * no state beyond its injected repositories.
 */
package br.com.ralronex.tributos.service.impl;

import br.com.ralronex.core.common.dto.EntidadeInfo;
import br.com.ralronex.core.common.service.EntidadeService;
import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.tributos.domain.Bairro;
import br.com.ralronex.tributos.domain.Entidade;
import br.com.ralronex.tributos.domain.Logradouro;
import br.com.ralronex.tributos.dto.EntidadeDTO;
import br.com.ralronex.tributos.repository.BairroRepository;
import br.com.ralronex.tributos.repository.EntidadeRepository;
import br.com.ralronex.tributos.repository.LogradouroRepository;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.springframework.stereotype.Service;

@Service
public class EntidadeServiceImpl extends CrudService<Entidade, Long> implements EntidadeService {

    private final EntidadeRepository     entidades;
    private final BairroRepository       bairroRepository;
    private final LogradouroRepository   logradouroRepository;

    public EntidadeServiceImpl(EntidadeRepository entidades,
                               BairroRepository bairroRepository,
                               LogradouroRepository logradouroRepository) {
        this.entidades = entidades;
        this.bairroRepository = bairroRepository;
        this.logradouroRepository = logradouroRepository;
    }

    /**
     * When the query returns several rows, only the first in the repository's order is used; an
     * empty list gives Optional.empty.
     */
    public Optional<Entidade> getEntidadePrincipal(){
        List<Entidade> entidadesPrincipais = entidades.findEntidadesPrincipais();
        return entidadesPrincipais.stream().findFirst();
    }

    @Override
    public EntidadeInfo findEntidadePrincipal() {
        EntidadeInfo dto = new EntidadeInfo();
        // With no principal entity, the method still returns a new EntidadeInfo rather than null,
        // with id, description and principal flag left unset, so callers reading getId() get the
        // unset value.
        Entidade entidade = getEntidadePrincipal().orElse(null);

        if (Objects.nonNull(entidade)) {
            dto.setId(entidade.getId());
            dto.setDescricao(entidade.getNome());
            dto.setPrincipal(true);
        }
        return dto;
    }

    public Optional<EntidadeDTO> getInfoEntidadePrincipal() {
        Optional<Entidade> entidade = getEntidadePrincipal();
        // entidade.get() inside the lambdas is reached only when the Optional is present, because
        // map skips its function on empty; each lookup below may hand null to the DTO update when
        // no row matches.
        return entidade
            .map(EntidadeDTO::from)
            .map(dto -> dto.atualizaBairro(getDescricaoBairro(entidade.get())))
            .map(dto -> dto.atualizaLogradouro(getDescricaoLogradouro(entidade.get())));
    }

    /**
     * Matches on the entity's city id plus its neighbourhood code, so getCidade() must be
     * non-null; a missing neighbourhood row yields null rather than an exception.
     */
    private String getDescricaoBairro(Entidade entidade){
        return bairroRepository.findByCidadeIdAndBairro(
            entidade.getCidade().getId(),
            entidade.getBairro()
        ).map(Bairro::getDescricao).orElse(null);
    }

    private String getDescricaoLogradouro(Entidade entidade){
        return logradouroRepository.findByCidadeIdAndLogradouro(
            entidade.getCidade().getId(),
            entidade.getLogradouro()
        ).map(Logradouro::getDescricao).orElse(null);
    }
}
