// Stands in for the maker's file store library (br.com.ralronex.arquivos): what to store as a new
// file.
package br.com.ralronex.arquivos.domain.request;

import br.com.ralronex.arquivos.domain.support.ContentType;
import br.com.ralronex.arquivos.domain.support.Tenant;
import br.com.ralronex.console.dto.Modulo;

import java.io.InputStream;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder(builderMethodName = "novo")
public class ArquivoNovoRequest {

    private final Tenant tenant;
    private final Modulo modulo;
    private final String fileName;
    private final InputStream content;
    private final ContentType contentType;

    public static ArquivoNovoRequestBuilder builder(Tenant tenant, Modulo modulo) {
        return novo().tenant(tenant).modulo(modulo);
    }
}
