/*
 * Reads payment data for one entity in two ways: native SQL loaded from classpath resources and
 * run through NamedParameterJdbcTemplate with DTO row mapping, and JPQL assembled from strings and
 * run through the EntityManager. findPagamentosDTO and findPagamentos build the same join and
 * filter clause from FiltroPagamentoDTO.buildFiltro, and setFiltroDatas then binds the date
 * parameters that the fragment names. The three findIdDebito methods share one pattern: each reads
 * a template, fills its %s slot with String.format, and binds entidade, exerciciopagamento and
 * pagamento.
 */
package br.com.ralronex.tributos.repository.impl;

import br.com.ralronex.core.domain.support.RalronexBeanPropertyRowMapper;
import br.com.ralronex.core.utils.FileUtils;
import br.com.ralronex.tributos.domain.Debito;
import br.com.ralronex.tributos.domain.DebitoParcelaTributo;
import br.com.ralronex.tributos.domain.Pagamento;
import br.com.ralronex.tributos.dto.DebitoIdDTO;
import br.com.ralronex.tributos.dto.DebitoParcelaPagamentoDTO;
import br.com.ralronex.tributos.dto.FiltroPagamentoDTO;
import br.com.ralronex.tributos.dto.pagamento.PagamentoDTO;
import br.com.ralronex.tributos.repository.PagamentoRepositoryCustom;
import br.com.ralronex.tributos.util.SqlUtils;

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
public class PagamentoRepositoryImpl implements PagamentoRepositoryCustom {

	/**
	 * Each query method reads its resource again on every call. This first path is relative to the
	 * classpath root, while the others spell out the full package folder.
	 */
	private static final String SQL_PAGAMENTOS_PARCELA = "sql/ConsultaDebitoParcelaPagamento.sql";
	private static final String SQL_PAGAMENTOS_EXISTENTES_MESMA_PARCELA_TRIBUTO = "br/com/ralronex/tributos/repository/pagamento/existePagamentoMesmaParcelaTributo.sql";
	private static final String SQL_DEBITO_QUITADO_BY_PAGAMENTO = "br/com/ralronex/tributos/repository/pagamento/find-debito-quitado-by-pagamento.sql";
	private static final String SQL_DEBITO_NAO_CONSTITUIDO_BY_PAGAMENTO = "br/com/ralronex/tributos/repository/pagamento/find-debito-nao-constituido-by-pagamento.sql";
	/**
	 * Name of the entity parameter, used by both the JDBC and the JPQL queries; some methods pass
	 * the literal "entidade", which is the same name.
	 */
	private static final String ENTIDADE = "entidade";
	private final EntityManager em;
	private final NamedParameterJdbcTemplate jdbcTemplate;

	public PagamentoRepositoryImpl(EntityManager em, NamedParameterJdbcTemplate jdbcTemplate) {
		this.em = em;
		this.jdbcTemplate = jdbcTemplate;
	}

	/**
	 * Binds the debit's key parts plus the installment number. Because cadastroGeral and divida
	 * are read through nested objects, neither the debit nor those two objects may be null.
	 */
	@Override
	public List<DebitoParcelaPagamentoDTO> loadDebitoParcelaPagamento(Debito debito, Long parcela) {
		String sql = FileUtils.readResourceAsString(SQL_PAGAMENTOS_PARCELA);
		MapSqlParameterSource parameters = new MapSqlParameterSource();
		parameters.addValue(ENTIDADE, debito.getEntidade());
		parameters.addValue("exercicio", debito.getExercicio());
		parameters.addValue("tipoCadastro", debito.getTipoCadastro());
		parameters.addValue("cadastroGeral", debito.getCadastroGeral().getCadastroGeral());
		parameters.addValue("divida", debito.getDivida().getDivida());
		parameters.addValue("subDivida", debito.getSubDivida());
		parameters.addValue("parcela", parcela);
		// Each result row becomes one DTO through property mapping; when nothing matches, the list
		// is empty.
		return jdbcTemplate.query(sql, parameters, new RalronexBeanPropertyRowMapper(DebitoParcelaPagamentoDTO.class));
	}

	/**
	 * Runs two JPQL queries over the same from clause: one to count matches, one to fetch the
	 * requested page as PagamentoDTO rows.
	 */
	@Override
	public Page<PagamentoDTO> findPagamentosDTO(Long entidade, FiltroPagamentoDTO filtroPagamento, Pageable pageable) {
		// Every join is an inner join, so a payment lacking a boleto, payer, lote or debit link
		// never appears. The filter fragment follows the entidade condition, so a non-empty
		// fragment has to continue the where clause.
		String sqlFrom = String.format(
				" from Pagamento pagamento " + 
				" join pagamento.pagamentoBoleto pagamentoBoleto " + 
				" join pagamentoBoleto.boleto boleto " + 
				" join boleto.pessoa pessoa " + 
				" join pagamento.lote lote " + 
				" join pagamentoBoleto.pagamentosDebito pagamentosDebito " + 
				" join pagamentosDebito.id.debitoParcelaTributo tributo " +
				" join tributo.debitoParcela debitoParcela " + 
				" where pagamento.id.entidade = :entidade " +
				" %s ", 
				filtroPagamento.buildFiltro());

		// If the converted sort reads like "pagamento.dataPagamento desc, nome asc", it passes the
		// check; anything containing quotes or parentheses leaves the query unordered instead.
		String ordenacao = SqlUtils.convertSortToString(pageable.getSort());
		StringBuilder sqlOrderBy = new StringBuilder();
		// a ordenação vai direto para a consulta; aceita apenas nomes de propriedade e direções
		if (ordenacao != null && ordenacao.matches("[\\w., ]+")) {
			sqlOrderBy.append("order by ").append(ordenacao);
		}
		// The aliases must match PagamentoDTO property names for the aliasToBean mapping.
		// usadoEmAcerto is true when any AcertoPagamentoItem names this payment as its origin.
		// Because estorno is in the distinct list, one payment can yield two rows.
		String sqlPagamentos = String.format(
				"select distinct pagamento.id.entidade as entidade, " + 
				" pagamento.id.exercicioPagamento as exercicioPagamento, " + 
				" pagamento.id.pagamento as pagamento, " + 
				" lote.id.exercicio as exercicioLote, " + 
				" lote.id.lote as lote, " + 
				" pagamento.sequenciaLote as sequenciaLote, " + 
				" pagamentosDebito.estorno as estorno, " +   
				" pessoa.id as pessoaId, " +    
				" pessoa.nome as nome, " + 
				" pagamento.dataMovimento as dataMovimento, " + 
				" pagamento.dataPagamento as dataPagamento, " + 
				" pagamento.valorPago as valorPago, " + 
				" pagamento.valorPagoAMaior as valorPagoAMaior, " + 
				" case when " + 
				" ( select count(*) from AcertoPagamentoItem api " + 
				"       where api.pagamentoOrigem.id.pagamento = pagamento.id.pagamento " + 
				"         and api.pagamentoOrigem.id.exercicioPagamento = pagamento.id.exercicioPagamento " +
				"         and api.pagamentoOrigem.id.entidade = pagamento.id.entidade " +
				" ) > 0 then true " +
				" else false end as usadoEmAcerto " + 
				" %s " +
				" %s ",
				sqlFrom, sqlOrderBy);

		// The total counts the distinct payment and estorno pairs the page query yields, and the
		// Page reports that as its total element count.
		String sqlCountForPage = String.format(" select distinct pagamento.id.entidade, pagamento.id.exercicioPagamento, pagamento.id.pagamento, pagamentosDebito.estorno %s ", sqlFrom);

		// The count loads every distinct key row and measures the list in memory rather than
		// issuing count().
		Query queryCount = em.createQuery(sqlCountForPage).setParameter("entidade", entidade);
		// Each query built from sqlFrom needs the date values bound, because the filter fragment
		// refers to them by name.
		setFiltroDatas(queryCount, filtroPagamento);
		Long quantidadeTotal = (long) queryCount.getResultList().size();

		javax.persistence.Query query = em.createQuery(sqlPagamentos).setParameter(ENTIDADE, entidade);
		setFiltroDatas(query, filtroPagamento);
		// For page 2 with size 20, the first result is 40. The query is unwrapped to Hibernate's
		// Query so the transformer can fill PagamentoDTO setters by alias.
		List<PagamentoDTO> result = query.setParameter(ENTIDADE, entidade)
			 .setFirstResult((int) pageable.getOffset())
			 .setMaxResults(pageable.getPageSize())
			 .unwrap(org.hibernate.query.Query.class)
			 .setResultTransformer(Transformers.aliasToBean(PagamentoDTO.class))
			 .getResultList();
		// The total comes from the separate count, not from the size of the page list.
		return new PageImpl<>(result, pageable, quantidadeTotal);
	}

	/**
	 * Returns entity instances with no paging, newest key first, using the same joins and filter
	 * as findPagamentosDTO.
	 */
	@Override
	public List<Pagamento> findPagamentos(Long entidade, FiltroPagamentoDTO filtroPagamento) {
		String sqlFrom = String.format(
				" from Pagamento pagamento " + 
				" join pagamento.pagamentoBoleto pagamentoBoleto " + 
				" join pagamentoBoleto.boleto boleto " + 
				" join boleto.pessoa pessoa " + 
				" join pagamento.lote lote " + 
				" join pagamentoBoleto.pagamentosDebito pagamentosDebito " + 
				" join pagamentosDebito.id.debitoParcelaTributo tributo " +
				" join tributo.debitoParcela debitoParcela " + 
				" where pagamento.id.entidade = :entidade " +
				" %s ", 
				filtroPagamento.buildFiltro());

		// distinct is needed because the joins repeat a payment once per linked debit and tribute
		// row.
		String sqlPagamentos = String.format(
				"select distinct pagamento " + 
				" %s order by pagamento.id.entidade desc, pagamento.id.exercicioPagamento desc, pagamento.id.pagamento desc ",
				sqlFrom);

		TypedQuery<Pagamento> query = em.createQuery(sqlPagamentos, Pagamento.class).setParameter(ENTIDADE, entidade);
		setFiltroDatas(query, filtroPagamento);
		return query.setParameter(ENTIDADE, entidade).getResultList();
	}

	/**
	 * Binds each map entry as a named parameter, using the key as the name and the LocalDate as
	 * the value; an empty map binds nothing, but the map itself must not be null.
	 */
	private void setFiltroDatas(javax.persistence.Query query, FiltroPagamentoDTO filtroPagamento) {
		Map<String, LocalDate> filtros = filtroPagamento.getFiltroDatas();
		filtros.forEach(query::setParameter);
	}

	/**
	 * The resource must return exactly one row with a boolean column "exist"; with Spring's
	 * queryForObject, zero or several rows raise an exception.
	 */
	@Override
	public Boolean existePagamentoNaoEstornadoParaMesmaParcelaTributo(Pagamento pagamento, DebitoParcelaTributo debitoParcelaTributo) {
		String sql = FileUtils.readResourceAsString(SQL_PAGAMENTOS_EXISTENTES_MESMA_PARCELA_TRIBUTO);
		MapSqlParameterSource parameters = new MapSqlParameterSource();
		parameters.addValue(ENTIDADE, pagamento.getId().getEntidade());
		parameters.addValue("exercicio", pagamento.getId().getExercicioPagamento());
		parameters.addValue("pagamento", pagamento.getId().getPagamento());
		parameters.addValue("idDebitoParcelaTributo", debitoParcelaTributo.getId());
		return this.jdbcTemplate.queryForObject(sql, parameters, (rs, rowNum) -> rs.getBoolean("exist"));
	}

	@Override
	public List<DebitoIdDTO> findIdDebitoItbiListByPagamento(Long entidade, Long exercicioPagamento, Long pagamento) {
		// This fragment fills the %s slot of the settled-debt SQL, narrowing rows by guide type;
		// findIdDebitoQuitadoListByPagamento fills the same slot with nothing.
		String tipoGuiaITBI = " AND TGR.TIPOGUIARECOLHIMENTO = 'T' ";
		
		String sql = String.format(FileUtils.readResourceAsString(SQL_DEBITO_QUITADO_BY_PAGAMENTO), tipoGuiaITBI);
		MapSqlParameterSource parameters = new MapSqlParameterSource();
		parameters.addValue(ENTIDADE, entidade);
		// The lowercase name must match the placeholder in the resource exactly.
		parameters.addValue("exerciciopagamento", exercicioPagamento);
		parameters.addValue("pagamento", pagamento);
		
		return jdbcTemplate.query(sql, parameters, new RalronexBeanPropertyRowMapper(DebitoIdDTO.class));
	}

	@Override
	public List<DebitoIdDTO> findIdDebitoQuitadoListByPagamento(Long entidade, Long exercicioPagamento, Long pagamento) {		
		// An empty fill leaves the shared query without the guide-type restriction.
		String sql = String.format(FileUtils.readResourceAsString(SQL_DEBITO_QUITADO_BY_PAGAMENTO), "");
		MapSqlParameterSource parameters = new MapSqlParameterSource();
		parameters.addValue("entidade", entidade);
		parameters.addValue("exerciciopagamento", exercicioPagamento);
		parameters.addValue("pagamento", pagamento);
		
		return jdbcTemplate.query(sql, parameters, new RalronexBeanPropertyRowMapper(DebitoIdDTO.class));
	}

	@Override
	public List<Long> findIdDebitoNaoConstituidoByPagamento(Long entidade, Long exercicioPagamento, Long pagamento) {		
		// format is applied even with an empty argument, so the resource's %s disappears and any
		// literal percent sign in it must be written as %%.
		String sql = String.format(FileUtils.readResourceAsString(SQL_DEBITO_NAO_CONSTITUIDO_BY_PAGAMENTO), "");
		MapSqlParameterSource parameters = new MapSqlParameterSource();
		parameters.addValue("entidade", entidade);
		parameters.addValue("exerciciopagamento", exercicioPagamento);
		parameters.addValue("pagamento", pagamento);
		
		// The query must return a single numeric column; each row becomes one Long.
		return jdbcTemplate.queryForList(sql, parameters, Long.class);
	}

}
