// Stands in for the maker's shared registry client (br.com.ralronex.unico): a person's identity card (RG).
package br.com.ralronex.unico.client.dto;

import java.time.LocalDate;

import lombok.Data;

@Data
public class PessoaRg {

    private String numero;
    private String orgaoEmissor;
    private LocalDate dataEmissao;
}
