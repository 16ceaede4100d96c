/*
 * Builds a flat view of a Debito through the static from factory. It copies the keys (entity,
 * exercise, cadastro type and code, guide, subdivida, instalment), the launch date, the three
 * flags and the total. Only two values are read indirectly: the debt description through the
 * linked divida, and the cadastro code through getCadastroGeralId.
 */
package br.com.ralronex.tributos.dto.debito;

import br.com.ralronex.tributos.domain.Debito;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Objects;

import lombok.Data;

/**
 * A sub-debt (subdívida) of a debt: the debts of the same cadastro, exercise and divida.
 */
@Data
public class DebitoSubdividaDTO {
    private Long id;
    private Long entidade;
    private Long exercicio;
    private Long tipoCadastro;
    private Long cadastroGeral;
    private Long guiaRecolhimento;
    private String descricaoDivida;
    private Long subDivida;
    private LocalDate dataLancamento;
    private Long numeroParcela;
    private Boolean parcelado;
    private Boolean reparcelado;
    private Boolean constituido;
    private BigDecimal valorTotal;

    public static DebitoSubdividaDTO from(Debito debito) {
        DebitoSubdividaDTO dto = new DebitoSubdividaDTO();
        dto.setId(debito.getId());
        dto.setEntidade(debito.getEntidade());
        dto.setExercicio(debito.getExercicio());
        dto.setTipoCadastro(debito.getTipoCadastro());
        // The cadastro code comes from the entity's getCadastroGeralId, not from a nested cadastro
        // object.
        dto.setCadastroGeral(debito.getCadastroGeralId());
        dto.setGuiaRecolhimento(debito.getGuiaRecolhimento());
        // A debt with no linked divida gets a null description instead of failing.
        dto.setDescricaoDivida(Objects.nonNull(debito.getDivida()) ? debito.getDivida().getDescricao() : null);
        dto.setSubDivida(debito.getSubDivida());
        dto.setDataLancamento(debito.getDataLancamento());
        dto.setNumeroParcela(debito.getNumeroParcela());
        dto.setParcelado(debito.getParcelado());
        dto.setReparcelado(debito.getReparcelado());
        dto.setConstituido(debito.getConstituido());
        // The total is taken as getValorTotalDebito returns it; no revenue is summed here.
        dto.setValorTotal(debito.getValorTotalDebito());
        return dto;
    }
}
