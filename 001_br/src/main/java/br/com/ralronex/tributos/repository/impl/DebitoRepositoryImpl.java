/*
 * Implements the custom debit queries of DebitoCustomRepository with Spring's
 * NamedParameterJdbcTemplate, and keeps no state beyond the injected template. Most methods read a
 * SQL text from a classpath resource on every call, bind named values and map each row into a DTO
 * through RalronexBeanPropertyRowMapper. Two methods build their SQL inline instead. Some queries
 * are completed by text substitution before they run: a fragment replaces the $[FILTROS] token, or
 * String.format fills the select list, extra filter, where clause and ordering of the shared
 * constituted-debit template.
 */
package br.com.ralronex.tributos.repository.impl;

import br.com.ralronex.core.domain.support.RalronexBeanPropertyRowMapper;
import br.com.ralronex.core.utils.FileUtils;
import br.com.ralronex.tributos.domain.Debito;
import br.com.ralronex.tributos.dto.ComunicadoConsultaReceitas;
import br.com.ralronex.tributos.dto.DebitoConstituidoItemDTO;
import br.com.ralronex.tributos.dto.DebitoConsultaCancelamentoPorParcelaDTO;
import br.com.ralronex.tributos.dto.DebitoConsultaCreditoPorParcelaDTO;
import br.com.ralronex.tributos.dto.DebitoConsultaDTO;
import br.com.ralronex.tributos.dto.DebitoConsultaTributoPorParcelaDTO;
import br.com.ralronex.tributos.dto.DebitoDTO;
import br.com.ralronex.tributos.dto.DebitoDetalheParcelasDTO;
import br.com.ralronex.tributos.dto.DebitoDividaAtivaAvulsaDTO;
import br.com.ralronex.tributos.dto.DebitoGeracaoDividaAtivaAvulsaDTO;
import br.com.ralronex.tributos.dto.DebitoIdDTO;
import br.com.ralronex.tributos.dto.DebitoParcelasConsultaDTO;
import br.com.ralronex.tributos.dto.DebitoTributoConsultaDTO;
import br.com.ralronex.tributos.dto.FiltroConsultaDebitoDTO;
import br.com.ralronex.tributos.dto.FiltroConsultaDebitoDividaAtivaAvulsaDTO;
import br.com.ralronex.tributos.dto.documento.cda.DebitoGeracaoCdaDTO;
import br.com.ralronex.tributos.repository.DebitoCustomRepository;

import java.sql.Date;
import java.time.LocalDate;
import java.util.List;
import java.util.Objects;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.data.repository.query.Param;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Registered as a Spring repository bean; its only dependency arrives through the single
 * constructor.
 */
@Repository
public class DebitoRepositoryImpl implements DebitoCustomRepository {

	/**
	 * Named-parameter keys shared across methods. Each must match a :name placeholder in the SQL
	 * it is bound to, because the template looks values up by exact name.
	 */
	private final static String ID = "id";

	private final static String ENTIDADE = "entidade";

	/**
	 * Literal token that String.replace swaps for a caller-built SQL fragment; every occurrence in
	 * the template is replaced.
	 */
	private final static String FILTROS = "$[FILTROS]";

	private final static String EXERCICIO = "exercicio";
	private final static String TIPOCADASTRO = "tipoCadastro";
	private final static String CADASTROGERAL = "cadastroGeral";
	private final static String DIVIDA = "divida";
	private final static String SUBDIVIDA = "subdivida";
	private final static String PARCELA = "parcela";

	/**
	 * Classpath locations of the SQL texts. Each file is read again on every call of the method
	 * that uses it; nothing is cached here.
	 */
	private static final String SQL_EXISTS_DEBITO_ABERTO =
			"br/com/ralronex/tributos/repository/mobile/existsDebitoEmAberto.sql";

	private static final String SQL_FIND_DEBITO =
			"br/com/ralronex/tributos/repository/find-debito.sql";
	
	private static final String SQL_FIND_DEBITOS_PARCELAS = 
			"br/com/ralronex/tributos/repository/find-debito-parcelas.sql";

	private static final String SQL_FIND_PARCELA_DEBITOS =
			"br/com/ralronex/tributos/repository/find-parcela-por-debitos.sql";
	
	private static final String SQL_FIND_DEBITOS_TRIBUTOS = 
		"br/com/ralronex/tributos/repository/find-debito-tributo.sql";
	
	private static final String SQL_FIND_DEBITO_CANCELAMENTO_PARCELA =
			"br/com/ralronex/tributos/repository/find-debito-cancelamento-parcela.sql";
	
	private static final String SQL_FIND_CREDITOS =
			"br/com/ralronex/tributos/repository/find-debito-creditos.sql";

	private static final String SQL_FIND_TRIBUTOS =
			"br/com/ralronex/tributos/repository/find-debito-tributos-parcelas.sql";

	private static final String SQL_FIND_DEBITOS_GERACAO_CDA = 
	"br/com/ralronex/tributos/repository/find-debito-geracao-cda.sql";

	private static final String SQL_FIND_DEBITOS_ID_RELACIONADO_PAGAMENTO =
		"br/com/ralronex/tributos/repository/find-debitos-id-relacionado-pagamento.sql";

	private static final String SQL_FIND_DEBITOS_CONSTITUIDOS =
        "br/com/ralronex/tributos/repository/find-debito-constituido.sql";
	private static final String SQL_FIND_DEBITOS_DA_AVULSA =
        "br/com/ralronex/tributos/repository/find-debito-divida-ativa-avulsa.sql";

	private static final String SQL_FIND_DEBITOS_GERACAO_DA_AVULSA =
		"br/com/ralronex/tributos/repository/find-debito-geracao-cda-avulsa.sql";

	private static final String SQL_FIND_RECEITAS_VALORES = 
		"br/com/ralronex/tributos/repository/find-receita-valores-debito.sql";
	
	private static final String SQL_FIND_RECEITAS_CONSULTA_DEBITOS = 
		"br/com/ralronex/tributos/repository/find-receitas-consulta-debito.sql";
		
	/**
	 * The class's only field, shared by all methods and set once by the constructor.
	 */
	private final NamedParameterJdbcTemplate namedParameterJdbcTemplate;

	public DebitoRepositoryImpl(
			NamedParameterJdbcTemplate namedParameterJdbcTemplate) {
		this.namedParameterJdbcTemplate = namedParameterJdbcTemplate;
	}

    @Override
    public DebitoConsultaDTO findDebitoConsulta(Long id) {
        // queryForObject expects exactly one row. Zero rows throws EmptyResultDataAccessException
        // and more than one throws IncorrectResultSizeDataAccessException; unlike
        // possuiDebitosVencidos, neither is caught here.
        var sql = FileUtils.readResourceAsString(SQL_FIND_DEBITO);
		var params = new MapSqlParameterSource();
		params.addValue(ID, id);
		return namedParameterJdbcTemplate.queryForObject(sql, params,
				new RalronexBeanPropertyRowMapper<>(DebitoConsultaDTO.class));
    }

	@Override
	public DebitoDetalheParcelasDTO findDebitosParcelasByIdAndParcela(Long id, Long parcela) {
		// Same single-row contract as findDebitoConsulta, keyed by both id and parcela.
		var sql = FileUtils.readResourceAsString(SQL_FIND_PARCELA_DEBITOS);
		var params = new MapSqlParameterSource();
		params.addValue(ID, id);
		params.addValue(PARCELA, parcela);
		return namedParameterJdbcTemplate.queryForObject(sql, params,
				new RalronexBeanPropertyRowMapper<>(DebitoDetalheParcelasDTO.class));
    }

	@Override
	public List<DebitoParcelasConsultaDTO> findDebitosParcelasConsulta(Long id) {
		var sql = FileUtils.readResourceAsString(SQL_FIND_DEBITOS_PARCELAS);
		var params = new MapSqlParameterSource();
		params.addValue(ID, id);
		// query returns an empty list, not an exception, when no row matches.
		return namedParameterJdbcTemplate.query(sql, params,
				new RalronexBeanPropertyRowMapper<>(DebitoParcelasConsultaDTO.class));
    }

	@Override
	public List<DebitoTributoConsultaDTO> findDebitosTributosConsulta(Long id) {
		var sql = FileUtils.readResourceAsString(SQL_FIND_DEBITOS_TRIBUTOS);
		var params = new MapSqlParameterSource();
		params.addValue(ID, id);
		return namedParameterJdbcTemplate.query(sql, params,
				new RalronexBeanPropertyRowMapper<>(DebitoTributoConsultaDTO.class));
    }

	@Override
	public List<DebitoConsultaCreditoPorParcelaDTO> findCreditosPorParcelas(Debito debito, Long parcela) {
		var sql = FileUtils.readResourceAsString(SQL_FIND_CREDITOS);
		var params = new MapSqlParameterSource();
		// Binds the debit's key without exercicio. The DIVIDA key carries getGuiaRecolhimento and
		// CADASTROGERAL carries getCadastroGeralId.
		params.addValue(ENTIDADE, debito.getEntidade());
		params.addValue(TIPOCADASTRO, debito.getTipoCadastro());
		params.addValue(CADASTROGERAL, debito.getCadastroGeralId());
		params.addValue(DIVIDA, debito.getGuiaRecolhimento());
		params.addValue(SUBDIVIDA, debito.getSubDivida());
		params.addValue(PARCELA, parcela);
		return namedParameterJdbcTemplate.query(sql, params,
				new RalronexBeanPropertyRowMapper<>(DebitoConsultaCreditoPorParcelaDTO.class));
	}

	@Override
	public List<DebitoConsultaTributoPorParcelaDTO> findTributosPorParcelas(Debito debito, Long parcela) {
		var sql = FileUtils.readResourceAsString(SQL_FIND_TRIBUTOS);
		var params = new MapSqlParameterSource();
		// Same key as findCreditosPorParcelas plus exercicio, so the tributos SQL can reference
		// :exercicio.
		params.addValue(EXERCICIO, debito.getExercicio());
		params.addValue(ENTIDADE, debito.getEntidade());
		params.addValue(CADASTROGERAL, debito.getCadastroGeralId());
		params.addValue(TIPOCADASTRO, debito.getTipoCadastro());
		params.addValue(PARCELA, parcela);
		params.addValue(DIVIDA, debito.getGuiaRecolhimento());
		params.addValue(SUBDIVIDA, debito.getSubDivida());
		return namedParameterJdbcTemplate.query(sql, params,
				new RalronexBeanPropertyRowMapper<>(DebitoConsultaTributoPorParcelaDTO.class));
	}

    @Override
    public Boolean possuiDebitosVencidos(String cpfCnpj) {
        var sql = FileUtils.readResourceAsString(SQL_EXISTS_DEBITO_ABERTO);
		// dataBase is today's date in the JVM default time zone, converted to java.sql.Date so the
		// driver binds it as a SQL DATE.
		var params = new MapSqlParameterSource("cnpjCpf", cpfCnpj);
		params.addValue("dataBase", Date.valueOf(LocalDate.now()));
		try {
			// Reads the existe column; ResultSet.getBoolean turns a SQL NULL into false.
			return namedParameterJdbcTemplate.queryForObject(sql, params, (rs, rowNum) -> rs.getBoolean("existe"));
		} catch (EmptyResultDataAccessException ex) {
			// No row means no match, so the caller gets FALSE instead of the exception.
			return Boolean.FALSE;
		}
    }

	@Override
	public List<Long> findPagos(@Param("ids") List<Long> ids) {
		// Keeps only the listed ids whose parcels all have tiposituacaoparcela = 2. The first
		// subquery rejects a debit with any parcel of another type, and the second requires at
		// least one parcel of type 2, so a debit with no parcels is left out. Example: parcels of
		// types 2 and 2 are returned; 2 and 1 are not; no parcels are not.
		String sql = "select td.iddebito     " +
				 "     from tribdebito td    " +
				 "    where td.iddebito in (:ids)      " +
				 "      and not exists (select 1                          " +
				 "                        from tribdebitoparcela tdp                         " +
				 "                       inner join tribsituacaoparcela tsp      on tdp.situacaodebito = tsp.situacaoparcela" +
				 "                       inner join tribtiposituacaoparcela ttsp on tsp.tiposituacaoparcela = ttsp.tiposituacaoparcela" +
				 "                       where td.entidade = tdp.entidade   " +
				 "                         and td.exercicio = tdp.exercicio   " +
				 "                         and td.tipocadastro = tdp.tipocadastro		" +
				 "                         and td.cadastrogeral = tdp.cadastrogeral	" +
				 "                         and td.guiarecolhimento = tdp.guiarecolhimento " +
				 "                         and td.subdivida = tdp.subdivida		" +
				 "                         and ttsp.tiposituacaoparcela <> 2)" +
				 "       and exists (select 1                         " +
				 "                        from tribdebitoparcela tdp                         " +
				 "                       inner join tribsituacaoparcela tsp      on tdp.situacaodebito = tsp.situacaoparcela" +
				 "                       inner join tribtiposituacaoparcela ttsp on tsp.tiposituacaoparcela = ttsp.tiposituacaoparcela" +
				 "                       where td.entidade = tdp.entidade   " +
				 "                         and td.exercicio = tdp.exercicio   " +
				 "                         and td.tipocadastro = tdp.tipocadastro		" +
				 "                         and td.cadastrogeral = tdp.cadastrogeral	" +
				 "                         and td.guiarecolhimento = tdp.guiarecolhimento " +
				 "                         and td.subdivida = tdp.subdivida		" +
				 "                         and ttsp.tiposituacaoparcela = 2)";

		MapSqlParameterSource parameters = new MapSqlParameterSource();
		// The template expands the list into one placeholder per element for the IN clause.
		parameters.addValue("ids", ids);
		return namedParameterJdbcTemplate.queryForList(sql, parameters, Long.class);
	}

	@Override
	public List<DebitoDTO> findDebitoComParcelaEmAberto(@Param("idParcelamento") Long idParcelamento) {
		// Counts, per debit key, the parcels whose situation type has Tipo 'A'. The WHERE on
		// ttsp.Tipo discards rows where the outer joins found nothing, so a debit with no such
		// parcel yields no row at all. Example: a debit with three parcels, two of Tipo 'A', gives
		// NumeroParcelas = 2.
		String sql = "select TribDebito.Entidade, " +
				 "          TribDebito.Exercicio, " +
				 "          TribDebito.TipoCadastro, " +
				 "          TribDebito.CadastroGeral, " +
				 "          TribDebito.GuiaRecolhimento, " +
				 "          TribDebito.SubDivida, " +
				 "          Count(dp.parcela) as NumeroParcelas  " +
				 "     from Tribparcelamentodebitoorigem Tribparcelamentodebitoorigem  " +
				 "     left outer join TribDebito TribDebito on TribDebito.Iddebito = Tribparcelamentodebitoorigem.Iddebitonovo " +
				 "     left outer join TribDebitoParcela dp on TribDebito.Entidade = dp.Entidade " +
				 "                                         and TribDebito.Exercicio = dp.Exercicio " +
				 "                                         and TribDebito.Tipocadastro = dp.Tipocadastro " +
				 "                                         and TribDebito.Cadastrogeral = dp.Cadastrogeral " +
				 "                                         and TribDebito.Guiarecolhimento = dp.Guiarecolhimento " +
				 "                                         and TribDebito.Subdivida = dp.Subdivida " +
				 " left outer join tribSituacaoParcela tsp on dp.Situacaodebito = tsp.SituacaoParcela " +
				 " left outer join tribTipoSituacaoParcela ttsp on tsp.Tiposituacaoparcela = ttsp.Tiposituacaoparcela " +
				 "    Where Tribparcelamentodebitoorigem.Idparcelamento = :idParcelamento  " +
				 "      and ttsp.Tipo = 'A' " +
				 "    Group by TribDebito.Entidade, " +
				 "             TribDebito.Exercicio, " +
				 "             TribDebito.TipoCadastro, " +
				 "             TribDebito.CadastroGeral, " +
				 "             TribDebito.GuiaRecolhimento, " +
				 "             TribDebito.SubDivida " +
				 "    Order by TribDebito.Entidade, " +
				 "             TribDebito.Exercicio, " +
				 "             TribDebito.TipoCadastro, " +
				 "             TribDebito.CadastroGeral, " +
				 "             TribDebito.GuiaRecolhimento, " +
				 "             TribDebito.SubDivida ";


		MapSqlParameterSource parameters = new MapSqlParameterSource();
		parameters.addValue("idParcelamento", idParcelamento);
		// Maps columns by hand. ResultSet.getInt returns 0 for SQL NULL, so a missing value
		// appears as 0.
		return namedParameterJdbcTemplate.query(sql, parameters, (rs, rowNum) -> {
			DebitoDTO debitoDTO = new DebitoDTO();
			debitoDTO.setEntidade(rs.getInt("entidade"));
			debitoDTO.setExercicio(rs.getInt("exercicio"));
			debitoDTO.setTipoCadastro(rs.getInt("tipocadastro"));
			debitoDTO.setCadastroGeral(rs.getInt("cadastrogeral"));
			debitoDTO.setGuiaRecolhimento(rs.getInt("guiarecolhimento"));
			debitoDTO.setSubDivida(rs.getInt("subdivida"));
			debitoDTO.setNumeroParcelas(rs.getInt("numeroparcelas"));
			return debitoDTO;
		});
	}

	@Override
	public List<DebitoConsultaCancelamentoPorParcelaDTO> findCancelamentosPorParcela(Debito debito,
			Long parcela) {
		var sql = FileUtils.readResourceAsString(SQL_FIND_DEBITO_CANCELAMENTO_PARCELA);
		var params = new MapSqlParameterSource();
		// These keys are capitalized, unlike the shared constants, so the cancelamento SQL must
		// use the same spelling, for example :Entidade.
		params.addValue("Entidade", debito.getEntidade());
		params.addValue("Exercicio", debito.getExercicio());
		params.addValue("TipoCadastro", debito.getTipoCadastro());
		params.addValue("CadastroGeral", debito.getCadastroGeralId());
		params.addValue("GuiaRecolhimento", debito.getGuiaRecolhimento());
		params.addValue("SubDivida", debito.getSubDivida());
		params.addValue("Parcela", parcela);
		return namedParameterJdbcTemplate.query(sql, params, new RalronexBeanPropertyRowMapper<>(
				DebitoConsultaCancelamentoPorParcelaDTO.class));
	}

	@Override
	public List<DebitoGeracaoCdaDTO> findDebitosGeracaoCDA(String filtro, Long entidade) {
		var sql = FileUtils.readResourceAsString(SQL_FIND_DEBITOS_GERACAO_CDA);
		var params = new MapSqlParameterSource();
		params.addValue(ENTIDADE, entidade);

		// filtro is inserted as SQL text, not bound as a value. Only :entidade has a bound value,
		// so the fragment can use no other named placeholder.
		String finalSql = sql.replace(FILTROS, filtro);

		return namedParameterJdbcTemplate.query(finalSql, params, new RalronexBeanPropertyRowMapper<>(
				DebitoGeracaoCdaDTO.class));
		
	}

	@Override
	public List<DebitoIdDTO> findDebitosIdRelacionadosPagamento(Long entidade, Long exercicioPagamento, Long pagamento) {
		String sql = FileUtils.readResourceAsString(SQL_FIND_DEBITOS_ID_RELACIONADO_PAGAMENTO);
		MapSqlParameterSource params = new MapSqlParameterSource();
		params.addValue(ENTIDADE, entidade);
		params.addValue("exercicioPagamento", exercicioPagamento);
		params.addValue("pagamento", pagamento);

		// Returns an empty list when no debit relates to the pagamento.
		return namedParameterJdbcTemplate.query(sql, params, new RalronexBeanPropertyRowMapper<>(DebitoIdDTO.class));
	}

	@Override
	public Long totalDebitosConstituidos(FiltroConsultaDebitoDTO filtro) {
		// Count variant of the constituted-debit template. The four %s slots receive, in order,
		// the select clause, an extra id filter, the where clause and the ordering. The filter and
		// ordering slots are left empty here.
		final String queyCount = "SELECT COUNT(*) AS TOTAL ";
		// String.format treats the whole template as a format string, so any literal % in the SQL
		// file must be written as %%.
		String query = String.format(
				FileUtils.readResourceAsString(SQL_FIND_DEBITOS_CONSTITUIDOS),
				queyCount,
				"",
				filtro.generateWhere(),
				""
		);

		// No parameter map is passed because every value is already in the text. An empty result
		// yields 0 through orElse.
		final List<Long> totais = namedParameterJdbcTemplate.query(query, (rs, rowNum) -> rs.getLong("TOTAL"));
        return totais.stream().findFirst().orElse(0L);
	}

	@Override
	public List<DebitoConstituidoItemDTO> findAllDebitosConstituidos(FiltroConsultaDebitoDTO filtro) {
		// Same template with the full select list and ordering. The id slot stays empty, so every
		// row matching the filter is returned.
		String sql = String.format(
				FileUtils.readResourceAsString(SQL_FIND_DEBITOS_CONSTITUIDOS),
				getSelectFields(),
				"",
				filtro.generateWhere(),
				getOrderByFields()
		);

		return namedParameterJdbcTemplate.query(sql, new RalronexBeanPropertyRowMapper<>(DebitoConstituidoItemDTO.class));
	}

	@Override
	public List<DebitoConstituidoItemDTO> findAllDebitoConstituidoById(FiltroConsultaDebitoDTO filtro, Long idDebito) {
		// %d renders the id as a decimal literal. For example, 42 gives "AND TD.IDDEBITO = 42 ",
		// which goes into the second slot ahead of the generated where clause.
		var filtroIdDebito = String.format("AND TD.IDDEBITO = %d ", idDebito);
		var sql = String.format(
				FileUtils.readResourceAsString(SQL_FIND_DEBITOS_CONSTITUIDOS),
				getSelectFields(),
				filtroIdDebito,
				filtro.generateWhere(),
				getOrderByFields()
		);

		return namedParameterJdbcTemplate.query(sql, new RalronexBeanPropertyRowMapper<>(DebitoConstituidoItemDTO.class));
	}

    @Override
    public List<DebitoDividaAtivaAvulsaDTO> findDebitosDividaAtivaAvulsa(FiltroConsultaDebitoDividaAtivaAvulsaDTO filtro) {
		var sql = FileUtils.readResourceAsString(SQL_FIND_DEBITOS_DA_AVULSA);
		// The filter's where fragment replaces the token, and the SQL runs with no parameter map,
		// so the fragment can hold no named placeholders.
		sql = sql.replace(FILTROS, filtro.generateWhere());
        return namedParameterJdbcTemplate.query(sql, new RalronexBeanPropertyRowMapper<>(DebitoDividaAtivaAvulsaDTO.class));
    }

	@Override
	public List<DebitoGeracaoDividaAtivaAvulsaDTO> findDebitogeracaoCDAAvulsa(DebitoDividaAtivaAvulsaDTO debito,
																			  Long entidade) {
		var sql = FileUtils.readResourceAsString(SQL_FIND_DEBITOS_GERACAO_DA_AVULSA);
		// The fragment text comes from the DTO and its values come from getParameterDebito. Any
		// :name in the fragment must be one of the keys added there, or entidade.
		sql = sql.replace(FILTROS, debito.generateParams());
		var params = getParameterDebito(debito);
		// entidade is added after the optional keys, so it is present whatever the DTO holds.
		params.addValue(ENTIDADE, entidade);
        return namedParameterJdbcTemplate.query(sql, params, new RalronexBeanPropertyRowMapper<>(DebitoGeracaoDividaAtivaAvulsaDTO.class));
	}

	@Override
	public List<ComunicadoConsultaReceitas> findIdDebitoParcelaAndValoresTributoByIdDebito(Long tipoCadastro,
			Long cadastroGeral, Long livro, Long exercicio) {
		
		var sql = FileUtils.readResourceAsString(SQL_FIND_RECEITAS_VALORES);
		var params = new MapSqlParameterSource();
		// Keys are given as literals here. tipoCadastro and exercicio have the same spelling as
		// the shared constants.
		params.addValue("tipoCadastro", tipoCadastro);
		params.addValue("cadastroGeral", cadastroGeral);
		params.addValue("livro", livro);
		params.addValue("exercicio", exercicio);
		return namedParameterJdbcTemplate.query(sql, params, 
						new RalronexBeanPropertyRowMapper<>(ComunicadoConsultaReceitas.class));
	}

	@Override
	public List<ComunicadoConsultaReceitas> findReceitasIdConsultaDebito(Long idConsultaDebito, Long tipoCadastro, Long cadastroGeral) {
		var sql = FileUtils.readResourceAsString(SQL_FIND_RECEITAS_CONSULTA_DEBITOS);
		var params = new MapSqlParameterSource();
		params.addValue("idConsultaDebito", idConsultaDebito);
		params.addValue("tipoCadastro", tipoCadastro);
		params.addValue("cadastroGeral", cadastroGeral);
		// Returns an empty list when nothing matches the consulta id and cadastro.
		return namedParameterJdbcTemplate.query(sql, params, new RalronexBeanPropertyRowMapper<>(ComunicadoConsultaReceitas.class));
	}
	
	/**
	 * Builds the bind values for findDebitogeracaoCDAAvulsa. tipoCadastro and cadastroGeral are
	 * always added, even when null. The other five values are added only when non-null, so a
	 * fragment that refers to an absent one has nothing to bind. Example: a DTO with only parcela
	 * set yields tipoCadastro, cadastroGeral and parcela. The keys guiaRecolhimento and subDivida
	 * are spelled differently from the DIVIDA and SUBDIVIDA constants.
	 */
	private MapSqlParameterSource getParameterDebito(DebitoDividaAtivaAvulsaDTO debito) {
		MapSqlParameterSource params = new MapSqlParameterSource();
		params.addValue(TIPOCADASTRO, debito.getTipoCadastro());
		params.addValue(CADASTROGERAL, debito.getCadastroGeral());

		if (Objects.nonNull(debito.getGuiaRecolhimento())) {
			params.addValue("guiaRecolhimento", debito.getGuiaRecolhimento());
		}
		if (Objects.nonNull(debito.getParcela())) {
			params.addValue(PARCELA, debito.getParcela());
		}
		if (Objects.nonNull(debito.getSubDivida())) {
			params.addValue("subDivida", debito.getSubDivida());
		}
		if (Objects.nonNull(debito.getIdDebito())) {
			params.addValue("idDebito", debito.getIdDebito());
		}
		if (Objects.nonNull(debito.getExercicio())) {
			params.addValue(EXERCICIO, debito.getExercicio());
		}
		return params;
	}
	
	/**
	 * Select list for the constituted-debit template. Aliases such as DIVIDA, TRIBUTO and
	 * NOMEPESSOA name the properties the bean mapper fills. Juros, multa and correcao are fixed at
	 * 0. PARCELADO and REPARCELADO map 'S' to 1 and anything else, NULL included, to 0. The table
	 * aliases TD, TCG, P, TDP, TDPR, RECEITA, RECEITATIPO, TSP and TTSP must be defined by the
	 * template's FROM clause.
	 */
	private String getSelectFields() {
		return "SELECT DISTINCT \n" +
				"TD.IDDEBITO, \n" +
				"TD.ENTIDADE, \n" +
				"TD.EXERCICIO, \n" +
				"TD.TIPOCADASTRO, \n" +
				"TD.CADASTROGERAL, \n" +
				"TCG.PESSOA, \n" +
				"P.NOME AS NOMEPESSOA, \n" +
				"TD.GUIARECOLHIMENTO AS DIVIDA, \n" +
				"TD.SUBDIVIDA, \n" +
				"TDP.PARCELA, \n" +
				"TDPR.IDDEBITOPARCELARECEITA AS IDDEBITOTRIBUTO, \n" +
				"TDPR.RECEITA AS TRIBUTO, \n" +
				"RECEITA.TIPORECEITA AS TIPOTRIBUTO, \n" +
				"RECEITATIPO.DESCRICAO AS TIPOTRIBUTODESCRICAO, \n" +
				"TD.DATAPRIMEIRAPARCELA, \n" +
				"TD.DATALANCAMENTO, \n" +
				"TDP.DATAVENCIMENTO, \n" +
				"TDP.SITUACAOLEGAL, \n" +
				"TDPR.VALORORIGINAL, \n" +
				"TDPR.VALOR, \n" +
				"0 AS VALORJUROS, \n" +
				"0 AS VALORMULTA, \n" +
				"0 AS VALORCORRECAO, \n" +
				"TD.FORMACORRECAO, \n" +
				"CASE WHEN TD.PARCELADO = 'S' THEN 1 ELSE 0 END AS PARCELADO, \n" +
				"CASE WHEN TD.REPARCELADO = 'S' THEN 1 ELSE 0 END AS REPARCELADO, \n" +
				"TTSP.TIPOSITUACAOPARCELA, \n" +
				"TSP.DESCRICAO AS SITUACAODEBITODESCRICAO, \n" +
				"TSP.SIGLA AS SITUACAODEBITOSIGLA ";
	}
	
	/**
	 * Sorts by the six-column debit key, then parcela, then receita. Only the two list methods use
	 * it; the count passes an empty string instead.
	 */
	private String getOrderByFields() {
		return "ORDER BY TD.ENTIDADE, \n" +
				"TD.EXERCICIO, \n" +
				"TD.TIPOCADASTRO, \n" +
				"TD.CADASTROGERAL, \n" +
				"TD.GUIARECOLHIMENTO, \n" +
				"TD.SUBDIVIDA, \n" +
				"TDP.PARCELA, \n" +
				"TDPR.RECEITA";
	}
}
