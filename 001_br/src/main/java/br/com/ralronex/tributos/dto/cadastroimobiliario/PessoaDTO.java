package br.com.ralronex.tributos.dto.cadastroimobiliario;

import br.com.ralronex.core.enumerable.common.TipoPessoa;
import br.com.ralronex.tributos.domain.Pessoa;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A person linked to a cadastro, shown by id, name and document. toEntity gives a reference by
 * id, not a loaded person.
 */
@Data
@NoArgsConstructor
public class PessoaDTO {

    private Long id;
    private TipoPessoa tipoPessoa;
    private String nome;
    private String nomeFantasia;
    private String cnpjCpf;

    public static PessoaDTO from(Pessoa entity) {
        PessoaDTO dto = new PessoaDTO();
        dto.setId(entity.getId());
        dto.setTipoPessoa(entity.getTipoPessoa());
        dto.setNome(entity.getNome());
        dto.setNomeFantasia(entity.getNomeFantasia());
        dto.setCnpjCpf(entity.getCnpjCpf());
        return dto;
    }

    public Pessoa toEntity() {
        Pessoa pessoa = new Pessoa();
        pessoa.setId(getId());
        return pessoa;
    }
}
