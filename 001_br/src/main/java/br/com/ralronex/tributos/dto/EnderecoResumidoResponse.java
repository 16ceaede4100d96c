package br.com.ralronex.tributos.dto;

import lombok.Data;

/**
 * Endereço do cadastro em texto, como vai para a integração do ISS de obras.
 */
@Data
public class EnderecoResumidoResponse {

    private Long cep;
    private String tipoLogradouro;
    private String logradouro;
    private String numero;
    private String complemento;
    private String bairro;
    private String cidade;
    private String unidadeFederacao;

}
