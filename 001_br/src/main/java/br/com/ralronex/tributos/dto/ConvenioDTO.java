package br.com.ralronex.tributos.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Convênio bancário resumido para listas de escolha. O construtor segue a ordem da expressão
 * "select new" do repositório.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ConvenioDTO {

    private Long id;
    private Long entidade;
    private Long convenio;
    private String descricao;

}
