package br.com.ralronex.tributos.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Cadastro achado para o identificador (nosso número) de uma linha do arquivo de baixa.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class BaixaAutomaticaCadastroDTO {

    private Long idCadastro;
    private Long tipoCadastro;
    private Long cadastroGeral;

}
