/*
 * Audit row in tribcertidaodividaativahistorico, one per recorded operation on a certidão held as
 * a Documento. Each row carries the time, the user's name and CPF/CNPJ, and the operation. It also
 * has slots for a person, a cancellation note, and a debt parcela and tributo with four amount
 * components before and after. None of these slots has a default, so any of them may be null.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.tributos.enums.CertidaoDividaAtivaHistoricoOperacaoEnum;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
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
 * Operação feita numa certidão de dívida ativa (inclusão de pessoa, cancelamento, remoção de débito,
 * atualização de valores), com quem a fez e os valores antes e depois.
 */
@Getter
@Setter
@EqualsAndHashCode(of = "id")
@ToString(of = {"id", "operacao"})
@Entity
@Table(name = "tribcertidaodividaativahistorico")
public class CertidaoDividaAtivaHistorico implements EloEntity<Long>, Serializable {

    @Id
    @Column(name = "idkey")
    @EloSequence
    private Long id;

    // Excluded from JSON and loaded lazily, so serializing a history entry does not include the
    // document.
    @JsonIgnore
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "TRIBDOCUMENTO_IDKEY")
    private Documento documento;

    private LocalDateTime data;

    @Length(max = 250)
    private String nomeUsuario;

    @Length(max = 20)
    private String cpfCnpjUsuario;

    // Stored as the constant's name in a column of at most 30 characters, so renaming a constant
    // leaves existing rows unreadable.
    @Enumerated(EnumType.STRING)
    @Column(length = 30)
    private CertidaoDividaAtivaHistoricoOperacaoEnum operacao;

    @ManyToOne
    @JoinColumn(name = "pessoa")
    private Pessoa pessoa;

    @Length(max = 4000)
    private String observacaoCancelamento;

    private Long idDebito;

    // Field tributo maps to the receita column.
    @Column(name = "receita")
    private String tributo;

    private Long parcela;

    // The four Anterior amounts pair with the four Atualizado amounts component by component: base
    // value, multa, juros and correção.
    private BigDecimal valorAnterior;

    private BigDecimal valorMultaAnterior;

    private BigDecimal valorJurosAnterior;

    private BigDecimal valorCorrecaoAnterior;

    private BigDecimal valorAtualizado;

    private BigDecimal valorMultaAtualizado;

    private BigDecimal valorJurosAtualizado;

    private BigDecimal valorCorrecaoAtualizado;

}
