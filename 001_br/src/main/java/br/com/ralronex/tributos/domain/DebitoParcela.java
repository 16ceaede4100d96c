/*
 * Persists one installment of a Debito under a composite key, with its per-tax lines in tributos
 * and its free-text notes in observacoes. Notes are cascaded and orphan-removed with the
 * installment, so taking one out of observacoes also deletes it, while tributos is only read here
 * to total or filter values. The order of key setup matters: the installment's parcela number must
 * be set before setObservacoesId runs, because that method copies this installment's key fields
 * into every note's key.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.metamodel.annotation.MetaModelIgnore;
import br.com.ralronex.tributos.dto.DebitoDetalheParcelasDTO;
import br.com.ralronex.tributos.dto.SituacaoLegal;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.CascadeType;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.MapsId;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.hibernate.validator.constraints.Length;

import static java.util.Objects.isNull;
import static java.util.Objects.nonNull;

/**
 * Equality and hashCode use only id, so two instances whose ids are both null compare equal, and
 * changing id after putting an instance into a hash set breaks lookups.
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(of = "id")
@ToString(of = "id")
@Entity
@Table(name = "tribdebitoparcela")
public class DebitoParcela implements EloEntity<DebitoParcelaId>, Serializable {

    @EmbeddedId
    private DebitoParcelaId id;

    /**
     * A new installment starts as NO_EXERCICIO until something else changes it.
     */
    private SituacaoLegal situacaoLegal = SituacaoLegal.NO_EXERCICIO;

    @ManyToOne
    private SituacaoParcela situacaoDebito;

    private LocalDate dataLancamento;

    private LocalDate dataVencimento;

    private LocalDate dataSituacao;

    private LocalDate dataDividaAtiva;

    /**
     * Both counters start at zero rather than null for new instances.
     */
    private Long tipoCalculoDebito = 0L;

    private Long calculo = 0L;

    private Long exercicioLivro;

    private Long livro;

    private Long numeroFolha;

    private Long numeroInscricao;

    private LocalDate dataDistribuicao;

    private Long numeroDistribuicao;

    private Long idCartorio;

    private Long qtdeParcelada;

    private Long situacaoNina;

    private Long existeCadastro;

    private Long situacaoAntiga;

    private Long lote;

    private LocalDate dataMovimento;

    private Long valorPago;

    private Long valorCalculado;

    private Long anoReferencia;

    private Long mesReferencia;

    @EloSequence(sequenceName = "S05IDDEBITOPARCELA")
    private Long idDebitoParcela;

    /**
     * The length limit is checked by bean validation, not by this class; isEmProcessoJudicial
     * reads this field.
     */
    @Length(max = 30, message = "Tamanho máximo é 30")
    private String processoJudicial;

    private LocalDate dataAjuizamento;

    private Long idProtesto;

    @OneToMany(mappedBy = "debitoParcela")
    private List<DebitoParcelaTributo> tributos = new ArrayList<>();

    /**
     * cascade ALL with orphanRemoval means saving the installment saves the notes, and a note
     * dropped from this list is deleted.
     */
    @OneToMany(mappedBy = "debitoParcela", cascade = CascadeType.ALL, orphanRemoval = true)
    private List<DebitoParcelaObservacao> observacoes = new ArrayList<>();

    @MetaModelIgnore
    @JsonIgnore
    @MapsId("entidade,exercicio,tipocadastro,cadastrogeral,divida,subdivida")
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumns({
            @JoinColumn(name = "entidade", referencedColumnName = "entidade"),
            @JoinColumn(name = "exercicio", referencedColumnName = "exercicio"),
            @JoinColumn(name = "tipocadastro", referencedColumnName = "tipoCadastro"),
            @JoinColumn(name = "cadastroGeral", referencedColumnName = "cadastroGeral"),
            @JoinColumn(name = "guiarecolhimento", referencedColumnName = "guiarecolhimento"),
            @JoinColumn(name = "subdivida", referencedColumnName = "subdivida"),
    })
    private Debito debito;

    /**
     * Copies ten fields from the DTO one for one, so a null in the DTO clears the stored value;
     * livro comes from getNumeroLivro and exercicioLivro from getExercicioLivroId.
     */
    public void updateDadosParcelas(DebitoDetalheParcelasDTO debitoDetalheParcelasDTO ){
        this.setMesReferencia(debitoDetalheParcelasDTO.getMesReferencia());
        this.setAnoReferencia(debitoDetalheParcelasDTO.getAnoReferencia());
        this.setIdCartorio(debitoDetalheParcelasDTO.getIdCartorio());
        this.setNumeroDistribuicao(debitoDetalheParcelasDTO.getNumeroDistribuicao());
        this.setLivro(debitoDetalheParcelasDTO.getNumeroLivro());
        this.setExercicioLivro(debitoDetalheParcelasDTO.getExercicioLivroId());
        this.setNumeroFolha(debitoDetalheParcelasDTO.getNumeroFolha());
        this.setNumeroInscricao(debitoDetalheParcelasDTO.getNumeroInscricao());
        this.setDataAjuizamento(debitoDetalheParcelasDTO.getDataAjuizamento());
        this.setProcessoJudicial(debitoDetalheParcelasDTO.getProcessoJudicial());
    }

    /**
     * Adds up each tax line's getValorTotal starting from zero, so an installment with no tax
     * lines totals BigDecimal.ZERO.
     */
    public BigDecimal getValorTotal() {
        return tributos.stream()
                .map(DebitoParcelaTributo::getValorTotal)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    @JsonIgnore
    public Long getNextSequenceObservacao() {
        // Skips notes whose key or sequence is still null and returns the highest sequence plus
        // one, or 1 when none qualify; for sequences 1 and 3 it returns 4.
        return observacoes.stream()
                .filter(item -> nonNull(item.getId()) && nonNull(item.getId().getSequencia()))
                .map(DebitoParcelaObservacao::getId)
                .map(DebitoParcelaObservacaoId::getSequencia)
                .max(Long::compare)
                .map(max -> max + 1)
                .orElse(1L);
    }

    @JsonIgnore
    public void setObservacoesId() {
        // Each new key gets its sequence before the next note is checked, so later notes see it:
        // with an existing 2 and two keyless notes, they get 3 and then 4.
        for(DebitoParcelaObservacao debitoParcelaObservacao : observacoes){
            if (isNull(debitoParcelaObservacao.getId())) {
                var debitoParcelaObservacaoId = new DebitoParcelaObservacaoId();
                debitoParcelaObservacaoId.setSequencia(getNextSequenceObservacao());
                debitoParcelaObservacao.setId(debitoParcelaObservacaoId);
            }
            // Runs for every note, including ones that already had a key, so all notes follow this
            // installment's current key; id must be non-null here.
            debitoParcelaObservacao.getId().setEntidade(id.getEntidade());
            debitoParcelaObservacao.getId().setExercicio(id.getExercicio());
            debitoParcelaObservacao.getId().setTipoCadastro(id.getTipoCadastro());
            debitoParcelaObservacao.getId().setCadastroGeral(id.getCadastroGeral());
            debitoParcelaObservacao.getId().setDivida(id.getDivida());
            debitoParcelaObservacao.getId().setSubDivida(id.getSubDivida());
            debitoParcelaObservacao.getId().setParcela(id.getParcela());
        }
    }

    @JsonIgnore
    public List<DebitoParcelaTributo> getTributosValorMaiorQueZero() {
        // Keeps only lines whose getValor is strictly above zero, which drops zero and negative
        // values; it filters on getValor, not getValorTotal.
        return getTributos().stream()
                .filter(tributo -> tributo.getValor().compareTo(BigDecimal.ZERO) > 0)
                .collect(Collectors.toList());
    }

    public void setDebitoAndUpdateIdParcela(Debito debito) {
        this.setDebito(debito);
        // The parcela number comes from the debito and must be set before setObservacoesId, or the
        // notes would keep the old number.
        this.getId().setParcela(debito.getNextNumeroParcela());
        this.setObservacoesId();
    }

    /**
     * Builds an installment keyed on the debito's fields with parcela fixed at 1; unlike
     * setDebitoAndUpdateIdParcela it does not ask the debito for the next number, and it adds no
     * notes.
     */
    public static DebitoParcela from(Debito debito, LocalDate dataVencimento) {
        var id = new DebitoParcelaId();
        id.setParcela(1L);
        // divida is read through the debito's divida association, so that association must be
        // loaded and non-null.
        id.setDivida(debito.getDivida().getDivida());
        id.setEntidade(debito.getEntidade());
        id.setExercicio(debito.getExercicio());
        id.setCadastroGeral(debito.getCadastroGeralId());
        id.setTipoCadastro(debito.getTipoCadastro());
        id.setSubDivida(debito.getSubDivida());

        var debitoParcela = new DebitoParcela();
        debitoParcela.setId(id);
        debitoParcela.setDataVencimento(dataVencimento);
        debitoParcela.setDebito(debito);

        return debitoParcela;
    }

    /**
     * Replaces the plain setter so that every change of situation also stamps dataSituacao with
     * today's date.
     */
    public void setSituacaoDebito(SituacaoParcela situacaoDebito) {
        this.situacaoDebito = situacaoDebito;
        this.setDataSituacao(LocalDate.now());
    }

    public boolean isEmProcessoJudicial() {
        // Only null and the empty string count as no process; a string of spaces returns true.
        return nonNull(processoJudicial) && !processoJudicial.isEmpty();
    }
}
