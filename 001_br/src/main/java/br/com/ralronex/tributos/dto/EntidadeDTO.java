/*
 * Maps an Entidade through from, then lets the caller fill bairro and logradouro with the fluent
 * setters. These setters change this instance and return it, so the calls chain, as in
 * EntidadeDTO.from(e).atualizaBairro(b).atualizaLogradouro(l).
 */
package br.com.ralronex.tributos.dto;

import br.com.ralronex.tributos.domain.Entidade;

import java.util.Optional;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Dados cadastrais da entidade (município) com o endereço em texto. Bairro e logradouro são
 * guardados por código na entidade; as descrições entram depois, por atualizaBairro e
 * atualizaLogradouro.
 */
@Data
@NoArgsConstructor
public class EntidadeDTO {

    private Long id;
    private String nome;
    private String cnpj;
    private String telefone;
    private String cidade;
    private Long codigoIbgeCidade;
    private String unidadeFederacao;
    private String bairro;
    private String logradouro;
    private String numero;
    private String complemento;
    private Long cep;

    public static EntidadeDTO from(Entidade entidade) {
        EntidadeDTO dto = new EntidadeDTO();
        dto.setId(entidade.getId());
        dto.setNome(entidade.getNome());
        dto.setCnpj(entidade.getCnpj());
        dto.setTelefone(entidade.getTelefone());
        // City name and IBGE code come from the same Cidade object, so a null cidade leaves both
        // null.
        Optional.ofNullable(entidade.getCidade()).ifPresent(cidade -> {
            dto.setCidade(cidade.getDescricao());
            dto.setCodigoIbgeCidade(cidade.getCodigoIbge());
        });
        dto.setUnidadeFederacao(entidade.getUnidadeFederacao());
        dto.setNumero(entidade.getNumero());
        dto.setComplemento(entidade.getComplemento());
        // cep is copied as the Long the entity holds, with no formatting.
        dto.setCep(entidade.getCep());
        return dto;
    }

    /**
     * Overwrites any earlier value, including with null.
     */
    public EntidadeDTO atualizaBairro(String bairro) {
        this.bairro = bairro;
        return this;
    }

    public EntidadeDTO atualizaLogradouro(String logradouro) {
        this.logradouro = logradouro;
        return this;
    }
}
