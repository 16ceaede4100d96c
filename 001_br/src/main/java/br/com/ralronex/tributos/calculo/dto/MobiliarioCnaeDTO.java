/*
 * Mixes values of one CNAE (code, dates, risk grade, base value, classification) with values over
 * all CNAEs of the cadastro (count, highest risk grade, highest base value, sanitary flag). A
 * script can therefore use the current CNAE or the whole cadastro.
 */
package br.com.ralronex.tributos.calculo.dto;

import br.com.ralronex.tributos.calculo.annotations.AutoCompleteDetail;

import lombok.Data;

/**
 * CNAE of a business cadastro, as the calculation script sees it (cnae.campo).
 */
@Data
public class MobiliarioCnaeDTO {

    @AutoCompleteDetail(label = "Código do CNAE")
    public Long codigo;
    /**
     * Both dates are text, so scripts compare or parse them as strings.
     */
    @AutoCompleteDetail(label = "Data de início do CNAE")
    public String datainicio;
    @AutoCompleteDetail(label = "Data de término do CNAE")
    public String datatermino;
    @AutoCompleteDetail(label = "Quantidade de CNAEs do cadastro")
    public Long totalcnae;
    /**
     * Risk grade is text here, while the activity view keeps its risk grade as a number.
     */
    @AutoCompleteDetail(label = "Grau de risco do CNAE")
    public String graurisco;
    @AutoCompleteDetail(label = "Valor da base de cálculo do CNAE")
    public Double valorbasecalculo;
    @AutoCompleteDetail(label = "Classificação da atividade do CNAE")
    public Long classificacaoatividade;
    @AutoCompleteDetail(label = "Maior grau de risco dos CNAEs do cadastro")
    public String maiorgraurisco;
    @AutoCompleteDetail(label = "Maior valor da base de cálculo dos CNAEs do cadastro")
    public Double maiorvalorbasecalculo;
    /**
     * A 1/0 number rather than a boolean, so scripts can use it directly in arithmetic or
     * comparisons.
     */
    @AutoCompleteDetail(label = "Possui CNAE com vigilância sanitária (1/0)")
    public Double possuivigilanciasanitaria;
}
