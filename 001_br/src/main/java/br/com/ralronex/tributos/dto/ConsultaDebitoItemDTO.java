package br.com.ralronex.tributos.dto;

import java.math.BigDecimal;
import java.time.LocalDate;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Linha de uma consulta de débitos, no agrupamento pedido (por cadastro, contribuinte, ano e
 * dívida, situação legal e tipo de tributo, ou detalhada). Só vêm preenchidas as colunas do
 * agrupamento, além dos valores somados.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class ConsultaDebitoItemDTO extends ConsultaDebitoValoresDTO {

    private Long tipoCadastro;
    private Long cadastroGeral;
    private Long pessoa;
    private String nome;
    private String cpfCnpj;
    private Long exercicio;
    private Long divida;
    private String descricaoDivida;
    private Long subDivida;
    private Long parcela;
    private String tributo;
    private Long tipoTributo;
    private String descricaoTipoTributo;
    private Long situacaoLegal;
    private LocalDate dataLancamento;
    private LocalDate dataVencimento;
    private String situacaoDebitoDescricao;

}
