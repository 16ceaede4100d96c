// Stands in for the maker's file store library (br.com.ralronex.arquivos): the media type a file
// is stored with.
package br.com.ralronex.arquivos.domain.support;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum ContentType {
    APPLICATION_PDF("application/pdf"),
    APPLICATION_ZIP("application/zip");

    private final String mimeType;
}
