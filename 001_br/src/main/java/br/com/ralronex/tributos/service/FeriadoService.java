/*
 * Holiday CRUD service that adds one unfiltered query returning all holidays ordered by date.
 */
package br.com.ralronex.tributos.service;

import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.tributos.domain.Feriado;

import java.util.List;

import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;

/**
 * Feriados, usados na contagem de dias úteis dos vencimentos.
 */
@Service
public class FeriadoService extends CrudService<Feriado, Long> {

    /**
     * Sorted ascending by the data field, the Sort default, with no paging.
     */
    public List<Feriado> findAllFeriados() {
        return getRepository().findAll(Sort.by("data"));
    }
}
