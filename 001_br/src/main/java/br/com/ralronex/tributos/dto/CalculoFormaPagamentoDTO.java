package br.com.ralronex.tributos.dto;

import br.com.ralronex.tributos.calculo.domain.Calculo;
import br.com.ralronex.tributos.calculo.domain.CalculoFormaPagamento;
import br.com.ralronex.tributos.domain.DividaFormaPagamento;
import br.com.ralronex.tributos.domain.TipoFormaPagamento;

import java.time.LocalDate;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * Forma de pagamento de uma dívida que o cálculo pode usar ao gerar os carnês. id é o da
 * DividaFormaPagamento; a igualdade usa id, dívida e forma de pagamento.
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(of = {"id", "divida", "formaPagamento"})
public class CalculoFormaPagamentoDTO {

    private Long id;
    private Long divida;
    private String descricaoDivida;
    private Long formaPagamento;
    private String descricaoFormaPagamento;
    private TipoFormaPagamento tipoFormaPagamento;
    private LocalDate vencimento;

    public static CalculoFormaPagamentoDTO of(DividaFormaPagamento dividaFormaPagamento) {
        CalculoFormaPagamentoDTO dto = new CalculoFormaPagamentoDTO();
        dto.setId(dividaFormaPagamento.getId());
        dto.setDivida(dividaFormaPagamento.getDivida().getDivida());
        dto.setDescricaoDivida(dividaFormaPagamento.getDivida().getDescricao());
        dto.setFormaPagamento(dividaFormaPagamento.getFormaPagamento().getId());
        dto.setDescricaoFormaPagamento(dividaFormaPagamento.getFormaPagamento().getDescricao());
        dto.setTipoFormaPagamento(dividaFormaPagamento.getFormaPagamento().getTipoFormaPagamento());
        dto.setVencimento(dividaFormaPagamento.getVencimento());
        return dto;
    }

    /**
     * The DividaFormaPagamento is a new instance holding only the id, so it works as a reference.
     */
    public CalculoFormaPagamento toEntity(Calculo calculo) {
        DividaFormaPagamento dividaFormaPagamento = new DividaFormaPagamento();
        dividaFormaPagamento.setId(id);

        CalculoFormaPagamento calculoFormaPagamento = new CalculoFormaPagamento();
        calculoFormaPagamento.setCalculo(calculo);
        calculoFormaPagamento.setDividaFormaPagamento(dividaFormaPagamento);
        return calculoFormaPagamento;
    }
}
