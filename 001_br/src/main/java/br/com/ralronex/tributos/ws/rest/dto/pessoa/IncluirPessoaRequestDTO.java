/*
 * Turns an internal PessoaDTO into the JSON request for creating a person. The request carries
 * exactly one residential address and one contact, each wrapped in the containers sent as
 * ListaEndereco and ListaContato. from copies only non-null source fields and leaves the rest at
 * their defaults. convertToUpperCase upper-cases the request and every item already in both
 * containers, so it only takes full effect after from has run.
 */
package br.com.ralronex.tributos.ws.rest.dto.pessoa;

import br.com.ralronex.core.enumerable.common.EnderecoTipo;
import br.com.ralronex.core.enumerable.common.TipoPessoa;
import br.com.ralronex.tributos.dto.PessoaDTO;
import br.com.ralronex.tributos.util.ConvertToUpperCase;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.LocalDate;
import java.util.Optional;

import lombok.Data;

@Data
public class IncluirPessoaRequestDTO {
    /**
     * Defaults to TPessoaXML and is sent under the JSON key ClassName.
     */
    @JsonProperty("ClassName")
    private String className = "TPessoaXML";

    @JsonFormat(shape = JsonFormat.Shape.STRING)
    private TipoPessoa tipoPessoa;
    private String nome;
    private String nomeFantasia;
    private String cnpjCpf;
    private String rg;
    private String orgaoEmissor;
    /**
     * Written as text in dd-MM-yyyy order.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "dd-MM-yyyy")
    private LocalDate dataEmissao;
    private String estadoEmissor;
    private String inscricaoEstadual;
    private String activeFormOrigem;

    /**
     * Created with the object so that from can add items without a null check.
     */
    @JsonProperty("ListaEndereco")
    private EnderecoPessoaTransportDTO enderecos = new EnderecoPessoaTransportDTO();

    @JsonProperty("ListaContato")
    private ContatoPessoaTransportDTO contatos = new ContatoPessoaTransportDTO();

    /**
     * nomeFantasia, rg, orgaoEmissor, estadoEmissor and inscricaoEstadual are never filled here
     * and stay null.
     */
    public static IncluirPessoaRequestDTO from(final PessoaDTO dto) {
        IncluirPessoaRequestDTO incluirPessoaDTO = new IncluirPessoaRequestDTO();

        // The source holds the type as a string, and TipoPessoa.fromString turns it into the enum;
        // a null type leaves the field unset.
        Optional.ofNullable(dto.getTipoPessoa())
                .map(TipoPessoa::fromString)
                .ifPresent(incluirPessoaDTO::setTipoPessoa);
        Optional.ofNullable(dto.getNome()).ifPresent(incluirPessoaDTO::setNome);
        Optional.ofNullable(dto.getCnpjCpf()).ifPresent(incluirPessoaDTO::setCnpjCpf);
        Optional.ofNullable(dto.getActiveFormOrigem()).ifPresent(incluirPessoaDTO::setActiveFormOrigem);
        // Always set to the current date; no value is taken from the source.
        incluirPessoaDTO.setDataEmissao(LocalDate.now());

        EnderecoPessoaRequestDTO enderecoPessoaDTO = new EnderecoPessoaRequestDTO();
        // The address type is fixed to RESIDENCIAL whatever the source holds.
        enderecoPessoaDTO.setTipoEndereco(EnderecoTipo.RESIDENCIAL);
        Optional.ofNullable(dto.getLogradouro()).ifPresent(enderecoPessoaDTO::setLogradouro);
        Optional.ofNullable(dto.getBairro()).ifPresent(enderecoPessoaDTO::setBairro);
        Optional.ofNullable(dto.getNumero()).ifPresent(enderecoPessoaDTO::setNumero);
        Optional.ofNullable(dto.getComplemento()).ifPresent(enderecoPessoaDTO::setComplemento);
        Optional.ofNullable(dto.getCidade()).ifPresent(enderecoPessoaDTO::setCidade);
        Optional.ofNullable(dto.getUf()).ifPresent(enderecoPessoaDTO::setUnidadeFederacao);
        Optional.ofNullable(dto.getCep()).ifPresent(enderecoPessoaDTO::setCep);
        // The source's Aise codes fill the code fields for city, district, street and street type.
        Optional.ofNullable(dto.getCodigoCidadeAise()).ifPresent(enderecoPessoaDTO::setCodigoCidade);
        Optional.ofNullable(dto.getCodigoBairroAise()).ifPresent(enderecoPessoaDTO::setCodigoBairro);
        Optional.ofNullable(dto.getCodigoLogradouroAise()).ifPresent(enderecoPessoaDTO::setCodigoLogradouro);
        Optional.ofNullable(dto.getCodigoTipoLogradouroAise()).ifPresent(enderecoPessoaDTO::setCodigoTipoLogradouro);

        ContatoPessoaRequestDTO contatoPessoaRequestDTO = new ContatoPessoaRequestDTO();
        Optional.ofNullable(dto.getEmail()).ifPresent(contatoPessoaRequestDTO::setEmail);
        Optional.ofNullable(dto.getCelular()).ifPresent(contatoPessoaRequestDTO::setTelefoneCelular);
        // The contact reuses the person's name.
        Optional.ofNullable(dto.getNome()).ifPresent(contatoPessoaRequestDTO::setNome);

        // One address and one contact are added on every call, even when all of their source
        // fields were null.
        incluirPessoaDTO.getEnderecos().getItems().add(enderecoPessoaDTO);
        incluirPessoaDTO.getContatos().getItems().add(contatoPessoaRequestDTO);

        return incluirPessoaDTO;
    }

    public void convertToUpperCase() {
        ConvertToUpperCase.convert(this);
        getEnderecos().getItems().forEach(ConvertToUpperCase::convert);
        getContatos().getItems().forEach(ConvertToUpperCase::convert);
    }

}
