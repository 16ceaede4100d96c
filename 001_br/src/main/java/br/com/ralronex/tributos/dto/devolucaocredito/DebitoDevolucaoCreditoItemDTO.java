/*
 * Holds one debit row that a credit refund can be set against: registration, debt and installment
 * keys, tax code and text, two link ids and the remaining balance. Lombok adds accessors and an
 * empty constructor.
 */
package br.com.ralronex.tributos.dto.devolucaocredito;

import java.math.BigDecimal;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class DebitoDevolucaoCreditoItemDTO {

    /**
     * No access modifier, so classes in this package can read and write these fields directly as
     * well as through the Lombok accessors.
     */
    Long entidade;
    Long exercicio;
    Long tipoCadastro;
    Long cadastroGeral;
    Long divida;
    Long subDivida;
    Long parcela;
    String tributo;
    String descricao;
    Long idDebitoParcelaReceita;
    Long idPagamentoBloqueto;
    BigDecimal saldo;

    /**
     * Assigns all twelve arguments in field order without checks; because most are Long, swapping
     * two arguments still compiles.
     */
    public DebitoDevolucaoCreditoItemDTO(Long entidade, Long exercicio, Long tipoCadastro, Long cadastroGeral, Long divida, Long subDivida, Long parcela, String tributo, String descricao, Long idDebitoParcelaReceita, Long idPagamentoBloqueto, BigDecimal saldo) {
        this.entidade = entidade;
        this.exercicio = exercicio;
        this.tipoCadastro = tipoCadastro;
        this.cadastroGeral = cadastroGeral;
        this.divida = divida;
        this.subDivida = subDivida;
        this.parcela = parcela;
        this.tributo = tributo;
        this.descricao = descricao;
        this.idDebitoParcelaReceita = idDebitoParcelaReceita;
        this.idPagamentoBloqueto = idPagamentoBloqueto;
        this.saldo = saldo;
    }
}
