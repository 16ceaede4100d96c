package br.com.ralronex.tributos.dto;

import java.math.BigDecimal;
import java.time.LocalDate;

import lombok.Data;

/**
 * Movimentação de um tributo (dedução, cancelamento, isenção...) no período consultado, com a
 * classificação, a justificativa (motivo), a fundamentação (ato) e o tipo de dedução.
 */
@Data
public class MovimentacaoTributoDTO {

    private LocalDate data;
    private Long entidade;
    private Long exercicio;
    private Long tipoCadastro;
    private Long cadastroGeral;
    private Long divida;
    private Long subDivida;
    private Long parcela;
    private String tributo;
    private String descricaoTributo;
    private String classificacaoTributo;
    private String justificativa;
    private String fundamentacao;
    private String tpDeducao;
    private String usuario;
    private BigDecimal valor;

}
