/*
 * Carries one party of an ITBI request and turns it into a PessoaDTO through toPessoaDTO, which
 * copies the identity, document, address, contact and Aise code fields one to one. percentual,
 * principal and inseridoManual are not carried into the PessoaDTO, so they are only available on
 * this object. They start as zero and false. ImobiliarioItbiDTO.convertToUpperCase passes every
 * party of its four lists through ConvertToUpperCase.convert.
 */
package br.com.ralronex.tributos.dto.itbi;

import br.com.ralronex.tributos.dto.PessoaDTO;

import java.math.BigDecimal;
import java.time.LocalDate;

import lombok.Data;

/**
 * A buyer, seller, consenting party or new owner of an ITBI, with the person data used to find or
 * create the person and update its address.
 */
@Data
public class ProprietarioItbiDTO {

    private Long pessoa;
    private String tipoPessoa;
    private String nome;
    private String nomeFantasia;
    private String cnpjCpf;
    private String rg;
    private String rgOrgaoEmissor;
    private String rgUf;
    private LocalDate rgDataEmissao;
    private String logradouro;
    private String bairro;
    private String numero;
    private String complemento;
    private String cidade;
    private String uf;
    private String cep;
    /**
     * These four codes are copied unchanged into the PessoaDTO, with no check that they agree with
     * the text address fields above.
     */
    private Long codigoCidadeAise;
    private Long codigoBairroAise;
    private Long codigoLogradouroAise;
    private Long codigoTipoLogradouroAise;
    private String email;
    private String celular;
    /**
     * Starts at zero and false so that a party built without these values has them set rather than
     * null.
     */
    private BigDecimal percentual = BigDecimal.ZERO;
    private Boolean principal = Boolean.FALSE;
    private Boolean inseridoManual = Boolean.FALSE;
    private String activeFormOrigem;

    /**
     * Returns a new PessoaDTO on every call, so later changes to it do not reach this party. Null
     * fields here stay null there.
     */
    public PessoaDTO toPessoaDTO() {
        PessoaDTO dto = new PessoaDTO();
        dto.setPessoa(pessoa);
        dto.setTipoPessoa(tipoPessoa);
        dto.setNome(nome);
        dto.setNomeFantasia(nomeFantasia);
        dto.setCnpjCpf(cnpjCpf);
        dto.setActiveFormOrigem(activeFormOrigem);
        dto.setRg(rg);
        dto.setRgOrgaoEmissor(rgOrgaoEmissor);
        dto.setRgUf(rgUf);
        dto.setRgDataEmissao(rgDataEmissao);
        dto.setLogradouro(logradouro);
        dto.setBairro(bairro);
        dto.setNumero(numero);
        dto.setComplemento(complemento);
        dto.setCidade(cidade);
        dto.setUf(uf);
        dto.setCep(cep);
        dto.setCodigoCidadeAise(codigoCidadeAise);
        dto.setCodigoBairroAise(codigoBairroAise);
        dto.setCodigoLogradouroAise(codigoLogradouroAise);
        dto.setCodigoTipoLogradouroAise(codigoTipoLogradouroAise);
        dto.setEmail(email);
        dto.setCelular(celular);
        return dto;
    }
}
