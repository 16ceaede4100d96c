// Stands in for the maker's shared registry client (br.com.ralronex.unico): a neighbourhood of the registry,
// named by its registry id.
package br.com.ralronex.unico.client.dto;

import lombok.Data;

@Data
public class BairroDTO {

    private Long id;
}
