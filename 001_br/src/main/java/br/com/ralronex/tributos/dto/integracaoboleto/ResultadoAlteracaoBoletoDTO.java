package br.com.ralronex.tributos.dto.integracaoboleto;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Answer of the bank to a change of a registered boleto (e.g. its due date).
 */
@Data
@NoArgsConstructor
public class ResultadoAlteracaoBoletoDTO {
    private String codigo;
    private String mensagem;
    private String parametro;
}
