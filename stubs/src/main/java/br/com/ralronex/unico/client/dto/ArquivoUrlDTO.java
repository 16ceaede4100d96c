// Stands in for the maker's shared registry client (br.com.ralronex.unico): the address a registry file
// is read from.
package br.com.ralronex.unico.client.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ArquivoUrlDTO {

    private String urlAssinada;
}
