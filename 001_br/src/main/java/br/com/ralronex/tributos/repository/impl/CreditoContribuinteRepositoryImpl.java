/*
 * Searches taxpayer credits and lists their refunds. findCreditos builds one HQL from/where clause
 * from the filter DTO, binds the filter's date parameters on both a count query and a paged
 * projection, and returns them as a Spring Data page. findDevolucoes runs native SQL through
 * NamedParameterJdbcTemplate and maps the rows into DevolucaoCreditoDTO.
 */
package br.com.ralronex.tributos.repository.impl;

import br.com.ralronex.core.domain.support.RalronexBeanPropertyRowMapper;
import br.com.ralronex.tributos.dto.CreditoContribuintePesquisaDTO;
import br.com.ralronex.tributos.dto.FiltroCreditoContribuinteDTO;
import br.com.ralronex.tributos.dto.devolucaocredito.DevolucaoCreditoDTO;
import br.com.ralronex.tributos.repository.CreditoContribuinteCustom;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

import org.hibernate.transform.Transformers;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class CreditoContribuinteRepositoryImpl implements CreditoContribuinteCustom {

    private final NamedParameterJdbcTemplate jdbcTemplate;
    private final EntityManager entityManager;

    public CreditoContribuinteRepositoryImpl(final NamedParameterJdbcTemplate jdbcTemplate, final EntityManager entityManager) {
        super();
        this.jdbcTemplate = jdbcTemplate;
        this.entityManager = entityManager;
    }

    @Override
    public Page<CreditoContribuintePesquisaDTO> findCreditos(final FiltroCreditoContribuinteDTO filtroCreditoContribuinte, final Pageable pageable) {

        // The where keyword is always written, so buildFiltro must return a non-empty condition.
        // The inner join to contaBancaria leaves out credits that have no bank account.
        final String sqlFrom = String.format(" from CreditoContribuinte credito "
                + " join credito.contaBancaria contaBancaria"
                + " where %s ", filtroCreditoContribuinte.buildFiltro());

        // valorCredito is a correlated sum of valorLancado over the items whose three key parts
        // match the credit; a credit with no items gets null, as sum does over no rows. The
        // aliases must match CreditoContribuintePesquisaDTO properties for aliasToBean.
        final String sqlCreditos = String.format(" select credito.id.entidade as entidade, credito.id.exercicio as exercicio, credito.id.creditoContribuinte as creditoContribuinte, credito.lote.id.lote as lote, credito.lote.id.exercicio as exercicioLote, "
                + " credito.dataMovimento as dataMovimento, "
                + " credito.dataPagamento as dataPagamento, "
                + " (select sum(item.valorLancado) from CreditoContribuinteItem item where item.creditoContribuinte.id.creditoContribuinte = credito.id.creditoContribuinte and item.creditoContribuinte.id.entidade = credito.id.entidade and item.creditoContribuinte.id.exercicio = credito.id.exercicio) as valorCredito, "
                + " credito.sequenciaArquivo as sequenciaArquivo "
                + " %s "
                + " order by credito.id.exercicio desc, credito.id.creditoContribuinte desc ", sqlFrom);

        // Counts over the same clause without ordering. count(1) counts joined rows, which equals
        // the number of credits as long as each credit joins one account.
        final String sqlCount = String.format(" select count(1) %s ", sqlFrom);

        final TypedQuery<Long> queryCount = this.entityManager.createQuery(sqlCount, Long.class);
        // Date parameters must be bound on each query separately, because the count and the page
        // query are distinct Query objects.
        setFiltroDatas(queryCount, filtroCreditoContribuinte);
        Long quantidadeTotal = queryCount.getSingleResult();

        final Query query = this.entityManager.createQuery(sqlCreditos);
        setFiltroDatas(query, filtroCreditoContribuinte);

        // For page 3 of size 10 the query skips 30 rows and returns at most 10, with the newest
        // exercicio and credit number first.
        final List<CreditoContribuintePesquisaDTO> result = query.setFirstResult((int) pageable.getOffset())
                .setMaxResults(pageable.getPageSize())
                .unwrap(org.hibernate.query.Query.class)
                .setResultTransformer(Transformers.aliasToBean(CreditoContribuintePesquisaDTO.class))
                .getResultList();

        return new PageImpl<>(result, pageable, quantidadeTotal);
    }

    @Override
    public List<DevolucaoCreditoDTO> findDevolucoes(Long entidade, Long exercicio, Long credito) {

        String sql = "select tdc.iddevolucaocredito as id, "
                + "      tdci.valordevolucao as valor, "
                + "       tdc.data, "
                + "       tdc.usuario, "
                + "       tmd.descricao as motivodeducao, "
                + "       case tdc.situacao "
                + "         when 'D' then 'Devolvido' "
                + "         when 'C' then 'Cancelado' "
                + "         when 'I' then 'Inutilizado' "
                + "         when 'A' then 'Aguardando' "
                + "       end as situacao "
                + "  from tribdevolucaocredito tdc "
                + "  join tribdevolucaocreditoitem tdci on tdci.iddevolucaocredito = tdc.iddevolucaocredito "
                + "  left join tribmotivodesconto tmd on tmd.motivodesconto = tdc.motivodesconto "
                + " where tdci.entidade = :entidade "
                + "   and tdci.exercicio = :exercicio "
                + "   and tdci.creditocontribuinte = :credito "
                + " order by tdc.data desc";


        MapSqlParameterSource parameters = new MapSqlParameterSource();
        parameters.addValue("entidade", entidade);
        parameters.addValue("exercicio", exercicio);
        parameters.addValue("credito", credito);


        return this.jdbcTemplate.query(sql, parameters, new RalronexBeanPropertyRowMapper<>(DevolucaoCreditoDTO.class));

    }

    /**
     * Binds every key of getFiltroDatas as a named parameter with its LocalDate. Each key must
     * appear in the buildFiltro text, and an empty map binds nothing.
     */
    private void setFiltroDatas(final Query query, final FiltroCreditoContribuinteDTO filtroCreditoContribuinte) {
        final Map<String, LocalDate> filtros = filtroCreditoContribuinte.getFiltroDatas();
        filtros.forEach(query::setParameter);
    }

}
