/*
 * Unlike the segment and testada views, this class uses @Data and does not extend CadastroDTO, so
 * equals and hashCode compare every field. The fields are public and also have Lombok accessors.
 * Each field carries an auto-completion label.
 */
package br.com.ralronex.tributos.calculo.dto;

import br.com.ralronex.tributos.calculo.annotations.AutoCompleteDetail;

import lombok.Data;

/**
 * Generic frontage of a real-estate cadastro, as the calculation script sees it
 * (testadagenerica.campo).
 */
@Data
public class ImobiliarioTestadaGenericaDTO {

    @AutoCompleteDetail(label = "Código da testada genérica")
    public Long codigotestadagenerica;
    @AutoCompleteDetail(label = "Código da cidade da testada genérica")
    public Long cidade;
    @AutoCompleteDetail(label = "Código do logradouro da testada genérica")
    public Long logradouro;
    @AutoCompleteDetail(label = "Tamanho da testada genérica")
    public Double tamanho;
    @AutoCompleteDetail(label = "Profundidade da testada genérica")
    public Double profundidade;
    @AutoCompleteDetail(label = "Face da testada genérica")
    public String face;
    @AutoCompleteDetail(label = "Valor do m² da testada genérica")
    public Double valorm2;
    /**
     * The number is text, so it may hold values that are not purely numeric.
     */
    @AutoCompleteDetail(label = "Número da testada genérica")
    public String numero;
}
