/*
 * Gives the values of one service item of the cadastro, plus the count of all its services, so a
 * script can read rates, base and period.
 */
package br.com.ralronex.tributos.calculo.dto;

import br.com.ralronex.tributos.calculo.annotations.AutoCompleteDetail;

import lombok.Data;

/**
 * Service (ISS list item) of a business cadastro, as the calculation script sees it
 * (servico.campo).
 */
@Data
public class MobiliarioServicoDTO {

    @AutoCompleteDetail(label = "Código do serviço")
    public Long codigo;
    @AutoCompleteDetail(label = "Quantidade de serviços do cadastro")
    public Long totalservicos;
    /**
     * Declared and homologated rates are separate numbers; nothing here chooses between them.
     */
    @AutoCompleteDetail(label = "Alíquota do serviço")
    public Double aliquota;
    @AutoCompleteDetail(label = "Alíquota homologada do serviço")
    public Double aliquotahomologada;
    /**
     * The calculation base is text here, not a number, unlike the rates above.
     */
    @AutoCompleteDetail(label = "Base de cálculo do serviço")
    public String basecalculo;
    @AutoCompleteDetail(label = "Período do serviço")
    public String periodo;
    @AutoCompleteDetail(label = "Tipo do serviço")
    public String tiposervico;
}
