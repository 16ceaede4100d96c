package br.com.ralronex.tributos.dto;

import br.com.ralronex.tributos.domain.Debito;
import br.com.ralronex.tributos.domain.DebitoParcela;
import br.com.ralronex.tributos.domain.DebitoParcelaTributo;
import br.com.ralronex.tributos.dto.acrescimo.CalculaAcrescimoBaseDTO;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Parcela (ou tributo de parcela) oferecida ao pagamento negociado. A consulta traz uma linha por
 * tributo; ao agrupar por parcela os tributos ficam em tributosAgrupados.
 * <p>
 * valorAbatido é o quanto do valor total o pagamento cobre, valorRestante o que sobra para o
 * débito novo, e valorNovoDebito o valor rateado para esse débito quando não há tributos
 * agrupados.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class DebitoPagamentoNegociadoDTO extends CalculaAcrescimoBaseDTO implements Cloneable {

    private static final BigDecimal CEM = BigDecimal.valueOf(100);

    private Long idDebitoParcelaReceita;
    private String descricaoDivida;
    private String descricaoTributo;
    private StatusPagamentoNegociado status;
    private BigDecimal valorAbatido = BigDecimal.ZERO;
    private BigDecimal valorRestante = BigDecimal.ZERO;
    private BigDecimal valorNovoDebito = BigDecimal.ZERO;
    private List<AgrupamentoTributosDTO> tributosAgrupados = new ArrayList<>();

    /**
     * Uma linha por tributo de cada parcela do débito, com o valor do tributo como principal, para
     * recalcular os acréscimos do débito.
     */
    public static List<DebitoPagamentoNegociadoDTO> fromDebitoForCalculaAcrescimo(Debito debito) {
        List<DebitoPagamentoNegociadoDTO> dtos = new ArrayList<>();
        for (DebitoParcela parcela : debito.getParcelas()) {
            for (DebitoParcelaTributo tributo : parcela.getTributos()) {
                DebitoPagamentoNegociadoDTO dto = new DebitoPagamentoNegociadoDTO();
                dto.setIdDebito(debito.getId());
                dto.setEntidade(debito.getEntidade());
                dto.setExercicio(debito.getExercicio());
                dto.setTipoCadastro(debito.getTipoCadastro());
                dto.setCadastroGeral(debito.getCadastroGeralId());
                dto.setDivida(debito.getDivida().getDivida());
                dto.setSubDivida(debito.getSubDivida());
                dto.setParcela(parcela.getId().getParcela());
                dto.setDataLancamento(debito.getDataLancamento());
                dto.setDataPrimeiraParcela(debito.getDataPrimeiraParcela());
                dto.setDataVencimento(parcela.getDataVencimento());
                dto.setSituacaoLegal(parcela.getSituacaoLegal().getValue());
                dto.setFormaCorrecao(debito.getFormaCorrecao().getId());
                dto.setParcelado(debito.getParcelado());
                dto.setReparcelado(debito.getReparcelado());
                dto.setIdParcelamento(debito.getIdParcelamento());
                dto.setIdProtesto(parcela.getIdProtesto());
                dto.setTipoSituacaoParcela(parcela.getSituacaoDebito().getTipoSituacaoParcela().getValue());
                dto.setSituacaoDebitoDescricao(parcela.getSituacaoDebito().getDescricao());
                dto.setIdDebitoParcelaReceita(tributo.getId());
                dto.setTributo(tributo.getTributo());
                dto.setValorPrincipal(tributo.getValor());
                dtos.add(dto);
            }
        }
        return dtos;
    }

    /**
     * Percentual (0 a 100) do valor total da parcela que o pagamento abate.
     */
    public BigDecimal getPercentualBaixaParcial() {
        if (StatusPagamentoNegociado.TOTAL.equals(status) || getValorTotal().signum() == 0) {
            return CEM;
        }
        return valorAbatido.multiply(CEM).divide(getValorTotal(), 10, RoundingMode.HALF_EVEN);
    }

    /**
     * Soma do rateio do débito novo: a dos tributos agrupados ou, sem eles, o valor da parcela.
     */
    public BigDecimal getTotalNovoDebito() {
        if (tributosAgrupados.isEmpty()) {
            return valorNovoDebito;
        }
        return tributosAgrupados.stream()
                .map(AgrupamentoTributosDTO::getValorNovoDebito)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * Ao juntar duas linhas da mesma parcela, cada uma entra como tributo agrupado antes de os
     * valores serem somados.
     */
    @Override
    public <T extends CalculaAcrescimoBaseDTO> T add(T dto) {
        DebitoPagamentoNegociadoDTO outro = (DebitoPagamentoNegociadoDTO) dto;
        if (tributosAgrupados.isEmpty()) {
            tributosAgrupados.add(AgrupamentoTributosDTO.from(this));
        }
        if (outro.getTributosAgrupados().isEmpty()) {
            tributosAgrupados.add(AgrupamentoTributosDTO.from(outro));
        } else {
            tributosAgrupados.addAll(outro.getTributosAgrupados());
        }
        valorAbatido = valorAbatido.add(outro.getValorAbatido());
        valorRestante = valorRestante.add(outro.getValorRestante());
        valorNovoDebito = valorNovoDebito.add(outro.getValorNovoDebito());
        return super.internalAdd(dto);
    }

    /**
     * Cópia com lista de tributos própria, para que o rateio não altere o débito de origem.
     */
    @Override
    public DebitoPagamentoNegociadoDTO clone() {
        try {
            DebitoPagamentoNegociadoDTO copia = (DebitoPagamentoNegociadoDTO) super.clone();
            copia.setIdDebitosAgrupados(new HashSet<>(this.idDebitosAgrupados));
            copia.setTributosAgrupados(tributosAgrupados.stream()
                    .map(AgrupamentoTributosDTO::clone)
                    .collect(Collectors.toList()));
            return copia;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
