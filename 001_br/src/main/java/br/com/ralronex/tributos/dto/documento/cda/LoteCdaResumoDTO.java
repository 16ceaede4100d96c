/*
 * Summarises a LoteCda through the static of factory. Plain attributes are copied directly. The
 * CDA count and the total value are computed from the lot's items and their detail lines. The
 * simulation job id and its exit message are taken from the linked batch job execution when one
 * exists. valorDetalhe adds up the amounts of a single detail line.
 */
package br.com.ralronex.tributos.dto.documento.cda;

import br.com.ralronex.tributos.domain.documento.cda.LoteCda;
import br.com.ralronex.tributos.domain.documento.cda.LoteCdaItemDetalhe;
import br.com.ralronex.tributos.domain.documento.cda.SituacaoLoteCda;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Objects;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Summary of a CDA lot: dates, users, situation, filter, printed file, number of CDAs and total
 * value, and the simulation job with its error message.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class LoteCdaResumoDTO {

    private Long id;
    private LocalDate dataSimulacao;
    private LocalDate dataGeracao;
    private String usuario;
    private String usuarioGeracao;
    private SituacaoLoteCda situacao;
    private String filtro;
    private LocalDate dataImpressao;
    private UUID idArquivoImpressao;
    private String usuarioImpressao;
    private Long totalCdas;
    private BigDecimal valorTotal;
    private Long idJobSimulacao;
    private String mensagemErro;

    public static LoteCdaResumoDTO of(LoteCda lote) {
        LoteCdaResumoDTO dto = new LoteCdaResumoDTO();
        dto.setId(lote.getId());
        dto.setDataSimulacao(lote.getDataSimulacao());
        dto.setDataGeracao(lote.getDataGeracao());
        dto.setUsuario(lote.getUsuario());
        dto.setUsuarioGeracao(lote.getUsuarioGeracao());
        dto.setSituacao(lote.getSituacao());
        dto.setFiltro(lote.getFiltro());
        dto.setDataImpressao(lote.getDataImpressao());
        dto.setIdArquivoImpressao(lote.getIdArquivoImpressao());
        dto.setUsuarioImpressao(lote.getUsuarioImpressao());
        // The count is the number of items in the lot, so an empty item list gives 0.
        dto.setTotalCdas((long) lote.getItens().size());
        // Sums every detail line of every item, and with no items or no details the total is
        // BigDecimal.ZERO. Example: details (100, 2, 10, null) and (50, null, null, 1) give 112 +
        // 51 = 163.
        dto.setValorTotal(lote.getItens().stream()
                .flatMap(item -> item.getItemDetalhes().stream())
                .map(LoteCdaResumoDTO::valorDetalhe)
                .reduce(BigDecimal.ZERO, BigDecimal::add));
        // Without a linked job execution, idJobSimulacao and mensagemErro both stay null.
        if (Objects.nonNull(lote.getBatchJobExecutionSimulacao())) {
            dto.setIdJobSimulacao(lote.getBatchJobExecutionSimulacao().getId());
            dto.setMensagemErro(lote.getBatchJobExecutionSimulacao().getExitMessage());
        }
        return dto;
    }

    /**
     * Each null amount counts as zero, so a partly filled detail still adds its other values
     * instead of failing.
     */
    private static BigDecimal valorDetalhe(LoteCdaItemDetalhe detalhe) {
        return Objects.requireNonNullElse(detalhe.getValor(), BigDecimal.ZERO)
                .add(Objects.requireNonNullElse(detalhe.getValorJuros(), BigDecimal.ZERO))
                .add(Objects.requireNonNullElse(detalhe.getValorMulta(), BigDecimal.ZERO))
                .add(Objects.requireNonNullElse(detalhe.getValorCorrecao(), BigDecimal.ZERO));
    }
}
