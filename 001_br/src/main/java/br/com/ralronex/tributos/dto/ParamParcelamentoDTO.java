package br.com.ralronex.tributos.dto;

import lombok.Data;

/**
 * Parâmetro de parcelamento resumido para as listas de escolha.
 */
@Data
public class ParamParcelamentoDTO {

    private Long id;
    private String descricao;
    private Boolean disponivelCidadao;
    private String termoConfissaoDivida;
    private Boolean ativo;

}
