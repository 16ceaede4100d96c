/*
 * Builds the JSON request body for an Itaú Pix QR code from a Bloqueto and its payer. from fills
 * the due-date calendar, the payer's data from the person's main contact and address, the amount,
 * the agreement's Pix key and one extra-info entry holding the barcode. alteracaoQrCodePixItau
 * builds a body carrying only that barcode entry.
 */
package br.com.ralronex.tributos.dto.integracaoboleto.itau;

import br.com.ralronex.core.enumerable.common.TipoPessoa;
import br.com.ralronex.tributos.domain.Bloqueto;
import br.com.ralronex.tributos.domain.Cidade;
import br.com.ralronex.tributos.domain.ContatoPessoa;
import br.com.ralronex.tributos.domain.EnderecoPessoa;
import br.com.ralronex.tributos.domain.Logradouro;
import br.com.ralronex.tributos.domain.Pessoa;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;
import java.util.Optional;

import lombok.Builder;
import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * NON_NULL drops every null field from the serialized JSON, so anything left unset is absent
 * rather than sent as null.
 */
@Builder
@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
public class GerarQrCodePixItauRequestDTO {

    private CalendarioPixItau calendario;
    private DevedorPixItau devedor;
    private ValorPixItau valor;
    private String chave;
    private String solicitacaoPagador;
    private List<InfoAdicionaisPixItau> infoAdicionais;

    /**
     * Expects the boleto to have a due date, a model and an agreement, since these are
     * dereferenced without null checks; contact and address may be null. solicitacaoPagador is
     * never set here, so it is left out of the body.
     */
    public static GerarQrCodePixItauRequestDTO from(final Bloqueto bloqueto) {
        final Pessoa pessoa = bloqueto.getPessoa();
        final ContatoPessoa contatoPrincipal = pessoa.getContatoPrincipal();
        final EnderecoPessoa enderecoPrincipal = pessoa.getEnderecoPrincipal();

        // Passes the due date as its ISO text form, for example 2024-03-15, with zero validity
        // after expiry.
        final CalendarioPixItau calendario = CalendarioPixItau.builder()
                .dataDeVencimento(bloqueto.getDataVencimento().toString()).validadeAposVencimento(0)
                .build();

        // Only one of cpf and cnpj gets the unmasked document, chosen by person type; the other
        // stays null and is omitted. The CEP is left-padded to eight digits, so 1310100 becomes
        // 01310100.
        final DevedorPixItau devedor = DevedorPixItau.builder()
                .cpf(TipoPessoa.FISICA.equals(pessoa.getTipoPessoa()) ? pessoa.getCnpjCpfSemMascara() : null)
                .cnpj(TipoPessoa.JURIDICA.equals(pessoa.getTipoPessoa()) ? pessoa.getCnpjCpfSemMascara() : null)
                .nome(pessoa.getNome())
                .email(Optional.ofNullable(contatoPrincipal).map(ContatoPessoa::getEmail).orElse(null))
                .cep(Optional.ofNullable(enderecoPrincipal).map(EnderecoPessoa::getCep)
                        .map(cep -> StringUtils.leftPad(cep.toString(), 8, "0")).orElse(null))
                .cidade(Optional.ofNullable(enderecoPrincipal).map(EnderecoPessoa::getCidade).map(Cidade::getDescricao)
                        .orElse(null))
                .uf(Optional.ofNullable(enderecoPrincipal).map(EnderecoPessoa::getCidade)
                        .map(Cidade::getUnidadeFederacao).orElse(null))
                .logradouro(Optional.ofNullable(enderecoPrincipal).map(EnderecoPessoa::getLogradouro)
                        .map(Logradouro::getDescricao).orElse(null))
                .build();

        // The list holds a single entry named codbarra with the boleto's barcode.
        final List<InfoAdicionaisPixItau> infoAdicionais = InfoAdicionaisPixItau.builder().nome("codbarra")
                .valor(bloqueto.getCodigoBarras()).build().toList();

        return builder().calendario(calendario).devedor(devedor).valor(new ValorPixItau(bloqueto.getValorBloqueto()))
                .chave(bloqueto.getModeloBloqueto().getConvenio().getChavePix()).infoAdicionais(infoAdicionais)
                .build();
    }

    /**
     * Only infoAdicionais is set, so the serialized body contains just the barcode entry.
     */
    public static GerarQrCodePixItauRequestDTO alteracaoQrCodePixItau(final CodigoBarrasQrCodePixItauDTO boleto) {
        final List<InfoAdicionaisPixItau> infoAdicionais = InfoAdicionaisPixItau.builder().nome("codbarra")
                .valor(boleto.getCodigoBarras()).build().toList();

        return builder().infoAdicionais(infoAdicionais).build();
    }
}
