/*
 * Holds a negotiated payment: the cadastro and dates it applies to, the credited convênio, the
 * deduction reason, the user and a note. It also holds the payment generated, the origin parcels
 * abated and the new debits created from partial balances. from builds an unsaved instance from
 * the request parameters and leaves the generated payment and both child lists to be filled later.
 * Both lists cascade every operation and remove orphans, so dropping an element deletes its row
 * when the entity is saved. Equality and hash code use only the id.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.tributos.dto.DadosPagamentoNegociadoDTO;
import br.com.ralronex.tributos.dto.ParametrosPagamentoNegociadoDTO;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.hibernate.validator.constraints.Length;

/**
 * Pagamento negociado: parcelas de um cadastro abatidas total ou parcialmente por um valor pago no
 * convênio, o pagamento gerado para elas e o débito novo com o saldo da parcela parcialmente paga.
 */
@Getter
@Setter
@EqualsAndHashCode(of = "id")
@ToString(of = "id")
@Entity
@Table(name = "tribpagamentonegociado")
public class PagamentoNegociado implements EloEntity<Long>, Serializable {

    @Id
    @Column(name = "pgtonegociado")
    @EloSequence(sequenceName = "S05PGTONEGOCIADO")
    private Long id;

    private Long tipoCadastro;

    private Long cadastroGeral;

    private LocalDate dataReferencia;

    private LocalDate dataCredito;

    @ManyToOne
    @JoinColumn(name = "idconvenio")
    private Convenio convenio;

    @ManyToOne
    @JoinColumn(name = "motivodesconto", referencedColumnName = "motivodesconto")
    private MotivoDeducao motivoDeducao;

    @Length(max = 250)
    private String usuario;

    @Length(max = 4000)
    private String observacao;

    /**
     * Starts at zero, so an instance built by from carries zero rather than null until the
     * new-debit balance is set.
     */
    private BigDecimal valorDebitoNovo = BigDecimal.ZERO;

    /**
     * The payment generated for the abated parcels.
     */
    @ManyToOne
    @JoinColumns({
        // The three columns form Pagamento's composite key. The first is named entidadepagamento
        // here but matches Pagamento's entidade.
        @JoinColumn(name = "entidadepagamento", referencedColumnName = "entidade"),
        @JoinColumn(name = "exerciciopagamento", referencedColumnName = "exercicioPagamento"),
        @JoinColumn(name = "pagamento", referencedColumnName = "pagamento")
    })
    private Pagamento pagamentoGerado;

    /**
     * Mapped by the pagamentoNegociado inside each origin's embedded id, so the origin row owns
     * the foreign key. The origin's setPagamentoNegociado must be called for the link to be
     * stored.
     */
    @OneToMany(mappedBy = "id.pagamentoNegociado", cascade = CascadeType.ALL, orphanRemoval = true)
    private List<PagamentoNegociadoDebOrigem> debitosOrigem = new ArrayList<>();

    /**
     * This one-sided join on pgtonegociado is written from this list, which is why the child's own
     * pgtonegociado field is read-only.
     */
    @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "pgtonegociado", referencedColumnName = "pgtonegociado")
    private List<PagamentoNegociadoDebNovo> debitosNovos = new ArrayList<>();

    /**
     * A new negotiated payment for the cadastro of the filter, credited in the given convênio.
     */
    public static PagamentoNegociado from(ParametrosPagamentoNegociadoDTO parametros, Convenio convenio) {
        final PagamentoNegociado pagamentoNegociado = new PagamentoNegociado();
        pagamentoNegociado.setConvenio(convenio);
        // A null filter leaves cadastro type, cadastro and reference date null.
        Optional.ofNullable(parametros.getFiltro()).ifPresent(filtro -> {
            pagamentoNegociado.setTipoCadastro(filtro.getTipoCadastro());
            pagamentoNegociado.setCadastroGeral(filtro.getCadastroGeral());
            pagamentoNegociado.setDataReferencia(filtro.getDataReferencia());
        });
        final DadosPagamentoNegociadoDTO dadosPagamento = parametros.getDadosPagamento();
        // Without payment data, the reason, credit date, user and note stay null.
        if (dadosPagamento != null) {
            pagamentoNegociado.setMotivoDeducao(dadosPagamento.getMotivo());
            pagamentoNegociado.setDataCredito(dadosPagamento.getDataCredito());
            pagamentoNegociado.setUsuario(dadosPagamento.getUsuario());
            pagamentoNegociado.setObservacao(dadosPagamento.getObservacao());
        }
        return pagamentoNegociado;
    }
}
