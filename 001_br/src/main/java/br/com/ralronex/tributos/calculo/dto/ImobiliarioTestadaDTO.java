/*
 * Holds a frontage's location codes and its per-m² land values for one exercise. Equality and hash
 * code use only idlogradourotestada and ignore the superclass fields. Location parts such as
 * distrito, setor, quadra and lado are text, while cidade and logradouro are numeric codes. Every
 * field but the id carries an auto-completion label.
 */
package br.com.ralronex.tributos.calculo.dto;

import br.com.ralronex.tributos.calculo.annotations.AutoCompleteDetail;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Frontage (logradouro testada) of a real-estate cadastro with its values for the exercise, as the
 * calculation script sees it (testada.campo).
 */
@Getter
@Setter
@EqualsAndHashCode(of = "idlogradourotestada", callSuper = false)
@ToString
public class ImobiliarioTestadaDTO extends CadastroDTO {

    /**
     * The identity used by equals and hashCode; it has no label, so auto-completion does not offer
     * it.
     */
    public Long idlogradourotestada;
    @AutoCompleteDetail(label = "Distrito da testada")
    public String distrito;
    @AutoCompleteDetail(label = "Setor da testada")
    public String setor;
    @AutoCompleteDetail(label = "Código da cidade da testada")
    public Long cidade;
    @AutoCompleteDetail(label = "Código do logradouro da testada")
    public Long logradouro;
    @AutoCompleteDetail(label = "Quadra da testada")
    public String quadra;
    @AutoCompleteDetail(label = "Face de quadra da testada")
    public String facequadra;
    @AutoCompleteDetail(label = "Lado da testada")
    public String lado;
    @AutoCompleteDetail(label = "Quadra oposta")
    public String quadraoposta;
    @AutoCompleteDetail(label = "Quadrícula da testada")
    public String quadricula;
    /**
     * The year the largura and valor fields below belong to.
     */
    @AutoCompleteDetail(label = "Exercício dos valores da testada")
    public Long exercicio;
    @AutoCompleteDetail(label = "Largura da rua")
    public Double largurarua;
    /**
     * Standard, ITBI and other m² land values are kept apart so a script can pick the one its tax
     * needs.
     */
    @AutoCompleteDetail(label = "Valor do m² do terreno")
    public Double valorterreno;
    @AutoCompleteDetail(label = "Valor do m² do terreno para ITBI")
    public Double valorterrenoitbi;
    @AutoCompleteDetail(label = "Outro valor do m² do terreno")
    public Double valorterrenooutro;
}
