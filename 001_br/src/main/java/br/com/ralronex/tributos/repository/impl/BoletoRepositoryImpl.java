/*
 * Serves the custom part of the boleto repository: it hands a Bloqueto to EloSequenceGenerator for
 * its sequence values and runs a paged HQL search of boletos for one entidade. The search builds
 * one from/where clause and uses it for both a distinct count and a distinct projection, then
 * joins the two into a Spring Data page.
 */
package br.com.ralronex.tributos.repository.impl;

import br.com.ralronex.core.jpa.support.EloSequenceCache;
import br.com.ralronex.core.jpa.support.EloSequenceGenerator;
import br.com.ralronex.tributos.domain.Bloqueto;
import br.com.ralronex.tributos.dto.BoletoDTO;
import br.com.ralronex.tributos.dto.FiltroBoletoDTO;
import br.com.ralronex.tributos.repository.BoletoRepositoryCustom;
import br.com.ralronex.tributos.util.SqlUtils;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.query.Query;
import org.hibernate.transform.Transformers;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Repository;

@Repository
public class BoletoRepositoryImpl implements BoletoRepositoryCustom {

	private final EntityManager entityManager;

	/**
	 * Only unwrapped to Hibernate's SessionFactoryImplementor for sequence generation; the queries
	 * go through entityManager.
	 */
	private final EntityManagerFactory em;

	private final EloSequenceCache eloSequenceCache;

	public BoletoRepositoryImpl(EntityManager entityManager, EntityManagerFactory em,
			EloSequenceCache eloSequenceCache) {
		this.entityManager = entityManager;
		this.em = em;
		this.eloSequenceCache = eloSequenceCache;
	}

	@Override
	public void geraCodigoBoleto(final Bloqueto boleto) {
		// Nothing is returned, so any value attrNextValues assigns lands on the boleto passed in.
		EloSequenceGenerator.attrNextValues(boleto,
				this.em.unwrap(SessionFactoryImplementor.class),
				this.eloSequenceCache);
	}

	@Override
	public Page<BoletoDTO> findBoleto(final Long entidade, final FiltroBoletoDTO filtroBoletoDTO,
			final Pageable pageable) {
		// The joins over debitos can repeat a boleto once per debit parcel, so both queries below
		// use distinct. The filter text follows the entidade condition, so it must begin with its
		// own connector and add no named parameters, because only :entidade is bound.
		String sqlFrom = String.format(
				" from Bloqueto boleto "
						+ " join boleto.debitos boletoDebito "
						+ " join boletoDebito.id.debitoParcelaTributo tributo "
						+ " join tributo.debitoParcela debitoParcela "
						+ " join boleto.pessoa pessoa "
						+ " where boleto.entidade = :entidade "
						+ " %s", filtroBoletoDTO.buildFiltro());

		StringBuilder sqlOrderBy = new StringBuilder("order by ")
				.append(SqlUtils.convertSortToString(pageable.getSort()));

		String sqlBoletos = String.format(" select distinct boleto.id as id, "
				+ " boleto.entidade as entidade, "
				+ " boleto.bloqueto as boleto, "
				+ " boleto.exercicioBloqueto as exercicioBoleto, "
				+ " boleto.tipoBloqueto as tipoBoleto, "
				+ " boleto.dataEmissao as dataEmissao, "
				+ " boleto.dataVencimento as dataVencimento, "
				+ " boleto.dataLimitePagamento as dataLimitePagamento, "
				+ " boleto.pago as pago, "
				+ " boleto.pessoa.id as idPessoa, "
				+ " boleto.pessoa.nome as nome, "
				+ " boleto.codigoBarras as codigoBarras, "
				+ " boleto.valorPrincipal as valorPrincipal, "
				+ " boleto.valorJuros as valorJuros, "
				+ " boleto.valorMulta as valorMulta, "
				+ " boleto.valorCorrecao as valorCorrecao, "
				+ " boleto.valorDesconto as valorDesconto "
				+ " %s %s", sqlFrom, sqlOrderBy);

		// Counts distinct ids over the same clause without ordering, so the total matches the
		// distinct rows the page query returns.
		String sqlCount = String.format(" select count(distinct boleto.id) %s", sqlFrom);

		Long quantidadeTotal = this.entityManager
				.createQuery(sqlCount, Long.class)
				.setParameter("entidade", entidade)
				.getSingleResult();

		// For page 2 of size 20 the query starts at row 40 and returns at most 20 rows.
		// aliasToBean fills BoletoDTO by alias, so each alias above must match a DTO property.
		List<BoletoDTO> result = this.entityManager
				.createQuery(sqlBoletos)
				.setParameter("entidade", entidade)
				.setFirstResult((int) pageable.getOffset())
				.setMaxResults(pageable.getPageSize())
				.unwrap(Query.class)
				.setResultTransformer(Transformers.aliasToBean(BoletoDTO.class))
				.getResultList();

		return new PageImpl<>(result, pageable, quantidadeTotal);
	}

}
