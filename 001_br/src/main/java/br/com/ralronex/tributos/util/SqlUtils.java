/*
 * Builds SQL text for paging and ordering. Paging appends LIMIT/OFFSET or an Oracle ROWNUM
 * wrapper, chosen by the database type read from DataSource metadata. Ordering renders Spring Sort
 * orders as text after each property name is checked against a pattern, since those names are
 * concatenated straight into the query.
 */
package br.com.ralronex.tributos.util;

import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.tributos.exception.PaginationException;

import java.util.Arrays;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.springframework.batch.support.DatabaseType;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.jdbc.support.MetaDataAccessException;

public final class SqlUtils {

  /**
   * Whole-string match of letters, digits, underscores and dots: "pessoa.nome" passes, while "nome
   * desc" and "nome;" fail.
   */
  private static final Pattern PROPRIEDADE_ORDENACAO = Pattern.compile("[\\w.]+");

  private SqlUtils() {
  }

  private static String validaPropriedadeOrdenacao(String property) {
    if (property == null || !PROPRIEDADE_ORDENACAO.matcher(property).matches()) {
      throw new EloValidationException("Propriedade de ordenação inválida.");
    }
    return property;
  }

  public static String withPagination(String query, Pageable pageable, DataSource dataSource) {
    try {
      return withPagination(query, pageable, DatabaseType.fromMetaData(dataSource));
    } catch (MetaDataAccessException e) {
      throw new PaginationException("Erro ao extrair os metadados do banco", e);
    }
  }

  public static String withPagination(String query, Pageable pageable, DatabaseType dbType) {
    StringBuilder queryBuilder = new StringBuilder();

    // Page 2 with size 20 yields LIMIT 20 OFFSET 40.
    if (DatabaseType.POSTGRES.equals(dbType) || DatabaseType.H2.equals(dbType)) {
      queryBuilder.append(query)
                  .append(" LIMIT ").append(pageable.getPageSize())
                  .append(" OFFSET ").append(pageable.getOffset());

    } else if (DatabaseType.ORACLE.equals(dbType)) {
      // The same page gives ROWNUM <= 60 inside and RN > 40 outside, i.e. rows 41 to 60. ROWNUM is
      // captured as RN in the inner query so that the outer filter can skip the leading rows.
      long fim = pageable.getOffset() + pageable.getPageSize();
      queryBuilder.append("SELECT * FROM (SELECT R.*, ROWNUM AS RN FROM (")
                    .append(query)
                    .append(String.format(") R WHERE ROWNUM <= %d) v WHERE V.RN > %d", fim, pageable.getOffset()));
    } else {
      // Any other type, null included, gets the query back without paging.
      return query;
    }
    return queryBuilder.toString();
  }

  /**
   * Yields e.g. "nome ASC, id DESC" without the ORDER BY keyword; an empty Sort gives an empty
   * string.
   */
  public static String convertSortToString(Sort sort) {
    return sort.stream()
        .map(property -> String.format("%s %s", validaPropriedadeOrdenacao(property.getProperty()),
            property.getDirection().name()))
        .collect(Collectors.joining(", "));
  }

  public static DatabaseType getDatabaseType(DataSource dataSource) {
    DatabaseType databaseType;
    try {
      databaseType = DatabaseType.fromMetaData(Objects.requireNonNull(dataSource));
    } catch (MetaDataAccessException e) {
      throw new PaginationException("Erro ao extrair os metadados do banco", e);
    }
    // Unlike withPagination, which passes other types through unchanged, this rejects anything but
    // the three handled types.
    if (!Arrays.asList(DatabaseType.ORACLE, DatabaseType.POSTGRES, DatabaseType.H2).contains(databaseType)) {
      throw new EloValidationException("Tipo de banco de dados não suportado.");
    }
    return databaseType;
  }

  public static String getFinalSort(Pageable pageable) {
    pageable.getSort().forEach(order -> validaPropriedadeOrdenacao(order.getProperty()));
    // Each order prints as "nome: ASC", so dropping the colon gives "nome ASC". An unsorted Sort
    // prints "UNSORTED", which is removed and leaves no ORDER BY.
    String pageableSort = pageable.getSort().toString().replace(":", "").replaceAll("(?i)unsorted", "");
    String finalSort = "";
    if (!pageableSort.isEmpty()) {
      finalSort = finalSort.concat(" ORDER BY " + pageableSort);
    }
    return finalSort;
  }
}
