// Stands in for the maker's shared registry client (br.com.ralronex.unico): the kind of a file kept
// in the shared registry.
package br.com.ralronex.unico.client.domain;

public enum TipoArquivoEnum {
    OUTROS,
    CERTIDAO_DIVIDA_ATIVA
}
