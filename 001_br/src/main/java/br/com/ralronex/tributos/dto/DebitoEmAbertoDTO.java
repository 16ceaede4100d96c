/*
 * Turns debt records into open-debt DTOs that carry the amounts and dates used for surcharge
 * calculation, plus the flags the view needs. fromDebitoDto copies one DebitoDTO. from builds one
 * entry per installment of an installment plan. The getters then derive the total discount,
 * whether the debt is overdue, the status abbreviation and whether it was filed electronically in
 * court. Everything beyond the declared fields is held in CalculaAcrescimoBaseDTO.
 */
package br.com.ralronex.tributos.dto;

import br.com.ralronex.tributos.dto.acrescimo.CalculaAcrescimoBaseDTO;
import br.com.ralronex.tributos.dto.parcelamento.ParcelamentoDebitoParcelasDTO;
import br.com.ralronex.tributos.util.SituacaoDebitoUtils;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class DebitoEmAbertoDTO extends CalculaAcrescimoBaseDTO {

    private String descricaoDivida;
    private Long idDebitoParcelaReceita;
    private Boolean emiteBoleto;
    private String situacaoDebitoSigla;
    /**
     * When non-null and non-empty, isAjuizadoEletronicamente reports the debt as filed in court
     * electronically.
     */
    private String noProcessoComumUnica;
    private Long numeroParcelamento;
    private Long exercicioParcelamento;
    private Long idCertidao;
    private Long numeroCertidao;
    private Long exercicioCertidao;
    private Boolean constituido;
    private String identificadorCadastro;

    /**
     * Each numeric source field is narrowed with longValue(), so a null entidade, exercicio,
     * guiaRecolhimento, subDivida, tipoCadastro or cadastroGeral ends in a NullPointerException.
     */
    public static DebitoEmAbertoDTO fromDebitoDto(final DebitoDTO debitoDTO) {
        final DebitoEmAbertoDTO dto = new DebitoEmAbertoDTO();
        dto.idDebito = debitoDTO.getIdDebito();
        dto.entidade = debitoDTO.getEntidade().longValue();
        dto.exercicio = debitoDTO.getExercicio().longValue();
        dto.divida = debitoDTO.getGuiaRecolhimento().longValue();
        dto.descricaoDivida = debitoDTO.getDescricaoGuia();
        dto.subDivida = debitoDTO.getSubDivida().longValue();
        dto.parcela = debitoDTO.getParcela();
        dto.tipoCadastro = debitoDTO.getTipoCadastro().longValue();
        dto.cadastroGeral = debitoDTO.getCadastroGeral().longValue();
        dto.dataLancamento = debitoDTO.getDataLancamento();
        dto.dataVencimento = debitoDTO.getVencimento();
        dto.emiteBoleto = debitoDTO.getEmiteBloqueto();
        dto.situacaoLegal = debitoDTO.getSituacaoLegal();
        // The description starts empty rather than null.
        dto.situacaoDebitoDescricao = "";
        dto.valorJuros = debitoDTO.getValorJuros();
        dto.valorMulta = debitoDTO.getValorMulta();
        dto.valorCorrecao = debitoDTO.getValorCorrecao();
        dto.valorPrincipal = debitoDTO.getValorPrincipal();
        dto.valorDescontoJuros = debitoDTO.getValorDescontoJuros();
        dto.valorDescontoMulta = debitoDTO.getValorDescontoMulta();
        dto.valorDescontoCorrecao = debitoDTO.getValorDescontoCorrecao();
        dto.valorDescontoPrincipal = debitoDTO.getValorDescontoPrincipal();
        dto.idParcelamento = debitoDTO.getIdParcelamento();
        dto.numeroParcelamento = debitoDTO.getNumeroContrato();
        // The plan year is set only when the source has one, so a null anoContrato leaves
        // exercicioParcelamento null instead of failing.
        Optional.ofNullable(debitoDTO.getAnoContrato()).map(Long::valueOf)
                .ifPresent(dto::setExercicioParcelamento);

        return dto;
    }

    /**
     * Every installment gets the same caller-given exercicio, and boleto issuance is always
     * enabled. idDebito and the discount fields stay unset.
     */
    public static List<DebitoEmAbertoDTO> from(
            final List<ParcelamentoDebitoParcelasDTO> parcelasParcelamento,
            final Long exercicio) {
        final List<DebitoEmAbertoDTO> dtos = new ArrayList();
        for (final ParcelamentoDebitoParcelasDTO parcela : parcelasParcelamento) {
            final DebitoEmAbertoDTO dto = new DebitoEmAbertoDTO();
            dto.setTipoSituacaoParcela(parcela.getTiposituacaoparcela());
            dto.entidade = parcela.getEntidade().longValue();
            dto.exercicio = exercicio;
            dto.parcela = parcela.getParcela();
            dto.tipoCadastro = parcela.getTipoCadastro().longValue();
            dto.cadastroGeral = parcela.getCadastroGeral().longValue();
            dto.dataVencimento = parcela.getDataVencimento();
            dto.emiteBoleto = true;
            dto.situacaoDebitoDescricao = "";
            dto.valorJuros = parcela.getValorJuros();
            dto.valorMulta = parcela.getValorMulta();
            dto.valorCorrecao = parcela.getValorCorrecao();
            // The installment's total, not a separate principal, becomes the principal value.
            dto.valorPrincipal = parcela.getValorTotal();
            dtos.add(dto);
        }
        return dtos;
    }

    /**
     * Adds the principal, interest, fine and correction discounts, for example 10 + 2 + 1 + 0 =
     * 13.
     */
    public BigDecimal getValorTotalDesconto() {
        return getValorDescontoPrincipal().add(getValorDescontoJuros()).add(getValorDescontoMulta())
                .add(getValorDescontoCorrecao());
    }

    /**
     * A debt with no due date counts as not overdue.
     */
    public Boolean getVencido() {
        return Optional.ofNullable(dataVencimento).map(this::isExpired).orElse(false);
    }

    /**
     * Comparison is strict against the system-clock date. With a due date of the 10th, it is false
     * on the 10th and true from the 11th.
     */
    private Boolean isExpired(LocalDate dataVencimento) {
        return LocalDate.now().isAfter(dataVencimento);
    }

    public String getSituacaoSigla() {
        return SituacaoDebitoUtils.getSiglaSituacao(situacaoDebitoSigla,
                SituacaoLegal.fromValue(situacaoLegal), parcelado, reparcelado, getProtestado());
    }

    /**
     * A string of only spaces still counts as non-empty here.
     */
    public Boolean isAjuizadoEletronicamente() {
        return Optional.ofNullable(noProcessoComumUnica).map(numeroProcesso -> !numeroProcesso.isEmpty()).orElse(false);
    }

    @Override
    public <T extends CalculaAcrescimoBaseDTO> T add(T dto) {
        return super.internalAdd(dto);
    }
}
