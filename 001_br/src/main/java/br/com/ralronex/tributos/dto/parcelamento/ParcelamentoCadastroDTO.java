package br.com.ralronex.tributos.dto.parcelamento;

import lombok.Data;

/**
 * A cadastro linked to a taxpayer (by CPF/CNPJ), offered for instalment plans. vencido tells
 * whether it has overdue debts; tipoVinculo is PRINCIPAL or CORESPONSAVEL.
 */
@Data
public class ParcelamentoCadastroDTO {
    private Long tipoCadastro;
    private String descricaoTipoCadastro;
    private Long cadastroGeral;
    private String identificacao;
    private Long pessoa;
    private String pessoaNome;
    private String endereco;
    private String tipoVinculo;
    private Boolean vencido;
}
