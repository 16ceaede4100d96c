package br.com.ralronex.tributos.calculo.dto;

import br.com.ralronex.tributos.calculo.annotations.AutoCompleteDetail;

import lombok.Data;

/**
 * Activity of a business cadastro, as the calculation script sees it (atividade.campo).
 */
@Data
public class MobiliarioAtividadeDTO {

    @AutoCompleteDetail(label = "Código da atividade")
    public Long codigo;
    @AutoCompleteDetail(label = "Grau de risco da atividade")
    public Long graurisco;
    @AutoCompleteDetail(label = "Quantidade de atividades do cadastro")
    public Long totalatividade;
}
