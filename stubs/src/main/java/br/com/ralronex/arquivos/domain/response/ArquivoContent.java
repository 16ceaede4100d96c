// Stands in for the maker's file store library (br.com.ralronex.arquivos): the content of a stored
// file, read from its start.
package br.com.ralronex.arquivos.domain.response;

import java.io.InputStream;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class ArquivoContent {

    private final String fullPath;
    private final Long tamanho;
    private final InputStream content;
}
