package br.com.ralronex.tributos.params;

import br.com.ralronex.tributos.domain.TipoCadastro;

import lombok.Data;

/**
 * A cadastro by its type and code, bound from the query parameters tipoCadastro and
 * cadastroGeral.
 */
@Data
public class CadastroGeralParams {
    private TipoCadastro tipoCadastro;
    private Long cadastroGeral;
}
