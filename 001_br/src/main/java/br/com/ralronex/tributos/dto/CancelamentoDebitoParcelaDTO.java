/*
 * Builds a flat record of one cancelled debt installment from one of two sources: a cancellation
 * item, which supplies the installment key, amounts, reversal data and motive, or a contentious
 * debt plus one of its installments, which supplies only the identifying key. Lombok @Data
 * generates the accessors, equals, hashCode and toString. equalsCancelamentoDebitoItem then
 * matches a built DTO back against an item by the installment's seven key parts.
 */
package br.com.ralronex.tributos.dto;

import br.com.ralronex.tributos.domain.ContenciosoDebito;
import br.com.ralronex.tributos.domain.ContenciosoDebitoParcela;
import br.com.ralronex.tributos.domain.DebitoParcelaTributo;
import br.com.ralronex.tributos.domain.cancelamento.CancelamentoDebitoItem;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Objects;

import lombok.Data;

import org.apache.commons.lang3.ObjectUtils;
import org.springframework.util.Assert;

@Data
public class CancelamentoDebitoParcelaDTO {

    private Long idDebito;
    private Long entidade;
    private Long exercicio;
    private Long tipoCadastro;
    private Long cadastroGeral;
    private Long divida;
    private Long subDivida;
    private Long parcela;
    /**
     * Amounts start at zero, so a DTO from the contentious-debt factory, which never sets them,
     * carries zeros instead of nulls; the item factory copies valor as-is but defaults the other
     * three.
     */
    private BigDecimal valor = BigDecimal.ZERO;
    private BigDecimal valorJuros = BigDecimal.ZERO;
    private BigDecimal valorMulta = BigDecimal.ZERO;
    private BigDecimal valorCorrecao = BigDecimal.ZERO;
    private SituacaoLegal situacaoLegal;
    /**
     * Starts as FALSE, but the item factory overwrites it with whatever the item holds.
     */
    private Boolean estornado = Boolean.FALSE;
    private LocalDate dataEstorno;
    private String usuarioEstorno;
    private String programaEstorno;
    private Long exercicioProcesso;
    private Long idProcesso;
    private String observacao;
    private Long motivoEstorno;
    private String motivoEstornoDescricao;

    public static CancelamentoDebitoParcelaDTO from(CancelamentoDebitoItem cancelamentoDebitoItem) {
        // Each assert guards one link of the chain that later getters walk, so a missing link
        // fails with its own message before any field is set. Spring's Assert throws
        // IllegalArgumentException.
        Assert.notNull(cancelamentoDebitoItem, "Erro ao fazer a conversão de dados: Itens do cancelamento está nulo");
        Assert.notNull(cancelamentoDebitoItem.getId(),
                "Erro ao fazer a conversão de dados: Entidade PK no item está nula");
        Assert.notNull(cancelamentoDebitoItem.getId().getCancelamentoDebito(),
                "Erro ao fazer a conversão de dados: Entidade do cancelamento no item está nulo");
        Assert.notNull(cancelamentoDebitoItem.getId().getDebitoParcelaTributo(),
                "Erro ao fazer a conversão de dados: Dados do débito estão nulos no item do cancelamento");
        var dto = new CancelamentoDebitoParcelaDTO();

        // entidade is read from the cancellation's own key, while the other key parts come from
        // the installment tax record.
        dto.setEntidade(cancelamentoDebitoItem.getId().getCancelamentoDebito().getId().getEntidade());
        dto.setExercicio(cancelamentoDebitoItem.getId().getDebitoParcelaTributo().getExercicio());
        dto.setIdDebito(cancelamentoDebitoItem.getId().getDebitoParcelaTributo().getIdDebito());
        dto.setTipoCadastro(cancelamentoDebitoItem.getId().getDebitoParcelaTributo().getTipoCadastro());
        dto.setCadastroGeral(cancelamentoDebitoItem.getId().getDebitoParcelaTributo().getCadastroGeral());
        dto.setDivida(cancelamentoDebitoItem.getId().getDebitoParcelaTributo().getDivida());
        dto.setSubDivida(cancelamentoDebitoItem.getId().getDebitoParcelaTributo().getSubDivida());
        dto.setParcela(cancelamentoDebitoItem.getId().getDebitoParcelaTributo().getParcela());

        dto.setValor(cancelamentoDebitoItem.getValor());
        // A null juros, multa or correção becomes zero, e.g. a null getValorMulta() yields
        // valorMulta = 0.
        dto.setValorJuros(ObjectUtils.defaultIfNull(cancelamentoDebitoItem.getValorJuros(), BigDecimal.ZERO));
        dto.setValorMulta(ObjectUtils.defaultIfNull(cancelamentoDebitoItem.getValorMulta(), BigDecimal.ZERO));
        dto.setValorCorrecao(ObjectUtils.defaultIfNull(cancelamentoDebitoItem.getValorCorrecao(), BigDecimal.ZERO));
        dto.setSituacaoLegal(cancelamentoDebitoItem.getSituacaoLegal());

        dto.setEstornado(cancelamentoDebitoItem.getEstornado());
        dto.setDataEstorno(cancelamentoDebitoItem.getDataEstorno());
        dto.setUsuarioEstorno(cancelamentoDebitoItem.getUsuarioEstorno());
        dto.setProgramaEstorno(cancelamentoDebitoItem.getProgramaEstorno());
        dto.setExercicioProcesso(cancelamentoDebitoItem.getExercicioProcesso());
        dto.setIdProcesso(cancelamentoDebitoItem.getIdProcesso());
        dto.setObservacao(cancelamentoDebitoItem.getObservacao());
        // Both motive fields come from getMotivoDesconto(); when it is null, motivoEstorno and
        // motivoEstornoDescricao both stay null.
        dto.setMotivoEstorno(Objects.nonNull(cancelamentoDebitoItem.getMotivoDesconto())
                ? cancelamentoDebitoItem.getMotivoDesconto().getId()
                : null);
        dto.setMotivoEstornoDescricao(Objects.nonNull(cancelamentoDebitoItem.getMotivoDesconto())
                ? cancelamentoDebitoItem.getMotivoDesconto().getDescricao()
                : null);
        return dto;
    }

    /**
     * Compares entidade, exercicio, tipoCadastro, cadastroGeral, divida, subDivida and parcela;
     * idDebito is not compared. equals is called on the item's values, so a null key part on the
     * item throws NullPointerException, while a null field on this DTO just yields false. entidade
     * is checked against the installment record, whereas from(CancelamentoDebitoItem) filled it
     * from the cancellation key.
     */
    public Boolean equalsCancelamentoDebitoItem(CancelamentoDebitoItem item) {
        DebitoParcelaTributo debitoParcelaTributo = item.getId().getDebitoParcelaTributo();
        return debitoParcelaTributo.getEntidade().equals(entidade)
                && debitoParcelaTributo.getExercicio().equals(exercicio)
                && debitoParcelaTributo.getTipoCadastro().equals(tipoCadastro)
                && debitoParcelaTributo.getCadastroGeral().equals(cadastroGeral)
                && debitoParcelaTributo.getDivida().equals(divida)
                && debitoParcelaTributo.getSubDivida().equals(subDivida)
                && debitoParcelaTributo.getParcela().equals(parcela);
    }

    /**
     * Fills only idDebito, taken from the contentious debt, and the key parts, taken from the
     * installment's id. tipoCadastro is unwrapped through getValue(). There are no null checks
     * here, so amounts stay zero and estornado stays FALSE.
     */
    public static CancelamentoDebitoParcelaDTO from(ContenciosoDebito debitosContencioso,
            ContenciosoDebitoParcela parcela) {
        CancelamentoDebitoParcelaDTO cancelamentoParcelaDTO = new CancelamentoDebitoParcelaDTO();

        cancelamentoParcelaDTO.setIdDebito(debitosContencioso.getIdDebito());
        cancelamentoParcelaDTO.setEntidade(parcela.getId().getEntidade());
        cancelamentoParcelaDTO.setExercicio(parcela.getId().getExercicio());
        cancelamentoParcelaDTO.setTipoCadastro(parcela.getId().getTipoCadastro().getValue());
        cancelamentoParcelaDTO.setCadastroGeral(parcela.getId().getCadastroGeral());
        cancelamentoParcelaDTO.setDivida(parcela.getId().getDivida());
        cancelamentoParcelaDTO.setSubDivida(parcela.getId().getSubDivida());
        cancelamentoParcelaDTO.setParcela(parcela.getId().getParcela());

        return cancelamentoParcelaDTO;
    }
}
