/*
 * Request body for creating a requerimento: the applicant's identification, address and contacts.
 * Bean Validation constraints reject null required fields and overlong strings whenever validation
 * is run on an instance.
 */
package br.com.ralronex.tributos.dto.integracoes.disponibilizados.requerimentos;

import javax.validation.constraints.NotNull;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.hibernate.validator.constraints.Length;

@Data
@NoArgsConstructor
public class IntegracaoNovoRequerimentoRequest {

    @Length(max = 14)
    @NotNull(message = "O campo cnpjCpf é obrigatório")
    private String cnpjCpf;

    @NotNull(message = "O campo nome é obrigatório")
    @Length(max = 250)
    private String nome;

    @NotNull(message = "O campo tipoLogradouro é obrigatório")
    private String tipoLogradouro;

    @NotNull(message = "O campo logradouro é obrigatório")
    private String logradouro;

    @NotNull(message = "O campo bairro é obrigatório")
    private String bairro;

    @NotNull(message = "O campo numero é obrigatório")
    private String numero;
    
    /**
     * Optional and unconstrained, unlike the other address fields.
     */
    private String complemento;

    @NotNull(message = "O campo cidade é obrigatório")
    private String cidade;

    @NotNull(message = "O campo uf é obrigatório")
    private String uf;

    @NotNull(message = "O campo cep é obrigatório")
    private String cep;

    @NotNull(message = "O campo email é obrigatório")
    private String email;

    @NotNull(message = "O campo celular é obrigatório")
    private String celular;
    
    /**
     * No constraints, so null or any length passes validation.
     */
    private String tipoRequerimento;

}
