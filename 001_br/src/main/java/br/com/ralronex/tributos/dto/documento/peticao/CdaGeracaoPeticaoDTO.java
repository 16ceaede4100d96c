package br.com.ralronex.tributos.dto.documento.peticao;

import java.math.BigDecimal;
import java.time.LocalDate;

import lombok.Data;

/**
 * A CDA selected for a petition lot, with its taxpayer.
 */
@Data
public class CdaGeracaoPeticaoDTO {
    private Long idDocumento;
    private Long entidade;
    private Long exercicio;
    private Long documento;
    private LocalDate dataEmissao;
    private Long tipoCadastro;
    private Long cadastroGeral;
    private Long pessoa;
    private String nome;
    private BigDecimal valor;
}
