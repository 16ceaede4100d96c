/*
 * Stores one debt row found by a ConsultaDebito, in consultadebitoitem. The static factory of
 * copies every field of a DebitoConstituidoItemDTO into a new item and attaches it to the given
 * query. The returned item is unsaved and its id is left unset.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.tributos.dto.DebitoConstituidoItemDTO;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.hibernate.validator.constraints.Length;

/**
 * Parcela-tributo encontrada por uma consulta de débitos, com os valores na data de referência.
 */
@Getter
@Setter
@EqualsAndHashCode(of = "id")
@ToString(of = "id")
@Entity
@Table(name = "consultadebitoitem")
public class ConsultaDebitoItem implements EloEntity<Long>, Serializable {

    @Id
    @Column(name = "id")
    @EloSequence
    private Long id;

    /**
     * Many items point to one query; the reference loads lazily and is kept out of JSON.
     */
    @JsonIgnore
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idconsultadebito", referencedColumnName = "id")
    private ConsultaDebito consultaDebito;

    private Long idDebito;

    private Long entidade;

    private Long exercicio;

    private Long tipoCadastro;

    private Long cadastroGeral;

    private Long pessoa;

    private Long divida;

    private Long subDivida;

    private Long parcela;

    /**
     * Column iddebitotributo, kept separately from idDebito.
     */
    @Column(name = "iddebitotributo")
    private Long idDebitoTributo;

    @Length(max = 20)
    private String tributo;

    private Long tipoTributo;

    private Long situacaoLegal;

    private LocalDate dataVencimento;

    /**
     * Amounts default to zero, but of overwrites each one with the DTO's value, so a null in the
     * DTO ends up as null here.
     */
    private BigDecimal valorOriginal = BigDecimal.ZERO;

    private BigDecimal valor = BigDecimal.ZERO;

    private BigDecimal valorJuros = BigDecimal.ZERO;

    private BigDecimal valorMulta = BigDecimal.ZERO;

    private BigDecimal valorCorrecao = BigDecimal.ZERO;

    private BigDecimal valorLiquido = BigDecimal.ZERO;

    /**
     * The item of the consulta for one debt tributo as calculated.
     */
    public static ConsultaDebitoItem of(DebitoConstituidoItemDTO debito, ConsultaDebito consultaDebito) {
        // A fresh instance, so the id is never set here.
        final ConsultaDebitoItem item = new ConsultaDebitoItem();
        // The parent comes from the argument, not from the DTO; passing null leaves the item
        // without a query.
        item.setConsultaDebito(consultaDebito);
        item.setIdDebito(debito.getIdDebito());
        item.setEntidade(debito.getEntidade());
        item.setExercicio(debito.getExercicio());
        item.setTipoCadastro(debito.getTipoCadastro());
        item.setCadastroGeral(debito.getCadastroGeral());
        item.setPessoa(debito.getPessoa());
        item.setDivida(debito.getDivida());
        item.setSubDivida(debito.getSubDivida());
        item.setParcela(debito.getParcela());
        item.setIdDebitoTributo(debito.getIdDebitoTributo());
        item.setTributo(debito.getTributo());
        item.setTipoTributo(debito.getTipoTributo());
        item.setSituacaoLegal(debito.getSituacaoLegal());
        item.setDataVencimento(debito.getDataVencimento());
        // Copies the six amounts one for one, with no rounding or recalculation. For example,
        // valorLiquido is taken as given and is not summed from the others.
        item.setValorOriginal(debito.getValorOriginal());
        item.setValor(debito.getValor());
        item.setValorJuros(debito.getValorJuros());
        item.setValorMulta(debito.getValorMulta());
        item.setValorCorrecao(debito.getValorCorrecao());
        item.setValorLiquido(debito.getValorLiquido());
        return item;
    }
}
