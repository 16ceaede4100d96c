/*
 * JPA entity mapped to table loteitemintegracaocontabil that holds one row of tax amounts,
 * deductions and identifiers, with Lombok generating its accessors. The static factory builds a
 * new instance by copying identifiers from a LoteItemPagamentoIntegracaoContabilDTO. The amounts,
 * tax classification, deduction operation type and principal flag come from the caller instead.
 */
package br.com.ralronex.tributos.domain.integracaocontabil;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.converter.BooleanToStringConverter;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.tributos.domain.TipoOperacaoTce;
import br.com.ralronex.tributos.dto.ClassificacaoTributo;
import br.com.ralronex.tributos.dto.integracaocontabil.LoteItemPagamentoIntegracaoContabilDTO;

import java.math.BigDecimal;

import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.AccessLevel;
import lombok.Data;
import lombok.experimental.FieldDefaults;

@FieldDefaults(level = AccessLevel.PRIVATE)
@Data
@Table(name = "loteitemintegracaocontabil")
@Entity
public class LoteItemIntegracaoContabil implements EloEntity<Long> {

    @Id
    @EloSequence(applyOnMerge = true, sequenceName = "seq_loteitemintegracaocontabil")
    private Long id;
    private Long idDebito;
    private Long pessoa;
    private Long idTributo;
    private Long situacaoLegal;
    private Long idMotivoDeducao;

    /**
     * Stored as the enum type, while the factory receives it as a String and converts it.
     */
    private ClassificacaoTributo classificacaoTributo;

    /**
     * Persisted through BooleanToStringConverter rather than as a native boolean column, so the
     * column holds that converter's text form.
     */
    @Convert(converter = BooleanToStringConverter.class)
    private Boolean tributoPrincipal;

    private BigDecimal valorTributo;

    private BigDecimal valorDeducao;

    private Long tipoTributo;

    /**
     * The join column idtipooperacaodeducao is matched against idtipooperacaotce on the
     * TipoOperacaoTce side.
     */
    @ManyToOne
    @JoinColumn(name = "idtipooperacaodeducao", referencedColumnName = "idtipooperacaotce")
    private TipoOperacaoTce tipoOperacaoDeducao;

    private Long idDebitoParcelaReceita;

    /**
     * Because the amounts, classification and deduction type are separate arguments, one DTO item
     * can yield several entities that share its identifiers but differ in these values.
     */
    public static LoteItemIntegracaoContabil of(LoteItemPagamentoIntegracaoContabilDTO item,
                                                String classificacaoTributo,
                                                BigDecimal valorTributo,
                                                BigDecimal valorDeducao, TipoOperacaoTce tipoOperacaoDeducao, Boolean tributoPrincipal) {
        LoteItemIntegracaoContabil loteItemIntegracaoContabil = new LoteItemIntegracaoContabil();
        loteItemIntegracaoContabil.setIdDebito(item.getIdDebito());
        loteItemIntegracaoContabil.setPessoa(item.getPessoa());
        loteItemIntegracaoContabil.setIdTributo(item.getIdTributo());
        // The classification string goes through ClassificacaoTributo.fromValue, so the caller
        // passes its textual value, not the enum.
        loteItemIntegracaoContabil.setClassificacaoTributo(ClassificacaoTributo.fromValue(classificacaoTributo));
        loteItemIntegracaoContabil.setSituacaoLegal(item.getSituacaoLegal());
        loteItemIntegracaoContabil.setIdMotivoDeducao(item.getIdMotivoDeducao());
        loteItemIntegracaoContabil.setTipoOperacaoDeducao(tipoOperacaoDeducao);
        loteItemIntegracaoContabil.setValorTributo(valorTributo);
        loteItemIntegracaoContabil.setValorDeducao(valorDeducao);
        loteItemIntegracaoContabil.setTipoTributo(item.getTipoTributo());
        loteItemIntegracaoContabil.setTributoPrincipal(tributoPrincipal);
        loteItemIntegracaoContabil.setIdDebitoParcelaReceita(item.getIdDebitoParcelaReceita());
        // The returned entity has no id set, since the factory never assigns one.
        return loteItemIntegracaoContabil;
    }
}
