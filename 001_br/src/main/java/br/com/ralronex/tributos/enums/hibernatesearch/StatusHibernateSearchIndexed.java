package br.com.ralronex.tributos.enums.hibernatesearch;

/**
 * Outcome reported when a Hibernate Search indexing run ends.
 */
public enum StatusHibernateSearchIndexed {
    SUCESSO,
    ERRO
}
