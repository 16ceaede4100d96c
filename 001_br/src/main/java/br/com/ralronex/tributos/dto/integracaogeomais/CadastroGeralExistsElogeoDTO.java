package br.com.ralronex.tributos.dto.integracaogeomais;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Whether a real-estate cadastro exists, by its code.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CadastroGeralExistsElogeoDTO {
    private Long cadastroGeral;
    private Boolean exists;
}
