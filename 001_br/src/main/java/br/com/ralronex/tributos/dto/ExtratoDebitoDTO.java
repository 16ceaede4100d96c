/*
 * Holds one row of a debt statement: taxpayer and property identification, plus the amounts
 * recorded at payment, layered over the accrual and discount fields inherited from
 * CalculaAcrescimoBaseDTO. The formatting getters build the text columns a dataset record exposes,
 * and the value getters pick between payment-time amounts and currently computed ones depending on
 * whether anything was paid. gerarTotalizador walks a list and uses the is* predicates to sum each
 * row's statement total into per-category totals. add merges another row's payment amounts into
 * this one before delegating the inherited fields to the base class.
 */
package br.com.ralronex.tributos.dto;

import br.com.ralronex.fluent.dataset.DatasetRecord;
import br.com.ralronex.tributos.domain.TipoCadastro;
import br.com.ralronex.tributos.domain.TipoExtratoDebitoEnum;
import br.com.ralronex.tributos.domain.TipoSituacaoParcela;
import br.com.ralronex.tributos.dto.acrescimo.CalculaAcrescimoBaseDTO;
import br.com.ralronex.tributos.util.DateUtils;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.apache.commons.lang.StringUtils;

@Data
@EqualsAndHashCode(callSuper = true)
public class ExtratoDebitoDTO extends CalculaAcrescimoBaseDTO implements DatasetRecord {

    private String nomeContribuinte;
    private String cnpjCpfContribuinte;
    private String numeroContribuinte;
    private String complementoContribuinte;
    private String logradouroContribuinte;
    private String tipoLogradouroContribuinte;
    private String cidadeContribuinte;
    private String unidadeFederacaoContribuinte;
    private String tipoLogradouro;
    private String logradouro;
    private String numero;
    private String complemento;
    private String inscricaoCadastral;
    private String quadricula;
    private String distrito;
    private String setor;
    private String quadra;
    private String loteInscricaoCadastral;
    private String unidade;
    private String inscricaoCadastralComMascara;
    private String complementoLote;
    private String bairro;
    private String cep;
    private String numeroRegistro;
    private String telefone;
    private String nomeFantasia;
    private String rg;
    private String inscricaoEstadual;
    private String atividadePrincipal;
    private String situacaoDebitoSigla;
    private String descricaoDivida;
    private String quadraFiscalizacao;
    private String loteFiscalizacao;
    private Long exercicioPagamento;
    private Long cadastroGeralImobiliario;
    /**
     * Payment amounts start at zero so the compareTo and add calls below work on rows that never
     * received a payment.
     */
    private BigDecimal valorPago = BigDecimal.ZERO;
    private LocalDate dataMovimento;
    private BigDecimal valorJurosPagamento = BigDecimal.ZERO;
    private BigDecimal valorMultaPagamento = BigDecimal.ZERO;
    private BigDecimal valorCorrecaoPagamento = BigDecimal.ZERO;
    private BigDecimal valorDescontoPagamento = BigDecimal.ZERO;
    private Long numeroContrato;
    private Long anoContrato;
    private Boolean constituido;

    public static Map<TipoExtratoDebitoEnum, TotalExtratoDebitoDTO> gerarTotalizador(List<ExtratoDebitoDTO> debitos) {
        var totalDevedorGeral = new TotalExtratoDebitoDTO(TipoExtratoDebitoEnum.DEVEDOR_GERAL, BigDecimal.ZERO);
        var totalDevedorVencido = new TotalExtratoDebitoDTO(TipoExtratoDebitoEnum.DEVEDOR_VENCIDO, BigDecimal.ZERO);
        var totalDevedorAVencer = new TotalExtratoDebitoDTO(TipoExtratoDebitoEnum.DEVEDOR_A_VENCER, BigDecimal.ZERO);
        var totalDevedorParcelado = new TotalExtratoDebitoDTO(
                TipoExtratoDebitoEnum.DEVEDOR_PARCELADO, BigDecimal.ZERO);
        var totalPagos = new TotalExtratoDebitoDTO(TipoExtratoDebitoEnum.PAGOS, BigDecimal.ZERO);
        var totalGeral = new TotalExtratoDebitoDTO(TipoExtratoDebitoEnum.TODOS, BigDecimal.ZERO);

        debitos.forEach(debito -> {
            totalGeral.add(debito.getValorTotalExtrato());

            // Boolean.TRUE.equals treats a null predicate result as false instead of failing on
            // unboxing.
            if (Boolean.TRUE.equals(debito.isDevedorGeral())) {
                totalDevedorGeral.add(debito.getValorTotalExtrato());
            }
            if (Boolean.TRUE.equals(debito.isDevedorVencido())) {
                totalDevedorVencido.add(debito.getValorTotalExtrato());
            }
            if (Boolean.TRUE.equals(debito.isDevedorAVencer())) {
                totalDevedorAVencer.add(debito.getValorTotalExtrato());
            }
            if (Boolean.TRUE.equals(debito.isDevedorParcelado())) {
                totalDevedorParcelado.add(debito.getValorTotalExtrato());
            }
            if (Boolean.TRUE.equals(debito.isPago())) {
                totalPagos.add(debito.getValorTotalExtrato());
            }
        });
        // The six identifiers are distinct enum constants, so toMap never meets a duplicate key
        // and the map always has six entries.
        return Stream.of(
                totalDevedorGeral, totalDevedorVencido, totalDevedorAVencer,
                totalDevedorParcelado, totalPagos, totalGeral)
                .collect(Collectors
                        .toMap(TotalExtratoDebitoDTO::getIdentificador, Function.identity()));
    }

    public String getSituacaoSigla() {
        return this.situacaoDebitoSigla;
    }

    /**
     * Installment rows are identified by their contract, for example "Contrato (15) de
     * parcelamento - 2023"; other rows by exercise, debt, description and sub-debt.
     */
    public String getIdentificacao() {
        if (parcelado || reparcelado) {
            return String.format("Contrato (%d) de parcelamento - %d", numeroContrato, anoContrato);
        }
        return String.format(
                "%d - %d - %s - %d", exercicio, divida,
                descricaoDivida, subDivida);
    }

    /**
     * A positive valorPago switches to the accruals stored at payment. For example, interest 5 +
     * fine 2 + correction 1 at payment gives 8, whatever the inherited computed accruals are.
     */
    public BigDecimal getValorAcrescimosExtrato() {
        if (this.valorPago.compareTo(BigDecimal.ZERO) > 0) {
            return this.valorJurosPagamento
                    .add(this.valorMultaPagamento)
                    .add(this.valorCorrecaoPagamento);
        }
        return this.valorJuros
                .add(this.valorMulta)
                .add(this.valorCorrecao);
    }

    /**
     * In the paid case the payment discount takes the place of the principal discount. The
     * interest, fine and correction discounts from the base class are added in both branches.
     */
    public BigDecimal getValorDescontosExtrato() {
        if (this.valorPago.compareTo(BigDecimal.ZERO) > 0) {
            return this.valorDescontoPagamento
                    .add(this.valorDescontoJuros)
                    .add(this.valorDescontoMulta)
                    .add(this.valorDescontoCorrecao);
        }
        return this.valorDescontoPrincipal
                .add(this.valorDescontoJuros)
                .add(this.valorDescontoMulta)
                .add(this.valorDescontoCorrecao);
    }

    public String getContribuinte() {
        return String.format("%d - %s", pessoa, nomeContribuinte);
    }

    /**
     * A non-null street type is upper-cased and followed by a space, otherwise omitted.
     * defaultIfEmpty swaps null or empty parts for placeholders, for example "RUA Flores, S/N,
     * Complemento: Sem complemento, ...".
     */
    public String getEnderecoContribuinte() {
        return String.format("%s%s, %s, Complemento: %s, %s - %s",
                Optional.ofNullable(tipoLogradouroContribuinte)
                        .map(tipoLog -> tipoLog.toUpperCase().concat(" "))
                        .orElse(""),
                StringUtils.defaultIfEmpty(logradouroContribuinte, "Sem logradouro"),
                StringUtils.defaultIfEmpty(numeroContribuinte, "S/N"),
                StringUtils.defaultIfEmpty(complementoContribuinte, "Sem complemento"),
                StringUtils.defaultIfEmpty(cidadeContribuinte, "Sem cidade"),
                StringUtils.defaultIfEmpty(unidadeFederacaoContribuinte, "Sem Unidade federação")
        );
    }

    /**
     * The stored cadastro type code is turned into its description through TipoCadastro, then
     * joined with the cadastro number.
     */
    public String getCadastro() {
        return String.format("%s - %d",
                TipoCadastro.fromValue(tipoCadastro).getDescricao(), cadastroGeral);
    }

    public String getSituacaoExtrato() {
        return String.format("%s %s",
                situacaoDebitoDescricao, situacaoDebitoSigla);
    }

    public String getDataVencimentoExtrato() {
        return DateUtils.localDateToStringFormatoBrasileiro(dataVencimento);
    }

    /**
     * A parcel in the paid situation reports exactly what was paid. Otherwise the total is
     * principal + accruals − discounts, for example 100 + 12 − 2 = 110. The accrual and discount
     * branches test valorPago > 0, not the situation, so an open parcel with a recorded payment
     * mixes principal with payment-time amounts.
     */
    public BigDecimal getValorTotalExtrato() {
        if (TipoSituacaoParcela.PAGO.getValue().equals(
                this.tipoSituacaoParcela)) {
            return valorPago;
        }
        return this.valorPrincipal
                .add(this.getValorAcrescimosExtrato())
                .subtract(this.getValorDescontosExtrato());
    }


    /**
     * An empty street type leaves a leading space before the street name.
     */
    public String getEnderecoLocalizacao() {
        return String.format("%s %s, %s, %s, Complemento: %s",
                StringUtils.defaultIfEmpty(tipoLogradouro, ""),
                StringUtils.defaultIfEmpty(logradouro, "Sem logradouro"),
                StringUtils.defaultIfEmpty(numero, "S/N"),
                StringUtils.defaultIfEmpty(bairro, "Sem bairro"),
                StringUtils.defaultIfEmpty(complemento, "Sem complemento")
        );
    }

    /**
     * Missing zoning parts become empty strings, so labels stay in place with nothing after them.
     */
    public String getZoneamento() {
        return String.format(
                "Distrito: %s, Quadra: %s, Lote: %s, Setor: %s, Unidade: %s ",
                StringUtils.defaultIfEmpty(distrito, ""),
                StringUtils.defaultIfEmpty(quadra, ""),
                StringUtils.defaultIfEmpty(loteInscricaoCadastral, ""),
                StringUtils.defaultIfEmpty(setor, ""),
                StringUtils.defaultIfEmpty(unidade, "")
        );
    }

    /**
     * Every open parcel counts here regardless of due date or installment status.
     */
    public Boolean isDevedorGeral() {
        return TipoSituacaoParcela.ABERTO.getValue().equals(
                this.tipoSituacaoParcela);
    }

    /**
     * Overdue means due strictly before today in the system default zone. A parcel due today is
     * not overdue.
     */
    public Boolean isDevedorVencido() {
        return TipoSituacaoParcela.ABERTO.getValue().equals(
                this.tipoSituacaoParcela) && this.dataVencimento.isBefore(LocalDate.now());
    }

    /**
     * Due today or later, the complement of isDevedorVencido among open parcels, so each open
     * parcel lands in exactly one of the two date categories.
     */
    public Boolean isDevedorAVencer() {
        return TipoSituacaoParcela.ABERTO.getValue().equals(
                this.tipoSituacaoParcela) && (this.dataVencimento.isAfter(LocalDate.now())
                || this.dataVencimento.isEqual(LocalDate.now()));
    }

    /**
     * Open parcels belonging to an installment or re-installment contract; these also count in the
     * date categories.
     */
    public Boolean isDevedorParcelado() {
        return TipoSituacaoParcela.ABERTO.getValue().equals(
                this.tipoSituacaoParcela) && (parcelado || reparcelado);
    }

    public Boolean isPago() {
        return TipoSituacaoParcela.PAGO.getValue().equals(
                this.tipoSituacaoParcela);
    }

    /**
     * The argument must be an ExtratoDebitoDTO, because the cast throws for any other subtype of
     * the base class.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T extends CalculaAcrescimoBaseDTO> T add(T dto) {
        var dtoCasted = ((ExtratoDebitoDTO) dto);
        // Only the five payment-time amounts declared here are summed in this class. Descriptive
        // fields of dto are ignored, so this row keeps its own identification.
        setValorPago(getValorPago().add(dtoCasted.getValorPago()));
        setValorJurosPagamento(getValorJurosPagamento()
                .add(dtoCasted.getValorJurosPagamento()));
        setValorMultaPagamento(getValorMultaPagamento()
                .add(dtoCasted.getValorMultaPagamento()));
        setValorCorrecaoPagamento(getValorCorrecaoPagamento()
                .add(dtoCasted.getValorCorrecaoPagamento()));
        setValorDescontoPagamento(getValorDescontoPagamento()
                .add(dtoCasted.getValorDescontoPagamento()));
        // The inherited amounts are merged last by the base class, and its result is what the
        // caller receives.
        return super.internalAdd(dto);
    }

}
