package br.com.ralronex.tributos.dto.itbi;

import lombok.Data;

/**
 * A cadastro of a citizen (found by CPF/CNPJ) as the citizen module lists it.
 */
@Data
public class CadastroGeralCidadaoMobileDTO {
    private Long id;
    private Long tipoCadastro;
    private String descricaoTipoCadastro;
    private Long cadastroGeral;
    private String inscricao;
    private String nome;
    private String cpfCnpj;
    private String endereco;
    private String tipoVinculo;
}
