package br.com.ralronex.tributos.dto;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.domain.Page;

/**
 * Resultado da busca de cadastros do atendimento: página de endereços e facetas disponíveis.
 */
@Data
@NoArgsConstructor
public class CadastroGeralSearchDTO {

    private Map<String, FacetCategoriaDTO> facets = new LinkedHashMap<>();
    private Page<EnderecoCadastroGeralDTO> cadastros;

}
