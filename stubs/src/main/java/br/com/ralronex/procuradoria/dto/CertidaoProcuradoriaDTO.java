// Stands in for the maker's attorney's office client (br.com.ralronex.procuradoria): a CDA sent
// with a petição.
package br.com.ralronex.procuradoria.dto;

import java.math.BigDecimal;
import java.time.LocalDate;

import lombok.Data;

@Data
public class CertidaoProcuradoriaDTO {

    private Long documento;
    private Long exercicio;
    private LocalDate dataEmissao;
    private BigDecimal valor;
    private Long tipoCadastro;
    private Long cadastroGeral;
}
