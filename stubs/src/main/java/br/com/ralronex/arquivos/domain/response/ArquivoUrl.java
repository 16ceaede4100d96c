// Stands in for the maker's file store library (br.com.ralronex.arquivos): the address a stored
// file is read from.
package br.com.ralronex.arquivos.domain.response;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class ArquivoUrl {

    private final String urlAssinada;
    private final String fullPath;
}
