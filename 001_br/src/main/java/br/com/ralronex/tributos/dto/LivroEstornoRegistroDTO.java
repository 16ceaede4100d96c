package br.com.ralronex.tributos.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * Registros de livro a estornar de uma vez.
 */
@Data
public class LivroEstornoRegistroDTO {

    private List<LivroParcelaEstornoDTO> estornos = new ArrayList<>();

}
