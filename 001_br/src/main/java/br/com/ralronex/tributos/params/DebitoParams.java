package br.com.ralronex.tributos.params;

import lombok.Data;

/**
 * A debt by its composite key.
 */
@Data
public class DebitoParams {
    private Long entidade;
    private Long exercicio;
    private Long tipoCadastro;
    private Long cadastroGeral;
    private Long divida;
    private Long subDivida;
}
