package br.com.ralronex.tributos.ws.rest.dto.pessoa;

import br.com.ralronex.core.enumerable.common.EnderecoTipo;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

/**
 * One address of a person as the AISE web service takes it; the AISE codes of city,
 * neighbourhood and street are sent when known.
 */
@Data
public class EnderecoPessoaRequestDTO {
    @JsonProperty("ClassName")
    private String className = "TEnderecoPessoaXML";

    @JsonFormat(shape = JsonFormat.Shape.STRING)
    private EnderecoTipo tipoEndereco;
    private String tipoLogradouro;
    private String logradouro;
    private String bairro;
    private String numero;
    private String complemento;
    private String cidade;
    private String unidadeFederacao;
    private String cep;
    private Long codigoCidade;
    private Long codigoBairro;
    private Long codigoLogradouro;
    private Long codigoTipoLogradouro;
}
