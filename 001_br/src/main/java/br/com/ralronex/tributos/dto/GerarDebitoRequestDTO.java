package br.com.ralronex.tributos.dto;

import java.math.BigDecimal;
import java.time.LocalDate;

import lombok.Data;

/**
 * Pedido de geração de débito. receitaLista leva os tributos no formato
 * "tributo|valor|0|0|0|base;" (decimais com vírgula), um após o outro.
 */
@Data
public class GerarDebitoRequestDTO {

    private Long entidade;
    private Long exercicio;
    private Long tipoCadastro;
    private Long cadastroGeral;
    private Long guiaRecolhimento;
    private LocalDate dataLancamento;
    private LocalDate dataVencimento;
    private String receitaLista;
    private String telaOrigemDebito;
    private String usuario;
    private String observacao;
    private Long idImobiliarioItbi;
    private BigDecimal valorPrincipal = BigDecimal.ZERO;
    private BigDecimal valorJuros = BigDecimal.ZERO;
    private BigDecimal valorMulta = BigDecimal.ZERO;
    private BigDecimal valorCorrecao = BigDecimal.ZERO;
    private BigDecimal valorIsencao;
    private String observacaoIsencao;

}
