/*
 * Loads tracking rows from SQL resource files through NamedParameterJdbcTemplate, mapping each row
 * to a DTO. Lookups go either by cadastro id, where the id is formatted straight into the SQL
 * text, or by CPF/CNPJ, where the filter text names the cpfCnpjFiltro parameter and the matching
 * value is bound separately. The main and partner-cadastro queries swap the filter in for the
 * ":filtroRastreamento" text, while the joint-debtor query appends it to the end. Cadastro type
 * lists chosen by consideraAvulso are bound as list parameters, and partner-cadastro rows are
 * grouped into a Set by RastreamentoCadastroDTO.agruparPorCadastro.
 */
package br.com.ralronex.tributos.repository;

import br.com.ralronex.core.domain.support.RalronexBeanPropertyRowMapper;
import br.com.ralronex.core.utils.FileUtils;
import br.com.ralronex.tributos.domain.TipoCadastro;
import br.com.ralronex.tributos.dto.RastreamentoCadastroDTO;
import br.com.ralronex.tributos.dto.RastreamentoDebitoDTO;
import br.com.ralronex.tributos.dto.RastreamentoProprietarioDTO;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class RastreamentoRepository {

    private static final String SQL_RASTREAMENTO = "br/com/ralronex/tributos/repository/rastreamento.sql";
    /**
     * Every filter begins with " and", so this query has to end where another AND condition is
     * valid, because the filter is appended to its end rather than replacing a marker.
     */
    private static final String SQL_RASTREAMENTO_DEVEDOR_SOLIDARIO = "br/com/ralronex/tributos/repository/rastreamento-devedor-solidario.sql";
    private static final String SQL_RASTREAMENTO_DEBITOS = "br/com/ralronex/tributos/repository/rastreamento-debitos.sql";
    private static final String SQL_RASTREAMENTO_CADASTROS_SOCIOS = "br/com/ralronex/tributos/repository/rastreamento-busca-cadastros-socios.sql";
    private static final String SQL_RASTREAMENTO_BUSCA_SOCIOS = "br/com/ralronex/tributos/repository/rastreamento-busca-socios.sql";
    /**
     * The same name appears in the filter text from mountFiltroPorCpfCnpj and in the source from
     * parametrosFiltroPorCpfCnpj, so both sides stay bound to one value.
     */
    private static final String PARAM_CPF_CNPJ = "cpfCnpjFiltro";

    private final NamedParameterJdbcTemplate jdbcTemplate;

    public RastreamentoRepository(NamedParameterJdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    public List<RastreamentoProprietarioDTO> loadRastreamentoPorCadastro(Long id, Boolean consideraAvulso) {

        // The id is written into the SQL text, so an empty parameter source is used and only the
        // type lists get bound.
        return loadRastreamento(mountFiltroPorCadastro(id), consideraAvulso);
    }

    public List<RastreamentoProprietarioDTO> loadRastreamentoPorCpfCnpj(String cpfCnpj, Boolean consideraAvulso, Boolean consideraCnpjRaiz) {

        // The filter and its value are built from the same two inputs, so the bound value always
        // matches the predicate it fills.
        return loadRastreamento(mountFiltroPorCpfCnpj(cpfCnpj, consideraCnpjRaiz), consideraAvulso,
                parametrosFiltroPorCpfCnpj(cpfCnpj, consideraCnpjRaiz));
    }

    private List<RastreamentoProprietarioDTO> loadRastreamento(String filtro, Boolean consideraAvulso) {
        return loadRastreamento(filtro, consideraAvulso, new MapSqlParameterSource());
    }

    private List<RastreamentoProprietarioDTO> loadRastreamento(String filtro, Boolean consideraAvulso,
                                                               MapSqlParameterSource parameters) {
        // The marker is replaced as plain text before the query runs, so the template never sees
        // it as a named parameter.
        String sql = FileUtils.readResourceAsString(SQL_RASTREAMENTO)
                .replace(":filtroRastreamento", filtro);

        List<Long> tiposCadastros = tipoCadastrosConsiderados(consideraAvulso);

        // A second list without IMOBILIARIO is bound next to the full one; with consideraAvulso
        // false the full list has 4 types and this one has 3 (MOBILIARIO, RURAL, CEMITERIO). Both
        // values are added to the caller's source, so that object is changed.
        parameters.addValue("tiposCadastroExcetoImobiliario",
                tiposCadastros.stream()
                        .filter(t -> !TipoCadastro.IMOBILIARIO.getValue().equals(t))
                        .collect(Collectors.toList()));
        parameters.addValue("tiposCadastro", tiposCadastros);

        return jdbcTemplate.query(
                sql,
                parameters,
                new  RalronexBeanPropertyRowMapper<>(RastreamentoProprietarioDTO.class));
    }

    private String mountFiltroPorCadastro(Long id) {
        // %d takes the Long directly; a null id is written as the word null inside the condition.
        return String.format(" and (a.idKey = %d) ", id);
    }

    /**
     * Three cases: a value of 11 characters or fewer matches the whole column for tipopessoa 'F';
     * a longer one with consideraCnpjRaiz true compares the first 8 characters for 'J'; otherwise
     * the whole column for 'J'. A null consideraCnpjRaiz with a long value throws on unboxing.
     */
    private String mountFiltroPorCpfCnpj(String cpfCnpj, Boolean consideraCnpjRaiz) {
        if (this.isCpf(cpfCnpj)) {
            return "  and (b.cnpj_cpf = :" + PARAM_CPF_CNPJ + " and b.tipopessoa = 'F')";
        } else if (consideraCnpjRaiz) {
            return "  and (substr(b.cnpj_cpf, 1, 8) = :" + PARAM_CPF_CNPJ + " and b.tipopessoa = 'J')";
        } else {
            return "  and (b.cnpj_cpf = :" + PARAM_CPF_CNPJ + " and b.tipopessoa = 'J')";
        }
    }

    private MapSqlParameterSource parametrosFiltroPorCpfCnpj(String cpfCnpj, Boolean consideraCnpjRaiz) {
        // Checks the same condition as mountFiltroPorCpfCnpj, so the root filter gets only the
        // first 8 characters, e.g. a 14-character value becomes its first 8, while CPFs and full
        // CNPJs are bound unchanged.
        String valor = !this.isCpf(cpfCnpj) && consideraCnpjRaiz ? this.truncCnpj(cpfCnpj) : cpfCnpj;
        return new MapSqlParameterSource(PARAM_CPF_CNPJ, valor);
    }

    private List<Long> tipoCadastrosConsiderados(Boolean consideraAvulso) {
        // A null flag throws NullPointerException on unboxing; the lists differ only by AVULSO
        // being appended.
        if (consideraAvulso) {
            return Arrays.asList(
                    TipoCadastro.IMOBILIARIO.getValue(),
                    TipoCadastro.MOBILIARIO.getValue(),
                    TipoCadastro.RURAL.getValue(),
                    TipoCadastro.CEMITERIO.getValue(),
                    TipoCadastro.AVULSO.getValue());
        } else {
            return Arrays.asList(
                    TipoCadastro.IMOBILIARIO.getValue(),
                    TipoCadastro.MOBILIARIO.getValue(),
                    TipoCadastro.RURAL.getValue(),
                    TipoCadastro.CEMITERIO.getValue());
        }
    }

    public List<RastreamentoDebitoDTO> loadDebitosRastreamento(Long id) {
        String sql = FileUtils.readResourceAsString(SQL_RASTREAMENTO_DEBITOS);

        MapSqlParameterSource parameters = new MapSqlParameterSource();
        // The debts query takes only the cadastro id as its named parameter.
        parameters.addValue("id", id);

        return jdbcTemplate.query(
                sql,
                parameters,
                new  RalronexBeanPropertyRowMapper<>(RastreamentoDebitoDTO.class));
    }

    public List<RastreamentoProprietarioDTO> loadRastreamentoDevedorSolidarioPorCadastro(Long id) {

        return loadRastreamentoDevedorSolidario(mountFiltroPorCadastro(id));
    }

    public List<RastreamentoProprietarioDTO> loadRastreamentoDevedorSolidarioPorCpfCnpj(String cnpjCpf, Boolean consideraCnpjRaiz) {

        // Unlike the main lookup, no cadastro type lists are bound here, only the CPF/CNPJ value.
        return loadRastreamentoDevedorSolidario(mountFiltroPorCpfCnpj(cnpjCpf, consideraCnpjRaiz),
                parametrosFiltroPorCpfCnpj(cnpjCpf, consideraCnpjRaiz));
    }

    private List<RastreamentoProprietarioDTO> loadRastreamentoDevedorSolidario(String filtro) {
        return loadRastreamentoDevedorSolidario(filtro, new MapSqlParameterSource());
    }

    private List<RastreamentoProprietarioDTO> loadRastreamentoDevedorSolidario(String filtro,
                                                                               MapSqlParameterSource parameters) {
        // The filter goes after the loaded text, not into a marker, which is why that SQL has to
        // end in a WHERE context.
        String sql = new StringBuilder(FileUtils.readResourceAsString(SQL_RASTREAMENTO_DEVEDOR_SOLIDARIO))
                .append(filtro)
                .toString();

        return jdbcTemplate.query(sql, parameters, new  RalronexBeanPropertyRowMapper<>(RastreamentoProprietarioDTO.class));
    }

    private Boolean isCpf(String cpfCnpj) {
        // Decided by length alone, so 11 characters means CPF and 14 means CNPJ; a null value
        // throws.
        return cpfCnpj.length() <= 11;
    }

    private String truncCnpj(String cnpj) {
        // Math.min keeps values shorter than 8 characters whole instead of throwing.
        return cnpj.substring(0, Math.min(8, cnpj.length()));
    }

    public Set<RastreamentoCadastroDTO> loadRastreamentoCadastrosSocios(String cnpjCpf, Boolean consideraCnpjRaiz, Boolean consideraAvulso) {

        // Uses the same marker replacement as the main query but binds only the full tiposCadastro
        // list, not the one without IMOBILIARIO.
        String sql = FileUtils.readResourceAsString(SQL_RASTREAMENTO_CADASTROS_SOCIOS)
                .replace(":filtroRastreamento", mountFiltroPorCpfCnpj(cnpjCpf, consideraCnpjRaiz));

        MapSqlParameterSource parameters = parametrosFiltroPorCpfCnpj(cnpjCpf, consideraCnpjRaiz);
        parameters.addValue("tiposCadastro", tipoCadastrosConsiderados(consideraAvulso));

        final List<RastreamentoProprietarioDTO> rastreamentos =
                jdbcTemplate.query(
                        sql,
                        parameters,
                        new  RalronexBeanPropertyRowMapper<>(RastreamentoProprietarioDTO.class));

        // Rows for the same cadastro are merged by agruparPorCadastro, so the result holds groups
        // rather than one entry per row.
        return RastreamentoCadastroDTO.agruparPorCadastro(rastreamentos);
    }

    public List<RastreamentoProprietarioDTO> buscaSocios(Long idCadastro) {
        String sql = FileUtils.readResourceAsString(SQL_RASTREAMENTO_BUSCA_SOCIOS);

        MapSqlParameterSource parameters = new MapSqlParameterSource();
        // Looks up partners of one cadastro by idCadastro, bound as the only parameter.
        parameters.addValue("idCadastro", idCadastro);

        return jdbcTemplate.query(
                sql,
                parameters,
                new RalronexBeanPropertyRowMapper<>(RastreamentoProprietarioDTO.class));

    }
}
