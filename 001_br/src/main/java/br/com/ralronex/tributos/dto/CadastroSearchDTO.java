package br.com.ralronex.tributos.dto;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.domain.Page;

/**
 * Página de cadastros encontrados e as facetas disponíveis para refinar a busca.
 */
@Data
@NoArgsConstructor
public class CadastroSearchDTO<T> {

    private Map<String, FacetCategoriaDTO> facets = new LinkedHashMap<>();
    private Page<T> cadastros;

}
