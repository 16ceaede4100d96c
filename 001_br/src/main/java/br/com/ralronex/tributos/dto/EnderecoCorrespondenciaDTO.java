package br.com.ralronex.tributos.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Endereço de correspondência de um cadastro, em texto, conforme o tipo escolhido (o do cadastro,
 * o do contribuinte...).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class EnderecoCorrespondenciaDTO {

    private String logradouroDescricao;
    private String numero;
    private String complemento;
    private String bairroDescricao;
    private String cidadeDescricao;
    private String unidadeFederacao;
    private String cep;

}
