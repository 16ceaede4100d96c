/*
 * Carries a rural cadastro's address as plain Lombok data and has no mapping logic. The city is
 * the domain entity itself, while the street and the district are held as their DTOs.
 */
package br.com.ralronex.tributos.dto.cadastrorural;

import br.com.ralronex.tributos.domain.Cidade;
import br.com.ralronex.tributos.domain.TipoCadastro;
import br.com.ralronex.tributos.dto.BairroDTO;
import br.com.ralronex.tributos.dto.LogradouroDTO;

import lombok.Data;

/**
 * Address of a rural cadastro.
 */
@Data
public class CadastroRuralEnderecoDTO {
    private Long id;
    private TipoCadastro tipoCadastro;
    private Long cadastroGeral;
    private Cidade cidade;
    private LogradouroDTO logradouro;
    private String numero;
    private String cep;
    private String complemento;
    private BairroDTO bairro;
}
