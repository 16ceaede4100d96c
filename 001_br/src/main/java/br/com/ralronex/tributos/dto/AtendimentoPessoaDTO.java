package br.com.ralronex.tributos.dto;

import br.com.ralronex.core.enumerable.common.TipoPessoa;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Pessoa achada na busca do atendimento, com quantos cadastros ativos tem e o contato principal.
 * O construtor segue a ordem da expressão "select new" do repositório.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AtendimentoPessoaDTO {

    private Long codigoPessoa;
    private TipoPessoa tipoPessoa;
    private String nome;
    private String cnpjCpf;
    private Long quantidadeCadastros;
    private Long contatoId;
    private Long contatoCodigo;
    private String telefoneCelular;
    private String telefoneResidencial;
    private String telefoneComercial;

}
