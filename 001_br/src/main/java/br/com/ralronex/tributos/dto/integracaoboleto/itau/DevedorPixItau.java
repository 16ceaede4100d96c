package br.com.ralronex.tributos.dto.integracaoboleto.itau;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Debtor of a Pix charge with due date (cobv); only one of cpf or cnpj is sent.
 */
@Builder
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DevedorPixItau {
    private String cpf;
    private String cnpj;
    private String nome;
    private String email;
    private String logradouro;
    private String cidade;
    private String uf;
    private String cep;
}
