/*
 * Holds the seven-part key of a debt parcela, built field by field or through the two from
 * factories, one for a CDA item and one for an acréscimo-calculation DTO. @Data gives value
 * equality over every field, so keys built from different sources compare equal when their values
 * match. Each field is @NotNull, so a source that leaves a part null yields a key that fails bean
 * validation.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.tributos.dto.acrescimo.CalculaAcrescimoBaseDTO;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Chave da parcela de um débito: a chave do débito (entidade, exercício, cadastro, dívida e
 * subdívida) e o número da parcela.
 */
@Embeddable
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DebitoParcelaId implements Serializable {

    @NotNull(message = "Entidade é obrigatória na Débito Parcela")
    private Long entidade;

    @NotNull(message = "Exercício é obrigatório na Débito Parcela")
    private Long exercicio;

    @NotNull(message = "Tipo Cadastro é obrigatório na Débito Parcela")
    private Long tipoCadastro;

    @NotNull(message = "Cadastro Geral é obrigatório na Débito Parcela")
    private Long cadastroGeral;

    /**
     * Named divida in code but stored in guiarecolhimento, the column where debts keep the dívida
     * code.
     */
    @NotNull(message = "Dívida é obrigatória na Débito Parcela")
    @Column(name = "guiarecolhimento")
    private Long divida;

    @NotNull(message = "Subdivida é obrigatória na Débito Parcela")
    private Long subDivida;

    @NotNull(message = "Parcela é obrigatória na Débito Parcela")
    private Long parcela;

    /**
     * The parcela a CDA item refers to. The item's exercício do débito is the parcela's exercício.
     */
    public static DebitoParcelaId from(DocumentoItemDividaAtiva item) {
        // Each value is copied as is, so a null part in the item becomes a null part here, caught
        // only when the key is validated.
        return DebitoParcelaId.builder()
            .entidade(item.getId().getEntidade())
            .exercicio(item.getExercicioDebito())
            .tipoCadastro(item.getTipoCadastro())
            .cadastroGeral(item.getCadastroGeral())
            .divida(item.getCodigoDivida())
            .subDivida(item.getSubDivida())
            .parcela(item.getParcela())
            .build();
    }

    public static DebitoParcelaId from(CalculaAcrescimoBaseDTO debito) {
        // A straight field-for-field copy: the DTO names its parts as the key does.
        return DebitoParcelaId.builder()
            .entidade(debito.getEntidade())
            .exercicio(debito.getExercicio())
            .tipoCadastro(debito.getTipoCadastro())
            .cadastroGeral(debito.getCadastroGeral())
            .divida(debito.getDivida())
            .subDivida(debito.getSubDivida())
            .parcela(debito.getParcela())
            .build();
    }
}
