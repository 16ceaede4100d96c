// Stands in for the maker's file store library (br.com.ralronex.arquivos): asks for the removal of a stored file by
// its path inside the tenant's area ("oxy_tributos/<id>").
package br.com.ralronex.arquivos.domain.request;

import br.com.ralronex.arquivos.domain.support.Tenant;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor(staticName = "create")
public class ArquivoRemocaoRequest {

    private final Tenant tenant;
    private final String fullPath;
}
