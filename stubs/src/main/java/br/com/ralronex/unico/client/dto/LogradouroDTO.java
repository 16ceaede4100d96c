// Stands in for the maker's shared registry client (br.com.ralronex.unico): a street of the registry,
// named by its registry id.
package br.com.ralronex.unico.client.dto;

import lombok.Data;

@Data
public class LogradouroDTO {

    private Long id;
}
