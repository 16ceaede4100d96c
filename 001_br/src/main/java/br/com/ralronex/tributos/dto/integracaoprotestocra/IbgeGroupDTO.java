package br.com.ralronex.tributos.dto.integracaoprotestocra;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Grouping key of the remessa items by comarca: the IBGE code of the comarca and the city name
 * sent as praça de pagamento. Equality uses only the IBGE code, because the reply of the CRA
 * carries just the code and the key is rebuilt from it to find the protests of a comarca.
 */
@Getter
@Setter
@Builder
@ToString
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class IbgeGroupDTO {

    @EqualsAndHashCode.Include
    private Long ibge;

    private String cidade;

}
