package br.com.ralronex.tributos.repository;

import java.util.regex.Pattern;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Reads and maintains database sequences by name (PostgreSQL). Values go as parameters; the DDL
 * statements take the name as an identifier, so only letters, digits and underscores are
 * accepted there.
 */
@Repository
public class SequenceGeneratorRepository {

    private static final Pattern NOME_SEQUENCE = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

    private final NamedParameterJdbcTemplate jdbcTemplate;

    public SequenceGeneratorRepository(NamedParameterJdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * Advances the sequence and returns its new value. Fails when the sequence does not exist.
     */
    public Long getNextVal(String sequenceName) {
        return jdbcTemplate.queryForObject("select nextval(cast(:sequenceName as regclass))",
                new MapSqlParameterSource("sequenceName", sequenceName.toLowerCase()), Long.class);
    }

    /**
     * Unquoted names are stored in lower case, so the lookup ignores case.
     */
    public Boolean sequenceExistsBySequenceName(String sequenceName) {
        return jdbcTemplate.queryForObject(
                "select exists (select 1 from pg_class c "
                        + "join pg_namespace n on n.oid = c.relnamespace "
                        + "where c.relkind = 'S' "
                        + "and c.relname = :sequenceName "
                        + "and n.nspname = any (current_schemas(false)))",
                new MapSqlParameterSource("sequenceName", sequenceName.toLowerCase()), Boolean.class);
    }

    public void dropSequence(String sequenceName) {
        jdbcTemplate.getJdbcTemplate().execute("drop sequence if exists " + nomeValido(sequenceName));
    }

    /**
     * Creates the sequence running from inicio to fim that starts over at inicio after fim.
     */
    public void createSequenceWithCycle(String sequenceName, Integer inicio, Integer fim) {
        jdbcTemplate.getJdbcTemplate().execute(String.format(
                "create sequence %s increment by 1 minvalue %d maxvalue %d start with %d cycle",
                nomeValido(sequenceName), inicio, fim, inicio));
    }

    private static String nomeValido(String sequenceName) {
        if (sequenceName == null || !NOME_SEQUENCE.matcher(sequenceName).matches()) {
            throw new IllegalArgumentException(String.format("Nome de sequence inválido: %s", sequenceName));
        }
        return sequenceName;
    }
}
