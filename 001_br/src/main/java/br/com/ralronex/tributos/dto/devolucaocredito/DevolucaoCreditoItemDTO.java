/*
 * Turns domain objects into flat refund-item views with plain ids and values. One factory copies a
 * stored refund item. The other factory and the instance method build a new item from a payment,
 * refunding the full amount paid with no correction. Lombok supplies accessors, equality and
 * hashing over every field, toString and the empty constructor that each builder starts from.
 */
package br.com.ralronex.tributos.dto.devolucaocredito;

import br.com.ralronex.tributos.domain.CadastroGeral;
import br.com.ralronex.tributos.domain.Pagamento;
import br.com.ralronex.tributos.domain.TipoCadastro;
import br.com.ralronex.tributos.domain.devolucaocredito.DevolucaoCreditoItem;

import java.math.BigDecimal;
import java.util.Optional;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@NoArgsConstructor
@EqualsAndHashCode
@ToString
public class DevolucaoCreditoItemDTO {

    private Long sequenciaItem;
    private TipoCadastro tipoCadastro;
    private Long entidade;
    private String nomeCadastro;
    private Long cadastroGeral;
    private Long creditoContribuinte;
    private Long exercicioCreditoContribuinte;
    private Long pagamento;
    private Long exercicioPagamento;
    private BigDecimal valorDevolucao;
    private BigDecimal valorCorrecao;
    private BigDecimal valorCorrigido;

    /**
     * Registration, credit and payment may each be null; a missing one leaves its DTO fields null.
     * A present registration must carry a person.
     */
    public static DevolucaoCreditoItemDTO from(DevolucaoCreditoItem devolucaoCreditoItem) {
        DevolucaoCreditoItemDTO devolucaoCreditoItemDTO = new DevolucaoCreditoItemDTO();
        Optional.ofNullable(devolucaoCreditoItem.getCadastroGeral()).ifPresent(cadastro -> {
            devolucaoCreditoItemDTO.setTipoCadastro(cadastro.getTipoCadastro());
            devolucaoCreditoItemDTO.setCadastroGeral(cadastro.getCadastroGeral());
            devolucaoCreditoItemDTO.setNomeCadastro(cadastro.getPessoa().getNome());
        });

        Optional.ofNullable(devolucaoCreditoItem.getCreditoContribuinte()).ifPresent(credito -> {
            devolucaoCreditoItemDTO.setCreditoContribuinte(credito.getId().getCreditoContribuinte());
            devolucaoCreditoItemDTO.setExercicioCreditoContribuinte(credito.getId().getExercicio());
        });

        Optional.ofNullable(devolucaoCreditoItem.getPagamento()).ifPresent(pagamento -> {
            devolucaoCreditoItemDTO.setPagamento(pagamento.getId().getPagamento());
            devolucaoCreditoItemDTO.setExercicioPagamento(pagamento.getId().getExercicioPagamento());

        });

        // Entity and amounts are copied as they are, so null values pass through.
        devolucaoCreditoItemDTO.setEntidade(devolucaoCreditoItem.getEntidade());

        devolucaoCreditoItemDTO.setValorDevolucao(devolucaoCreditoItem.getValorDevolucao());
        devolucaoCreditoItemDTO.setValorCorrecao(devolucaoCreditoItem.getValorCorrecao());
        devolucaoCreditoItemDTO.setValorCorrigido(devolucaoCreditoItem.getValorCorrigido());
        // The item id is not wrapped in Optional, so the item must have an id or a
        // NullPointerException is thrown here.
        devolucaoCreditoItemDTO.setSequenciaItem(devolucaoCreditoItem.getId().getSequenciaItem());

        return devolucaoCreditoItemDTO;
    }

    /**
     * Registration and holder name come through payment, its boleto link and the boleto, so none
     * of these may be null. Sequence and credit fields stay null.
     */
    public static DevolucaoCreditoItemDTO from(Pagamento pagamento) {
        final DevolucaoCreditoItemDTO devolucao = new DevolucaoCreditoItemDTO();
        devolucao.setPagamento(pagamento.getId().getPagamento());
        devolucao.setCadastroGeral(pagamento.getPagamentoBoleto().getBoleto().getCadastroGeral().getCadastroGeral());
        devolucao.setTipoCadastro(pagamento.getPagamentoBoleto().getBoleto().getCadastroGeral().getTipoCadastro());
        devolucao.setValorDevolucao(pagamento.getValorPago());
        devolucao.setEntidade(pagamento.getId().getEntidade());
        // Paid 150.00 gives valorDevolucao 150.00, valorCorrecao 0 and valorCorrigido 150.00.
        devolucao.setValorCorrecao(BigDecimal.ZERO);
        devolucao.setValorCorrigido(pagamento.getValorPago());
        devolucao.setExercicioPagamento(pagamento.getId().getExercicioPagamento());
        devolucao.setNomeCadastro(pagamento.getPagamentoBoleto().getBoleto().getCadastroGeral().getPessoa().getNome());
        return devolucao;
    }

    /**
     * Unlike from(Pagamento), registration, type and entity come from the arguments rather than
     * the payment's boleto. The numeric type code goes through TipoCadastro.fromValue. This
     * instance's fields are neither read nor changed; a new item is returned.
     */
    public DevolucaoCreditoItemDTO getPagamentoItem(Pagamento pagamento, CadastroGeral cadastroGeral, Long tipoCadastro, Long entidade) {
        DevolucaoCreditoItemDTO item = new DevolucaoCreditoItemDTO();
        item.setPagamento(pagamento.getId().getPagamento());
        item.setCadastroGeral(cadastroGeral.getCadastroGeral());
        item.setTipoCadastro(TipoCadastro.fromValue(tipoCadastro));
        item.setValorDevolucao(pagamento.getValorPago());
        item.setEntidade(entidade);
        // As in from(Pagamento), no correction is applied, so the corrected value equals the
        // amount paid.
        item.setValorCorrecao(BigDecimal.ZERO);
        item.setValorCorrigido(pagamento.getValorPago());
        item.setExercicioPagamento(pagamento.getId().getExercicioPagamento());
        item.setNomeCadastro(cadastroGeral.getPessoa().getNome());
        return item;
    }
}
