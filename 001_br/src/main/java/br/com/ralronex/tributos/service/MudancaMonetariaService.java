package br.com.ralronex.tributos.service;

import br.com.ralronex.core.rsql.RsqlUtils;
import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.tributos.domain.MudancaMonetaria;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;

/**
 * Mudanças de moeda, com a data e o fator de conversão.
 */
@Service
public class MudancaMonetariaService extends CrudService<MudancaMonetaria, Long> {

    /**
     * Sem pesquisa, todas as mudanças; em ordem de data.
     */
    public List<MudancaMonetaria> findByRsql(Optional<String> search) {
        Sort porData = Sort.by("dataMudanca");
        if (search.isPresent()) {
            return getRepository().findAll(RsqlUtils.createSpecFrom(getEm(), MudancaMonetaria.class, search.get()), porData);
        }
        return getRepository().findAll(porData);
    }
}
