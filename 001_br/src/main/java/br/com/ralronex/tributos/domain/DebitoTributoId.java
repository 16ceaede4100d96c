/*
 * Seven-part composite key of a DebitoTributo, with every part marked required for bean
 * validation. Equality and hash code cover all seven parts. of copies them from a
 * DebitoParcelaTributo.
 */
package br.com.ralronex.tributos.domain;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.validation.constraints.NotNull;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Embeddable
@Getter
@Setter
@EqualsAndHashCode(of = {"entidade", "exercicio", "tipoCadastro", "cadastroGeral", "divida", "subDivida", "tributo"})
public class DebitoTributoId implements Serializable {

    @NotNull(message = "Entidade é obrigatório na Débito Tributo")
    private Long entidade;

    @NotNull(message = "Exercício vigente é obrigatório na Débito Tributo")
    private Long exercicio;

    @NotNull(message = "Tipo Cadastro é obrigatório para a Débito Tributo")
    private Long tipoCadastro;

    @NotNull(message = "Cadastro Geral é obrigatório para a Débito Tributo")
    private Long cadastroGeral;

    // Stored in column guiarecolhimento, the column the join mappings of both entities name.
    @NotNull(message = "Dívida é obrigatório para a Débito Tributo")
    @Column(name = "guiarecolhimento")
    private Long divida;

    @NotNull(message = "Subdivida é obrigatório para a Débito Tributo")
    private Long subDivida;

    // The only text part, stored in column receita. It is also the only part DebitoTributo.of
    // fills.
    @NotNull(message = "Tributo é obrigatório para a Débito Tributo")
    @Column(name = "receita")
    private String tributo;

    // Copies the seven parts one to one with no checks. A null on the parcela side stays null here
    // and would fail the NotNull rules when validation runs.
    public static DebitoTributoId of(DebitoParcelaTributo debitoParcelaTributo) {
        DebitoTributoId debitoTributoId = new DebitoTributoId();
        debitoTributoId.setEntidade(debitoParcelaTributo.getEntidade());
        debitoTributoId.setExercicio(debitoParcelaTributo.getExercicio());
        debitoTributoId.setTipoCadastro(debitoParcelaTributo.getTipoCadastro());
        debitoTributoId.setCadastroGeral(debitoParcelaTributo.getCadastroGeral());
        debitoTributoId.setDivida(debitoParcelaTributo.getDivida());
        debitoTributoId.setSubDivida(debitoParcelaTributo.getSubDivida());
        debitoTributoId.setTributo(debitoParcelaTributo.getTributo());
        return debitoTributoId;
    }

}
