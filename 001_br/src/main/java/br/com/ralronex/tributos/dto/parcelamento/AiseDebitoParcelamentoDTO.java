/*
 * Holds one debt record read from JSON, with its list of revenue installments, and turns it into
 * the installment-plan debt form. The due date and the legal status come from the first
 * installment only. agruparValores sums the installment amounts into the total fields.
 * toParcelamentoDebitoDTO copies those totals, so it should run after the sums. Lombok makes the
 * getters and setters, except for the two contract setters written out here.
 */
package br.com.ralronex.tributos.dto.parcelamento;

import br.com.ralronex.tributos.domain.TipoCadastro;
import br.com.ralronex.tributos.domain.TipoDivida;
import br.com.ralronex.tributos.dto.SituacaoLegal;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.jsonwebtoken.lang.Assert;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class AiseDebitoParcelamentoDTO {

    private Integer entidade;
    private Integer exercicio;
    @JsonProperty("tipocadastro")
    private TipoCadastro tipoCadastro;
    @JsonProperty("cadastrogeral")
    private Long cadastroGeral;
    @JsonProperty("guiarecolhimento")
    private Integer guiaRecolhimento;
    @JsonProperty("guiarecolhimento_descr")
    private String descricaoGuiaRecolhimento;
    @JsonProperty("subdivida")
    private Integer subDivida;
    @JsonProperty("iddebito")
    private Long idDebito;
    @JsonProperty("valordebito")
    private BigDecimal valorDebito;
    @JsonProperty("numerocontrato")
    private Long numeroContrato;
    @JsonProperty("anocontrato")
    private Integer anoContrato;
    @JsonProperty("noprocessocomumunica")
    private String noProcessoComumUnica;
    @JsonProperty("valordescontoprincipal")
    private BigDecimal valorDescontoPrincipal = BigDecimal.ZERO;
    @JsonProperty("valordescontojuros")
    private BigDecimal valorDescontoJuros = BigDecimal.ZERO;
    @JsonProperty("valordescontomulta")
    private BigDecimal valorDescontoMulta = BigDecimal.ZERO;
    @JsonProperty("valordescontocorrecao")
    private BigDecimal valorDescontoCorrecao = BigDecimal.ZERO;
    @JsonProperty("descontoparcelamento")
    private BigDecimal valorDescontoParcelamento = BigDecimal.ZERO;
    @JsonProperty("descontojurosparcelamento")
    private BigDecimal valorDescontoJurosParcelamento = BigDecimal.ZERO;
    @JsonProperty("descontomultaparcelamento")
    private BigDecimal valorDescontoMultaParcelamento = BigDecimal.ZERO;
    @JsonProperty("descontojurosfinanparcelamento")
    private BigDecimal valorDescontoJurosFinanciamentoParcelamento = BigDecimal.ZERO;
    @JsonProperty("valorbasecalculo")
    private BigDecimal valorBaseCalculo = BigDecimal.ZERO;
    @JsonProperty("parcelareceita")
    private List<AiseParcelaReceitaParcelamentoDTO> parcelaReceita = new ArrayList<>();
    @JsonProperty("tipoguiarecolhimento")
    private TipoDivida tipoDivida;
    /**
     * These totals have no JSON key of their own and start at zero. They only hold sums after
     * agruparValores runs.
     */
    private BigDecimal valorPrincipal = BigDecimal.ZERO;
    private BigDecimal valorJuros = BigDecimal.ZERO;
    private BigDecimal valorMulta = BigDecimal.ZERO;
    private BigDecimal valorCorrecao = BigDecimal.ZERO;
    private BigDecimal valorAcrescimos = BigDecimal.ZERO;
    private BigDecimal valorAvista = BigDecimal.ZERO;
    private Boolean concedeDescontoNoPagamento = Boolean.FALSE;

    @JsonProperty("dataVencimento")
    public LocalDate getDataVencimento() {
        // findFirst on a list keeps its order, so the due date is always the first installment's
        // date. It is null when the list is empty.
        Optional<AiseParcelaReceitaParcelamentoDTO> primeiraParcela = parcelaReceita.stream().findFirst();

        return primeiraParcela.map(AiseParcelaReceitaParcelamentoDTO::getDataVencimento).orElse(null);
    }

    @JsonProperty("situacaoLegal")
    public String getSituacaoLegal() {
        Optional<AiseParcelaReceitaParcelamentoDTO> primeiraParcela = parcelaReceita.stream().findFirst();

        // The numeric code of the first installment is mapped through SituacaoLegal to its
        // description. An empty list, or a null code, gives an empty string.
        return primeiraParcela.map(AiseParcelaReceitaParcelamentoDTO::getSituacaoLegal)
                .map(SituacaoLegal::fromValue)
                .map(SituacaoLegal::getDescricao)
                .orElse("");
    }

    @JsonProperty("idSituacaoLegal")
    public Integer getIdSituacaoLegal() {
        // Unlike the description getter, this returns null rather than an empty string when no
        // first installment or code exists.
        return parcelaReceita.stream().findFirst()
                .map(AiseParcelaReceitaParcelamentoDTO::getSituacaoLegal)
                .orElse(null);
    }

    public void setNumeroContrato(Long numeroContrato) {
        // A contract number of zero is stored as null, so zero and a missing value read the same.
        // Jackson uses this setter too.
        this.numeroContrato = Long.valueOf(0L).equals(numeroContrato) ? null : numeroContrato;
    }

    public void setAnoContrato(Integer anoContrato) {
        // Year zero becomes null for the same reason as the contract number.
        this.anoContrato = Integer.valueOf(0).equals(anoContrato) ? null : anoContrato;
    }

    public ParcelamentoDebitoDTO toParcelamentoDebitoDTO() {
        // jjwt's Assert throws IllegalArgumentException with the given message. The checks run
        // before any copying, so a failed check never leaves a half-filled result.
        Assert.notNull(getIdDebito(), "Erro ao fazer conversão de dados: Id do Débito está nulo.");
        Assert.notNull(getEntidade(), "Erro ao fazer conversão de dados: Entidade está nulo.");
        Assert.notNull(getExercicio(), "Erro ao fazer conversão de dados: Exercício está nulo.");
        Assert.notNull(getTipoCadastro(), "Erro ao fazer conversão de dados: Tipo Cadastro está nulo.");
        Assert.notNull(getCadastroGeral(), "Erro ao fazer conversão de dados: Cadastro Geral está nulo.");
        Assert.notNull(getGuiaRecolhimento(), "Erro ao fazer conversão de dados: Dívida está nulo.");
        Assert.notNull(getSubDivida(), "Erro ao fazer conversão de dados: Subdivida está nulo.");

        ParcelamentoDebitoDTO dto = new ParcelamentoDebitoDTO();
        dto.setIdDebito(getIdDebito());
        // The integer keys are widened to long, and tipoCadastro is sent as its numeric value
        // instead of the enum.
        dto.setEntidade(getEntidade().longValue());
        dto.setExercicio(getExercicio().longValue());
        dto.setTipoCadastro(getTipoCadastro().getValue());
        dto.setCadastroGeral(getCadastroGeral());
        dto.setGuiaRecolhimento(getGuiaRecolhimento().longValue());
        dto.setSubDivida(getSubDivida().longValue());
        // These are the sums from agruparValores. Without that call they are still zero.
        dto.setValor(getValorPrincipal());
        dto.setValorJuros(getValorJuros());
        dto.setValorMulta(getValorMulta());
        dto.setValorCorrecao(getValorCorrecao());
        dto.setValorAVista(getValorAvista());
        dto.setValorDescontoParcelamento(getValorDescontoParcelamento());
        dto.setValorDescontoJurosParcelamento(getValorDescontoJurosParcelamento());
        dto.setValorDescontoMultaParcelamento(getValorDescontoMultaParcelamento());
        dto.setValorDescontoJurosFinanciamentoParcelamento(getValorDescontoJurosFinanciamentoParcelamento());
        return dto;
    }

    public String getTipoDividaDescricao() {
        // A null tipoDivida gives null instead of an exception.
        return Optional.ofNullable(tipoDivida)
                .map(TipoDivida::getDescricao)
                .orElse(null);
    }

    public void agruparValores() {
        // Each amount is added to the current total, not written over it, so a second call adds
        // every installment again. Each installment amount must be non-null, since BigDecimal.add
        // does not accept null. For example, principals of 100.00 and 50.00 make valorPrincipal
        // 150.00 when starting from zero.
        for (AiseParcelaReceitaParcelamentoDTO parcelaReceita : parcelaReceita) {
            valorPrincipal = valorPrincipal.add(parcelaReceita.getValor());
            valorJuros = valorJuros.add(parcelaReceita.getValorJuros());
            valorMulta = valorMulta.add(parcelaReceita.getValorMulta());
            valorCorrecao = valorCorrecao.add(parcelaReceita.getValorCorrecao());
            valorAcrescimos = valorAcrescimos.add(parcelaReceita.getValorAcrescimos());
            valorAvista = valorAvista.add(parcelaReceita.getValorAVista());
        }
    }

    public BigDecimal getValorDesconto() {
        // Only the principal, interest, fine and correction discounts count here, and the
        // installment-plan discounts are left out. For example, 10 + 2 + 1 + 0 gives 13.
        return valorDescontoPrincipal
                .add(valorDescontoJuros)
                .add(valorDescontoMulta)
                .add(valorDescontoCorrecao);
    }

}
