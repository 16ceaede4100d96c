/*
 * Declares two taxpayer credit lookups: a paged search driven by a filter DTO, and the devoluções
 * of one credit.
 */
package br.com.ralronex.tributos.repository;

import br.com.ralronex.tributos.dto.CreditoContribuintePesquisaDTO;
import br.com.ralronex.tributos.dto.FiltroCreditoContribuinteDTO;
import br.com.ralronex.tributos.dto.devolucaocredito.DevolucaoCreditoDTO;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * Taxpayer credit searches, implemented in CreditoContribuinteRepositoryImpl.
 */
public interface CreditoContribuinteCustom {

    Page<CreditoContribuintePesquisaDTO> findCreditos(FiltroCreditoContribuinteDTO filtroCreditoContribuinte, Pageable pageable);

    /**
     * The credit is given by entidade, exercicio and credito. The result is a plain list with no
     * paging.
     */
    List<DevolucaoCreditoDTO> findDevolucoes(Long entidade, Long exercicio, Long credito);
}
