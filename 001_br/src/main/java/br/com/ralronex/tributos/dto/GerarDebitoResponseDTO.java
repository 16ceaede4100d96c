package br.com.ralronex.tributos.dto;

import lombok.Data;

/**
 * Identificação do débito que acabou de ser gerado.
 */
@Data
public class GerarDebitoResponseDTO {

    private Long idDebito;
    private Long entidade;
    private Long exercicio;
    private Long tipoCadastro;
    private Long cadastroGeral;
    private Long guiaRecolhimento;
    private Long subDivida;
    private Long parcela;

}
