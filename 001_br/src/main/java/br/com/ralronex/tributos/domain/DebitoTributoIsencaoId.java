/*
 * Embeddable composite key whose eight Long and String parts must all be non-null; Lombok's @Data
 * builds equals and hashCode from every field, which the persistence provider uses to compare
 * keys.
 */
package br.com.ralronex.tributos.domain;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.validation.constraints.NotNull;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Embeddable
@NoArgsConstructor
public class DebitoTributoIsencaoId implements Serializable {

    @NotNull(message = "Entidade é obrigatório na Débito Tríbuto")
    private Long entidade;

    @NotNull(message = "Exercício vigente é obrigatório na Débito Tríbuto")
    private Long exercicio;

    @NotNull(message = "Tipo Cadastro é obrigatório para a Débito Tríbuto")
    private Long tipoCadastro;

    @NotNull(message = "Cadastro Geral é obrigatório para a Débito Tríbuto")
    private Long cadastroGeral;

    /**
     * Stored in column guiarecolhimento, and tributo below in column receita; the other fields
     * keep their default column names.
     */
    @NotNull(message = "Dívida é obrigatório para a Débito Tríbuto")
    @Column(name = "guiarecolhimento")
    private Long divida;

    @NotNull(message = "Subdivida é obrigatório para a Débito Tríbuto")
    private Long subDivida;

    @NotNull(message = "Tributo é obrigatório para a Débito Tríbuto")
    @Column(name = "receita")
    private String tributo;

    @NotNull(message = "Isencao é obrigatória para Débito Tributo Isencao")
    private Long isencao;
}
