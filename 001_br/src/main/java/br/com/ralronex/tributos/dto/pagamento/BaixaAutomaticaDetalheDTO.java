/*
 * Flattens a BaixaAutomaticaDetalhe entity into a DTO of plain scalar fields. The four-part
 * composite id becomes four fields, and situacao becomes its value and description. Each optional
 * related object (message type, deduction reason, payment, taxpayer credit, boleto) is reduced to
 * its id parts plus descriptions or flags. The static factory fills the DTO through the setters
 * Lombok generates, and any related object that is null leaves its DTO fields null.
 */
package br.com.ralronex.tributos.dto.pagamento;

import br.com.ralronex.tributos.domain.pagamento.BaixaAutomaticaDetalhe;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Objects;

import lombok.Data;

@Data
public class BaixaAutomaticaDetalheDTO {
    private Long entidade;
    private Long exercicio;
    private Long lote;
    private Long sequenciaArquivo;
    private String situacao;
    private String descricaoSituacao;
    private String nossoNumero;
    private LocalDate dataVencimento;
    private LocalDate dataPagamento;
    private Long exercicioPagamento;
    private Long pagamento;
    private Long exercicioCredito;
    private Long creditoContribuinte;
    private Long exercicioBoleto;
    private Long boleto;
    private Long idBoleto;
    private Long tipoMensagem;
    private String descricaoTipoMensagem;
    /**
     * The permission flags here and permitePagoAMenor are copied from the message type, so all
     * three stay null when the entity has no tipoMensagem.
     */
    private Boolean permiteConcederDesconto;
    private Boolean permiteCorrecaoNossoNumero;
    private String mensagem;
    private BigDecimal valor;
    private BigDecimal valorPago;
    private String usuarioAlteracao;
    private Boolean alterado;
    private LocalDate dataAlteracao;
    private Boolean descontoConcedido;
    private LocalDate dataDesconto;
    private Long motivoDeducao;
    private String descricaoMotivoDeducao;
    private String nossoNumeroAntigo;
    private Boolean permitePagoAMenor;
    private Boolean autorizadoPagoAMenor;
    private LocalDate dataAutorizacaoPagoAMenor;
    private String usuarioAutorizacaoPagoAMenor;
    private String usuarioDesconto;

    /**
     * Requires a non-null argument whose getId() and getSituacao() are non-null, otherwise a
     * NullPointerException is thrown before any optional block runs; the other direct fields are
     * copied as they are, nulls included.
     */
    public static BaixaAutomaticaDetalheDTO of(BaixaAutomaticaDetalhe baixaAutomaticaDetalhe) {
        BaixaAutomaticaDetalheDTO dto = new BaixaAutomaticaDetalheDTO();

        dto.setEntidade(baixaAutomaticaDetalhe.getId().getEntidade());
        dto.setExercicio(baixaAutomaticaDetalhe.getId().getExercicio());
        dto.setLote(baixaAutomaticaDetalhe.getId().getLote());
        dto.setSequenciaArquivo(baixaAutomaticaDetalhe.getId().getSequenciaArquivo());

        dto.setSituacao(baixaAutomaticaDetalhe.getSituacao().getValue());
        dto.setDescricaoSituacao(baixaAutomaticaDetalhe.getSituacao().getDescricao());

        dto.setNossoNumero(baixaAutomaticaDetalhe.getNossoNumero());
        dto.setDataVencimento(baixaAutomaticaDetalhe.getDataVencimento());
        dto.setDataPagamento(baixaAutomaticaDetalhe.getDataPagamento());

        dto.setMensagem(baixaAutomaticaDetalhe.getMensagem());
        dto.setAlterado(baixaAutomaticaDetalhe.getAlterado());
        dto.setDataAlteracao(baixaAutomaticaDetalhe.getDataAlteracao());
        dto.setDescontoConcedido(baixaAutomaticaDetalhe.getDescontoConcedido());
        dto.setDataDesconto(baixaAutomaticaDetalhe.getDataDesconto());
        dto.setNossoNumeroAntigo(baixaAutomaticaDetalhe.getNossoNumeroAntigo());

        dto.setUsuarioAlteracao(baixaAutomaticaDetalhe.getUsuarioAlteracao());
        dto.setAutorizadoPagoAMenor(baixaAutomaticaDetalhe.getAutorizadoPagoAMenor());
        dto.setDataAutorizacaoPagoAMenor(baixaAutomaticaDetalhe.getDataAutorizacaoPagoAMenor());
        dto.setUsuarioAutorizacaoPagoAMenor(baixaAutomaticaDetalhe.getUsuarioAutorizacaoPagoAMenor());
        dto.setUsuarioDesconto(baixaAutomaticaDetalhe.getUsuarioDesconto());

        // Each related-object block is guarded, so a missing association leaves its id and
        // description fields null instead of failing; for example, a record without a boleto
        // yields null exercicioBoleto, boleto and idBoleto.
        if (Objects.nonNull(baixaAutomaticaDetalhe.getTipoMensagem())) {
            dto.setTipoMensagem(baixaAutomaticaDetalhe.getTipoMensagem().getId());
            dto.setDescricaoTipoMensagem(baixaAutomaticaDetalhe.getTipoMensagem().getDescricao());
            dto.setPermiteConcederDesconto(baixaAutomaticaDetalhe.getTipoMensagem().getPermiteConcederDesconto());
            dto.setPermiteCorrecaoNossoNumero(baixaAutomaticaDetalhe.getTipoMensagem().getPermiteCorrecaoNossoNumero());
            dto.setPermitePagoAMenor(baixaAutomaticaDetalhe.getTipoMensagem().getPermitePagoAMenor());
        }

        if (Objects.nonNull(baixaAutomaticaDetalhe.getMotivoDeducao())) {
            dto.setMotivoDeducao(baixaAutomaticaDetalhe.getMotivoDeducao().getId());
            dto.setDescricaoMotivoDeducao(baixaAutomaticaDetalhe.getMotivoDeducao().getDescricao());
        }

        if (Objects.nonNull(baixaAutomaticaDetalhe.getPagamento())) {
            // Payment and credit identifiers are read from each related entity's own composite
            // key, not from this entity's id.
            dto.setExercicioPagamento(baixaAutomaticaDetalhe.getPagamento().getId().getExercicioPagamento());
            dto.setPagamento(baixaAutomaticaDetalhe.getPagamento().getId().getPagamento());
        }

        if (Objects.nonNull(baixaAutomaticaDetalhe.getCreditoContribuinte())) {
            dto.setExercicioCredito(baixaAutomaticaDetalhe.getCreditoContribuinte().getId().getExercicio());
            dto.setCreditoContribuinte(baixaAutomaticaDetalhe.getCreditoContribuinte().getId().getCreditoContribuinte());
        }

        if (Objects.nonNull(baixaAutomaticaDetalhe.getBoleto())) {
            // The boleto year and number come from the getters named with bloqueto, while idBoleto
            // takes the boleto entity's own id.
            dto.setExercicioBoleto(baixaAutomaticaDetalhe.getBoleto().getExercicioBloqueto());
            dto.setBoleto(baixaAutomaticaDetalhe.getBoleto().getBloqueto());
            dto.setIdBoleto(baixaAutomaticaDetalhe.getBoleto().getId());
        }

        // Amounts are copied with no rounding or scale change, so valor and valorPago keep the
        // entity's precision.
        dto.setValor(baixaAutomaticaDetalhe.getValor());
        dto.setValorPago(baixaAutomaticaDetalhe.getValorPago());

        return dto;
    }
}
