/*
 * Loads mobile-module property and registration data for a taxpayer CPF/CNPJ. Each query reads its
 * SQL from a classpath file, optionally appends or substitutes conditions, binds positional or
 * named parameters, and maps rows through `toPropriedadeMobileDTO` or
 * `toPropriedadeDebitoMobileDTO`. For MOBILIARIO rows the general mapper also calls
 * `RegimeFiscalPeriodoService` once per row. The paged search turns an RSQL string into a WHERE
 * fragment and its named parameters. Positional parameter arrays must follow the order of the `?`
 * markers in the file text, followed by any appended markers.
 */
package br.com.ralronex.tributos.repository.mobile;

import br.com.ralronex.core.rsql.RsqlUtils;
import br.com.ralronex.core.rsql.sql.SqlWhere;
import br.com.ralronex.core.utils.FileUtils;
import br.com.ralronex.tributos.domain.TipoCadastro;
import br.com.ralronex.tributos.domain.mobiliario.RegimeFiscal;
import br.com.ralronex.tributos.dto.mobile.DebitoMobileDTO;
import br.com.ralronex.tributos.dto.mobile.DebitoParcelaMobileDTO;
import br.com.ralronex.tributos.dto.mobile.EnderecoMobileDTO;
import br.com.ralronex.tributos.dto.mobile.PropriedadeMobileDTO;
import br.com.ralronex.tributos.dto.mobile.TipoCadastroMobileDTO;
import br.com.ralronex.tributos.service.RegimeFiscalPeriodoService;
import br.com.ralronex.tributos.util.SqlUtils;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class PropriedadeMobileRepository {

    /**
     * Result-set aliases read by the two mappers; they must match the column aliases the SQL files
     * select.
     */
    private static final String COLUMN_DATAVENCIMENTO = "datavencimento";
    private static final String COLUMN_DESCRICAO = "descricao";
    private static final String COLUMN_VALOR = "valor";
    private static final String COLUMN_PARCELA = "parcela";
    private static final String COLUMN_ID_DEBITO = "idDebito";
    private static final String COLUMN_ESTADO = "estado";
    private static final String COLUMN_CEP = "cep";
    private static final String COLUMN_COMPLEMENTO = "complemento";
    private static final String COLUMN_NUMERO = "numero";
    private static final String COLUMN_RUA = "rua";
    private static final String COLUMN_CIDADE = "cidade";
    private static final String COLUMN_NOME = "nome";
    private static final String COLUMN_CPF_CNPJ = "cpfCnpj";
    private static final String COLUMN_CADASTROGERAL = "cadastrogeral";
    private static final String COLUMN_TIPOCADASTRO = "tipocadastro";
    private static final String COLUMN_POSSUI_COTA_UNICA = "possuiCotaUnica";
    private static final String COLUMN_CADASTROGERALISS = "idCadastroGeralIss";
    private static final String COLUMN_SITUACAO = "situacao";
    private static final String COLUMN_DESCSITUACAO = "descSituacao";
    private static final String COLUMN_NUMEROALVARA = "numeroAlvara";
    private static final String COLUMN_EXERCICIOLVARA = "exercicioAlvara";
    private static final String COLUMN_ATIVIDADEPRINCIPAL = "atividadePrincipal";
    private static final String COLUMN_OBSERVACAOALVARA = "observacaoAlvara";
    private static final String COLUMN_DATAABERTURA = "dataAbertura";
    private static final String COLUMN_DATAVALIDADEALVARA = "dataValidadeAlvara";
    private static final String COLUMN_DATAENCERRAMENTO = "dataEncerramento";
    private static final String COLUMN_DATAULTIMAFISCALIZACAO = "dataUltimaFiscalizacao";
    private static final String COLUMN_REPRESENTANTELEGAL = "representanteLegal";

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Autowired
    private NamedParameterJdbcTemplate namedJdbcTemplate;

    @Autowired
    private RegimeFiscalPeriodoService regimeFiscalPeriodoService;

    private static final String SQL_DEBITO_ABERTO = "br/com/ralronex/tributos/repository/mobile/findPropriedadesComDebitoEmAberto.sql";
    private static final String SQL_PROPRIEDADE_BY_TIPO_AND_CODIGO = "br/com/ralronex/tributos/repository/mobile/findPropriedadeByTipoAndCodigo.sql";
    private static final String SQL_TIPOCADASTRO_CPFCNPJ = "br/com/ralronex/tributos/repository/mobile/findTipoCadastroByCpfCnpj.sql";
    private static final String SQL_PROPRIEDADES_CPFCNPJ = "br/com/ralronex/tributos/repository/mobile/findPropriedadesByCpfCnpj.sql";
    private static final String SQL_DEBITO_ABERTO_PERIODO = "br/com/ralronex/tributos/repository/mobile/findPropriedadeComDebitoEmAbertoPorPeriodo.sql";
    private static final String SQL_PROPRIEDADES_CPFCNPJ_AND_FILTRES = "br/com/ralronex/tributos/repository/mobile/findPropriedadesByCpfCnpjAndFilters.sql";

    /**
     * `dataVencimento` must be non-null, because `Date.valueOf` throws on null. All values are
     * bound by name, so their order does not matter.
     */
    public List<PropriedadeMobileDTO> findPropriedadesDebitoEmAberto(String cpfCnpj, Long entidade, Long exercicio, LocalDate dataVencimento) {
        String sql = FileUtils.readResourceAsString(SQL_DEBITO_ABERTO);
        MapSqlParameterSource parameter = new MapSqlParameterSource();
        parameter.addValue("entidade", entidade);
        parameter.addValue("exercicio", exercicio);
        parameter.addValue("dataVencimento", Date.valueOf(dataVencimento));
        parameter.addValue("cnpjcpf", cpfCnpj);
        return namedJdbcTemplate.query(sql, parameter, (rs, i) -> {
            PropriedadeMobileDTO propriedadeMobileDTO = toPropriedadeMobileDTO(rs);
            // The shared mapper always sets `possuiCotaUnica` to false, so this query's own column
            // overwrites it afterwards.
            propriedadeMobileDTO.setPossuiCotaUnica(rs.getBoolean(COLUMN_POSSUI_COTA_UNICA));
            return propriedadeMobileDTO;
        });
    }

    /**
     * `queryForObject` expects exactly one row: Spring throws
     * `IncorrectResultSizeDataAccessException` on zero or several. The two values bind to the
     * file's `?` markers in this order: type, then code.
     */
    public PropriedadeMobileDTO findPropriedadeByTipoAndCodigo(final Integer tipoCadastro, final Long cadastroGeral) {
        String sql = FileUtils.readResourceAsString(SQL_PROPRIEDADE_BY_TIPO_AND_CODIGO);
        return jdbcTemplate.queryForObject(sql, new Object[]{tipoCadastro, cadastroGeral}, (rs, i) -> toPropriedadeMobileDTO(rs));
    }

    public List<TipoCadastroMobileDTO> findTipoCadastroByCpfCnpj(final String cpfCnpj) {
        String sql = FileUtils.readResourceAsString(SQL_TIPOCADASTRO_CPFCNPJ);
        // Each row's numeric type code is turned into the `TipoCadastro` constant, and the DTO
        // carries that constant's value and description.
        return jdbcTemplate.query(sql, new Object[]{cpfCnpj}, (rs, i) -> {
            TipoCadastro tipoCadastro = TipoCadastro.fromValue(rs.getLong(COLUMN_TIPOCADASTRO));
            return new TipoCadastroMobileDTO(tipoCadastro.getValue(), tipoCadastro.getDescricao());
        });
    }

    public List<PropriedadeMobileDTO> findPropriedadesByCpfCnpjAndTipoCadastro(String cpfCnpj, Long tipoCadastro) {
        StringBuilder sql = new StringBuilder(FileUtils.readResourceAsString(SQL_PROPRIEDADES_CPFCNPJ));
        // The condition is appended to the end of the file's SQL, so that text must end inside a
        // WHERE clause that can take another AND. Parameters bind as CPF/CNPJ first, then type,
        // matching the order of the markers.
        sql.append(" AND ger.tipocadastro = ? ");
        return jdbcTemplate.query(sql.toString(), new Object[]{cpfCnpj, tipoCadastro}, (rs, i) -> toPropriedadeMobileDTO(rs));
    }

    public List<PropriedadeMobileDTO> findPropriedadesByCpfCnpj(final String cpfCnpj) {
        String sql = FileUtils.readResourceAsString(SQL_PROPRIEDADES_CPFCNPJ);
        return jdbcTemplate.query(sql, new Object[]{cpfCnpj}, (rs, i) -> toPropriedadeMobileDTO(rs));
    }

    /**
     * Absent or blank `search` leaves only the CPF/CNPJ condition. `createNewConditions` runs on
     * the same string twice: inside `addFilterCadastros` for the clause text, and here for the
     * parameter map that binds the named parameters in that text.
     */
    public Page<PropriedadeMobileDTO> findPropriedadesByCpfCnpjAndTipoAndCodigo(final String cpfCnpj, Optional<String> search, Pageable pageable) {

        final String sql = FileUtils.readResourceAsString(SQL_PROPRIEDADES_CPFCNPJ_AND_FILTRES);

        // the query file holds a $[FILTROS] placeholder for the dynamic conditions
        final String finalSql = sql
                .replace("$[FILTROS]", addFilterCadastros(cpfCnpj, search));

        MapSqlParameterSource parameters = new MapSqlParameterSource();

        Optional<SqlWhere> sqlWhere = createNewConditions(search.orElse(null));
        if (sqlWhere.isPresent()) {
            // The parameter source is rebuilt from the RSQL parameters. `cpfCnpj` is added
            // afterwards, so it is present whether or not a search was given.
            parameters = new MapSqlParameterSource(sqlWhere.get().getParams());
        }

        parameters.addValue("cpfCnpj", cpfCnpj);

        final String sqlComPaginacao =
                SqlUtils.withPagination(finalSql, pageable, namedJdbcTemplate.getJdbcTemplate().getDataSource());

        List<PropriedadeMobileDTO> lista =
                namedJdbcTemplate.query(sqlComPaginacao, parameters, (rs, i) -> toPropriedadeMobileDTO(rs));

        // The count reruns the unpaged, filtered SQL with the same parameters, so `total` spans
        // all pages.
        final Long total = namedJdbcTemplate.queryForObject("select count(*) from (" + finalSql + ") propriedades", parameters, Long.class);

        return new PageImpl<>(lista, pageable, total);

    }

    /**
     * Builds the text that replaces `$[FILTROS]`. An optional RSQL clause is prefixed with ` and
     * `, and the bare property names `tipoCadastro ` and `cadastroGeral ` are rewritten to the
     * `ger.` columns; only names followed by a space are matched. The `pes.cnpj_cpf` condition is
     * then always appended. For example, a clause starting `tipoCadastro = ` becomes ` and
     * ger.tipocadastro = `.
     */
    private StringBuilder addFilterCadastros(final String cpfCnpj, final Optional<String> search) {
        StringBuilder stringBuilder = new StringBuilder();

        if (search.isPresent()) {
            String filtro = search.get();
            Optional<SqlWhere> filtros = createNewConditions(filtro);

            filtros.ifPresent(sqlWhere ->
                    stringBuilder.append(
                            String.format(" and %s ", sqlWhere.getWhere())
                                    .replace("tipoCadastro ", "ger.tipocadastro ")
                                    .replace("cadastroGeral ", "ger.cadastrogeral ")
                    )
            );
        }

        stringBuilder
                .append(" and pes.cnpj_cpf = :cpfCnpj ");

        return stringBuilder;
    }

    /**
     * Null or blank input gives empty. Any other input is converted against
     * `PropriedadeMobileDTO`'s properties.
     */
    private static Optional<SqlWhere> createNewConditions(String filtro) {
        return StringUtils.isNotBlank(filtro)
                ? Optional.of(RsqlUtils.transformToSql(filtro, PropriedadeMobileDTO.class))
                : Optional.empty();
    }

    /**
     * Maps one row into a property DTO, filling the fields common to every registration type and
     * the MOBILIARIO-only block below.
     */
    private PropriedadeMobileDTO toPropriedadeMobileDTO(ResultSet rs) throws SQLException {
        Integer tipoCadastro = rs.getInt(COLUMN_TIPOCADASTRO);
        PropriedadeMobileDTO prop = new PropriedadeMobileDTO();
        prop.setTipoCadastro(tipoCadastro);
        prop.setCadastroGeral(rs.getLong(COLUMN_CADASTROGERAL));
        prop.setCpfCnpj(rs.getString(COLUMN_CPF_CNPJ));
        prop.setNome(rs.getString(COLUMN_NOME));
        prop.setPossuiCotaUnica(false);

        // The same address columns fill two separate DTOs, so the main and correspondence
        // addresses hold equal values but are distinct objects.
        EnderecoMobileDTO endereco = new EnderecoMobileDTO();
        endereco.setCidade(rs.getString(COLUMN_CIDADE));
        endereco.setRua(rs.getString(COLUMN_RUA));
        endereco.setNumero(rs.getString(COLUMN_NUMERO));
        endereco.setComplemento(rs.getString(COLUMN_COMPLEMENTO));
        endereco.setCep(rs.getString(COLUMN_CEP));
        endereco.setEstado(rs.getString(COLUMN_ESTADO));

        EnderecoMobileDTO enderecoEntrega = new EnderecoMobileDTO();
        enderecoEntrega.setCidade(rs.getString(COLUMN_CIDADE));
        enderecoEntrega.setRua(rs.getString(COLUMN_RUA));
        enderecoEntrega.setNumero(rs.getString(COLUMN_NUMERO));
        enderecoEntrega.setComplemento(rs.getString(COLUMN_COMPLEMENTO));
        enderecoEntrega.setCep(rs.getString(COLUMN_CEP));
        enderecoEntrega.setEstado(rs.getString(COLUMN_ESTADO));

        prop.setEndereco(endereco);
        prop.setEnderecoCorrespondencia(enderecoEntrega);

        prop.setSituacao(rs.getLong(COLUMN_SITUACAO));
        prop.setDescSituacao(rs.getString(COLUMN_DESCSITUACAO));
        // True only when the column is exactly `S`; null or any other value gives false.
        prop.setRepresentanteLegal(Objects.equals("S", rs.getString(COLUMN_REPRESENTANTELEGAL)));

        // `getLong` returns 0 for SQL NULL, so the `> 0` test skips the service lookup when no ISS
        // registration id exists. The regime description is set only when the service returns a
        // regime. Each date is converted to `LocalDate` only when non-null, so missing dates stay
        // unset.
        if (Objects.equals(TipoCadastro.MOBILIARIO.getValue().intValue(), tipoCadastro)) {
            RegimeFiscal regimeFiscal = null;
            Long idCadastroGeralISS = rs.getLong(COLUMN_CADASTROGERALISS);
            if (Objects.nonNull(idCadastroGeralISS) && idCadastroGeralISS > 0) {
                regimeFiscal = this.regimeFiscalPeriodoService.findRegimeFiscal(idCadastroGeralISS);
            }

            if (Objects.nonNull(regimeFiscal)) {
                prop.setRegimeFiscal(regimeFiscal.getDescricao());
            }

            prop.setNumeroAlvara(rs.getLong(COLUMN_NUMEROALVARA));
            prop.setExercicioAlvara(rs.getLong(COLUMN_EXERCICIOLVARA));
            prop.setAtividadePrincipal(rs.getString(COLUMN_ATIVIDADEPRINCIPAL));
            prop.setObservacaoAlvara(rs.getString(COLUMN_OBSERVACAOALVARA));
            Optional.ofNullable(rs.getDate(COLUMN_DATAABERTURA)).ifPresent(data -> prop.setDataAbertura(data.toLocalDate()));
            Optional.ofNullable(rs.getDate(COLUMN_DATAENCERRAMENTO)).ifPresent(data -> prop.setDataEncerramento(data.toLocalDate()));
            Optional.ofNullable(rs.getDate(COLUMN_DATAVALIDADEALVARA)).ifPresent(data -> prop.setDataValidadeAlvara(data.toLocalDate()));
            Optional.ofNullable(rs.getDate(COLUMN_DATAULTIMAFISCALIZACAO)).ifPresent(data -> prop.setDataUltimaFiscalizacao(data.toLocalDate()));
        }

        return prop;
    }

    /**
     * Each due date adds one `par.datavencimento = ?` term joined by `or`, wrapped in ` and ( ...
     * ) `. For example, two dates give ` and (  par.datavencimento = ?  or par.datavencimento = ?
     * ) ` with parameters `[cpfCnpj, d1, d2]`.
     */
    public List<PropriedadeMobileDTO> findPropriedadesDebitoEmAbertoByCpfCnpjAndDataVencimento(final String cpfCnpj, final Date... vencimentos) {
        StringBuilder sql = new StringBuilder(FileUtils.readResourceAsString(SQL_DEBITO_ABERTO_PERIODO));
        sql.append(" and ( ").append(getFiltroVencimento(vencimentos)).append(" ) ");
        Object[] parameters = getParametersFindByCpfCnpjAndDataVencimento(cpfCnpj, vencimentos);
        return jdbcTemplate.query(sql.toString(), parameters, (rs, rowNum) -> toPropriedadeDebitoMobileDTO(rs));
    }

    private Object[] getParametersFindByCpfCnpjAndDataVencimento(final String cpfCnpj, final Date... vencimentos) {
        // Builds an array one longer than the dates. Slot 0 holds the CPF/CNPJ and the dates are
        // copied into slots 1..n in the same order as the generated markers.
        Integer quantidadeParametros = vencimentos.length + 1;
        Object[] parameters = new Object[quantidadeParametros];
        parameters[0] = cpfCnpj;
        System.arraycopy(vencimentos, 0, parameters, 1, vencimentos.length);
        return parameters;
    }

    private String getFiltroVencimento(final Date... vencimentos) {
        StringBuilder filtro = new StringBuilder();
        // The loop index only counts markers. The first term is added without `or`, and every
        // later one starts with `or`.
        for (int i = 0; i < vencimentos.length; i++) {
            if (filtro.length() == 0) {
                filtro.append(" par.datavencimento = ? ");
            } else {
                filtro.append(" or par.datavencimento = ? ");
            }
        }
        return filtro.toString();
    }

    /**
     * Each row becomes its own property holding exactly one debit with exactly one installment.
     * Rows are not merged, so a property with several due installments appears once per row.
     * `Arrays.asList` is fixed-size, so wrapping it in `ArrayList` lets later code add to these
     * lists.
     */
    private PropriedadeMobileDTO toPropriedadeDebitoMobileDTO(ResultSet rs) throws SQLException {
        PropriedadeMobileDTO prop = new PropriedadeMobileDTO();
        prop.setTipoCadastro(rs.getInt(COLUMN_TIPOCADASTRO));
        prop.setCadastroGeral(rs.getLong(COLUMN_CADASTROGERAL));
        prop.setCpfCnpj(rs.getString(COLUMN_CPF_CNPJ));
        prop.setNome(rs.getString(COLUMN_NOME));

        DebitoMobileDTO debito = new DebitoMobileDTO();
        debito.setIdDebito(rs.getLong(COLUMN_ID_DEBITO));
        debito.setDescricaoVisualizacao(rs.getString(COLUMN_DESCRICAO));

        DebitoParcelaMobileDTO parcela = new DebitoParcelaMobileDTO();
        parcela.setIdDebito(rs.getLong(COLUMN_ID_DEBITO));
        parcela.setParcela(rs.getInt(COLUMN_PARCELA));
        parcela.setValor(rs.getBigDecimal(COLUMN_VALOR));
        parcela.setVencimento(rs.getDate(COLUMN_DATAVENCIMENTO));

        debito.setParcelas(new ArrayList<>(Arrays.asList(parcela)));
        prop.setDebitos(new ArrayList<>(Arrays.asList(debito)));

        return prop;
    }
}
