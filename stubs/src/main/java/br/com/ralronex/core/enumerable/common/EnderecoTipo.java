// Stands in for the maker's framework (br.com.ralronex.core): the kind of a person's address.
package br.com.ralronex.core.enumerable.common;

public enum EnderecoTipo {
    RESIDENCIAL
}
