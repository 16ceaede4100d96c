package br.com.ralronex.tributos.dto;

import lombok.Data;

/**
 * Filtro das consultas da implantação de saldos: entidade e exercício do controle, a situação
 * legal e o tipo de crédito (classificação do tipo de tributo) agrupados, e a receita.
 */
@Data
public class ImplantacaoSaldoReceitaDTO {

    private Long entidade;
    private Long exercicio;
    private Long situacaoLegal;
    private Long idTipoCredito;
    private String receita;

}
