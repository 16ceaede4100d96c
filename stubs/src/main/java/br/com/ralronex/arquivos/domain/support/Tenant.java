// Stands in for the maker's file store library (br.com.ralronex.arquivos): the tenant whose
// storage area a file belongs to.
package br.com.ralronex.arquivos.domain.support;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor(staticName = "create")
public class Tenant {

    private final String identificador;
}
