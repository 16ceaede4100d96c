package br.com.ralronex.tributos.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Campo indexado e o valor que ele deve ter na busca avançada.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AdvancedSearchItemDTO {

    private String name;
    private String value;

}
