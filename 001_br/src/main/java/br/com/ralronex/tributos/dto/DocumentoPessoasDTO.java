/*
 * Flattens a DocumentoPessoa, its person and that person's main address into one flat object of
 * plain ids and texts. The static factory from fills it. Any address field stays null when the
 * person has no main address. The street fields stay null without a logradouro, and the
 * neighbourhood, city and state fields stay null without a bairro.
 */
package br.com.ralronex.tributos.dto;

import br.com.ralronex.tributos.domain.DocumentoPessoa;

import java.util.Objects;
import java.util.Optional;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@EqualsAndHashCode
@NoArgsConstructor
public class DocumentoPessoasDTO {

    private Long   id;
    private String nome;
    private String cpfCnpj;
    private Long   idEndereco;
    private Long   sequenciaEndereco;
    private String tipoLogradouro;
    private String logradouro;
    private String numero;
    private String bairro;
    private String cidade;
    private String unidadeFederacao;
    private Long   cep;

    /**
     * Expects a non-null argument whose pessoa is set, since both are read without a check.
     */
    public static DocumentoPessoasDTO from(DocumentoPessoa documentoPessoa) {

        DocumentoPessoasDTO dto = new DocumentoPessoasDTO();
        dto.setId(documentoPessoa.getId());
        dto.setNome(documentoPessoa.getPessoa().getNome());
        dto.setCpfCnpj(documentoPessoa.getPessoa().getCnpjCpf());

        Optional.ofNullable(documentoPessoa.getPessoa().getEnderecoPrincipal()).ifPresent(enderecoPessoa -> {
            dto.setIdEndereco(enderecoPessoa.getId());
            // The address codigo becomes sequenciaEndereco.
            dto.setSequenciaEndereco(enderecoPessoa.getCodigo());

            if (Objects.nonNull(enderecoPessoa.getLogradouro())) {
                dto.setTipoLogradouro(enderecoPessoa.getLogradouro().getTipoLogradouroDescricao());
                dto.setLogradouro(enderecoPessoa.getLogradouro().getDescricao());
            }

            dto.setNumero(enderecoPessoa.getNumero());
            dto.setCep(enderecoPessoa.getCep());

            // City and state are read through the bairro, so they are filled only together with
            // it.
            if (Objects.nonNull(enderecoPessoa.getBairro())) {
                dto.setBairro(enderecoPessoa.getBairro().getDescricao());
                dto.setCidade(enderecoPessoa.getBairro().getCidade().getDescricao());
                dto.setUnidadeFederacao(enderecoPessoa.getBairro().getCidade().getUnidadeFederacao());
            }
        });

        return dto;
    }
}
