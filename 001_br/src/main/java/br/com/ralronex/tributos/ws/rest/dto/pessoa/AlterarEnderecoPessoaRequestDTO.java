/*
 * Builds the request body that changes a person's address in the AISE web service. from copies the
 * flat address fields of a PessoaDTO into one residential EnderecoPessoaRequestDTO inside the
 * ListaEndereco wrapper. convertToUpperCase converts the request itself and then each address item
 * in a separate pass.
 */
package br.com.ralronex.tributos.ws.rest.dto.pessoa;

import br.com.ralronex.core.enumerable.common.EnderecoTipo;
import br.com.ralronex.tributos.dto.PessoaDTO;
import br.com.ralronex.tributos.util.ConvertToUpperCase;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Optional;

import lombok.Data;

/**
 * Request to the AISE web service that replaces the residential address of a person.
 */
@Data
public class AlterarEnderecoPessoaRequestDTO {
    /**
     * A fixed default sent under the JSON key ClassName on every request.
     */
    @JsonProperty("ClassName")
    private String className = "TAlterarEnderecoPessoaXML";

    private Long pessoa;
    private String activeFormOrigem;

    /**
     * The wrapper starts non-null so from can add to its items directly.
     */
    @JsonProperty("ListaEndereco")
    private EnderecoPessoaTransportDTO enderecos = new EnderecoPessoaTransportDTO();

    /**
     * One residential address built from the flat fields of the DTO; null fields are not sent.
     */
    public static AlterarEnderecoPessoaRequestDTO from(final Long pessoa, final PessoaDTO dto) {
        // dto must be non-null, since every field is read from it without a check.
        AlterarEnderecoPessoaRequestDTO request = new AlterarEnderecoPessoaRequestDTO();
        request.setPessoa(pessoa);

        EnderecoPessoaRequestDTO endereco = new EnderecoPessoaRequestDTO();
        endereco.setTipoEndereco(EnderecoTipo.RESIDENCIAL);
        // Each copy skips nulls, so a missing source field leaves that address field as the new
        // object set it, instead of overwriting it with null. uf lands in unidadeFederacao.
        Optional.ofNullable(dto.getLogradouro()).ifPresent(endereco::setLogradouro);
        Optional.ofNullable(dto.getBairro()).ifPresent(endereco::setBairro);
        Optional.ofNullable(dto.getNumero()).ifPresent(endereco::setNumero);
        Optional.ofNullable(dto.getComplemento()).ifPresent(endereco::setComplemento);
        Optional.ofNullable(dto.getCidade()).ifPresent(endereco::setCidade);
        Optional.ofNullable(dto.getUf()).ifPresent(endereco::setUnidadeFederacao);
        Optional.ofNullable(dto.getCep()).ifPresent(endereco::setCep);
        Optional.ofNullable(dto.getCodigoCidadeAise()).ifPresent(endereco::setCodigoCidade);
        Optional.ofNullable(dto.getCodigoBairroAise()).ifPresent(endereco::setCodigoBairro);
        Optional.ofNullable(dto.getCodigoLogradouroAise()).ifPresent(endereco::setCodigoLogradouro);
        Optional.ofNullable(dto.getCodigoTipoLogradouroAise()).ifPresent(endereco::setCodigoTipoLogradouro);
        // Exactly one address is added, and its type is RESIDENCIAL whatever the source.
        request.getEnderecos().getItems().add(endereco);
        return request;
    }

    public void convertToUpperCase() {
        ConvertToUpperCase.convert(this);
        // The items are converted one by one here, in addition to the request itself.
        getEnderecos().getItems().forEach(ConvertToUpperCase::convert);
    }
}
