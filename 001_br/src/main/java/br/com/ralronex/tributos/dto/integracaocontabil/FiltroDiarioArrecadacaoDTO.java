/*
 * Turns the journal filter into SQL for a named-parameter query. buildWhereClause appends one
 * condition per filled field, and buildMapSqlParameter binds values under the same parameter
 * names, so renaming a parameter in one method needs the same change in the other. Most values are
 * bound even when their condition is absent; a named-parameter template only reads the names the
 * SQL uses. The movement list is the exception and is bound only under the same test the where
 * clause uses.
 */
package br.com.ralronex.tributos.dto.integracaocontabil;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

/**
 * Filter of the collection journal. buildWhereClause gives the where clause of the journal query
 * (aliases lotecontabil, itemcontabil, pessoa, debito, receita) with named parameters that
 * buildMapSqlParameter fills; the entity is always bound as :entidade by the repository.
 */
@Data
public class FiltroDiarioArrecadacaoDTO {

    private LocalDate dataArrecadacaoInicial;
    private LocalDate dataArrecadacaoFinal;
    private SituacaoIntegracaoContabil situacaoIntegracaoContabil;
    /**
     * Starts empty, which adds no movement condition; a null list is treated the same way.
     */
    private List<TipoMovimento> tiposMovimento = new ArrayList<>();
    private Long idLote;
    private String cpfCnpj;
    private String nome;
    private Long tipoCadastro;
    private Long cadastroGeral;
    private String codigoTributo;

    public String buildWhereClause() {
        // The entity condition always comes first, so each later condition can start with " and ".
        final StringBuilder where = new StringBuilder(" where lotecontabil.entidade = :entidade ");
        if (Objects.nonNull(dataArrecadacaoInicial)) {
            where.append(" and lotecontabil.datalote >= :dataArrecadacaoInicial ");
        }
        if (Objects.nonNull(dataArrecadacaoFinal)) {
            where.append(" and lotecontabil.datalote <= :dataArrecadacaoFinal ");
        }
        if (Objects.nonNull(situacaoIntegracaoContabil)) {
            where.append(" and lotecontabil.situacaointegracaocontabil = :situacaoIntegracaoContabil ");
        }
        // An empty list is skipped because "in ()" is not valid SQL.
        if (Objects.nonNull(tiposMovimento) && !tiposMovimento.isEmpty()) {
            where.append(" and lotecontabil.tipolote in (:tiposMovimento) ");
        }
        if (Objects.nonNull(idLote)) {
            where.append(" and lotecontabil.id = :idLote ");
        }
        if (StringUtils.isNotBlank(cpfCnpj)) {
            where.append(" and pessoa.cnpj_cpf = :cpfCnpj ");
        }
        // Compared against the upper-cased column, using the pattern that buildMapSqlParameter
        // builds.
        if (StringUtils.isNotBlank(nome)) {
            where.append(" and upper(pessoa.nome) like :nome ");
        }
        if (Objects.nonNull(tipoCadastro)) {
            where.append(" and debito.tipocadastro = :tipoCadastro ");
        }
        if (Objects.nonNull(cadastroGeral)) {
            where.append(" and debito.cadastrogeral = :cadastroGeral ");
        }
        if (StringUtils.isNotBlank(codigoTributo)) {
            where.append(" and receita.receita = :codigoTributo ");
        }
        return where.toString();
    }

    public MapSqlParameterSource buildMapSqlParameter() {
        final MapSqlParameterSource parametros = new MapSqlParameterSource();
        parametros.addValue("dataArrecadacaoInicial", dataArrecadacaoInicial);
        parametros.addValue("dataArrecadacaoFinal", dataArrecadacaoFinal);
        // Bound by enum name, the same form the where clause compares the column to.
        parametros.addValue("situacaoIntegracaoContabil",
                Objects.isNull(situacaoIntegracaoContabil) ? null : situacaoIntegracaoContabil.name());
        if (Objects.nonNull(tiposMovimento) && !tiposMovimento.isEmpty()) {
            // A list of enum names, which the template expands into one placeholder per element
            // inside "in (...)".
            parametros.addValue("tiposMovimento", tiposMovimento.stream().map(Enum::name).collect(Collectors.toList()));
        }
        parametros.addValue("idLote", idLote);
        parametros.addValue("cpfCnpj", cpfCnpj);
        // Trimmed, upper-cased and wrapped in wildcards, so " silva " becomes "%SILVA%" and
        // matches any name containing it regardless of case.
        parametros.addValue("nome", StringUtils.isBlank(nome) ? null : "%" + nome.trim().toUpperCase() + "%");
        parametros.addValue("tipoCadastro", tipoCadastro);
        parametros.addValue("cadastroGeral", cadastroGeral);
        parametros.addValue("codigoTributo", codigoTributo);
        return parametros;
    }
}
