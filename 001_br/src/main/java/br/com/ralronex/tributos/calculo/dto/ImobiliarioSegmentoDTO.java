/*
 * Holds the segment's type, areas and status flags for scripts to read. Equality and hash code use
 * only idsegmento and ignore the superclass fields, so two instances for the same segment are
 * equal even if other values differ. Every field but the id carries an auto-completion label.
 */
package br.com.ralronex.tributos.calculo.dto;

import br.com.ralronex.tributos.calculo.annotations.AutoCompleteDetail;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Segment of a real-estate cadastro as the calculation script sees it (segmento.campo). Fields are
 * public so the compiled script can read them directly.
 */
@Getter
@Setter
@EqualsAndHashCode(of = "idsegmento", callSuper = false)
@ToString
public class ImobiliarioSegmentoDTO extends CadastroDTO {

    /**
     * The identity used by equals and hashCode; it has no label, so auto-completion does not offer
     * it.
     */
    public Long idsegmento;
    /**
     * Yes/no state is kept as the text S or N, so scripts compare strings, not booleans.
     */
    @AutoCompleteDetail(label = "Segmento principal (S/N)")
    public String principal;
    @AutoCompleteDetail(label = "Sequência do segmento")
    public Long sequencia;
    @AutoCompleteDetail(label = "Tipo do segmento")
    public Long tiposegmento;
    @AutoCompleteDetail(label = "Descrição do tipo do segmento")
    public String descricaotiposegmento;
    /**
     * The three areas are separate values; nothing here derives one from the others.
     */
    @AutoCompleteDetail(label = "Área construída")
    public Double areaconstruida;
    @AutoCompleteDetail(label = "Área coberta")
    public Double areacoberta;
    @AutoCompleteDetail(label = "Área descoberta")
    public Double areadescoberta;
    @AutoCompleteDetail(label = "Situação do segmento lança imposto (S/N)")
    public String lancaimposto;
    @AutoCompleteDetail(label = "Situação do segmento regular (S/N)")
    public String situacaoregular;
}
