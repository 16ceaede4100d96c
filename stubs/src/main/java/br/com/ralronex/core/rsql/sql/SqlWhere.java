// Stands in for the maker's framework (br.com.ralronex.core): an SQL condition with its named parameters.
package br.com.ralronex.core.rsql.sql;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A condition text such as "tipoCadastro = :rsql0 and cadastroGeral in (:rsql1)" and the values
 * of its parameters, for a NamedParameterJdbcTemplate.
 */
public class SqlWhere {

    private final String where;
    private final Map<String, Object> params;

    private SqlWhere(String where, Map<String, Object> params) {
        this.where = where;
        this.params = Collections.unmodifiableMap(new LinkedHashMap<>(params));
    }

    public String getWhere() {
        return where;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public static SqlWhere of(String where) {
        return new SqlWhere(where, Map.of());
    }

    public static SqlWhere of(String where, Map<String, Object> params) {
        return new SqlWhere(where, params);
    }
}
