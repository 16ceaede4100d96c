package br.com.ralronex.tributos.dto.integracaoboleto.bancodobrasil;

import br.com.ralronex.core.enumerable.common.SimNao;
import br.com.ralronex.tributos.dto.integracaoboleto.ConsultaPixResponseDTO;
import br.com.ralronex.tributos.dto.pix.PixHorarioDeserializer;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A collection QR code of the Banco do Brasil Pix API queried by its id (GET
 * /arrecadacao-qrcodes/{id}): the boleto barcode it was generated for and the payments received.
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class ConsultaQrCodePagamentoPixResponseBBDTO {

    private String codigoConciliacaoSolicitante;
    private Integer codigoEstadoSolicitacao;
    private String codigoGuiaRecebimento;
    private String codigoSolicitacaoBancoCentralBrasil;
    private BigDecimal valorOriginalSolicitacao;
    private List<Pagamento> listaPagamento = new ArrayList<>();

    /**
     * Payment data of the first payment received; with none, only the key of the charge is filled
     * and the payment is not marked as paid.
     */
    public ConsultaPixResponseDTO toConsultaPixE2EResponseDTO() {
        final ConsultaPixResponseDTO dto = new ConsultaPixResponseDTO();
        dto.setChaveRecebedor(codigoSolicitacaoBancoCentralBrasil);
        dto.setCodigoBarrasBoleto(codigoGuiaRecebimento);
        if (Objects.nonNull(listaPagamento) && !listaPagamento.isEmpty()) {
            final Pagamento pagamento = listaPagamento.get(0);
            dto.setValorPagamento(pagamento.getValorPagamento());
            dto.setDataHoraPagamento(pagamento.getDataHoraPagamento());
            dto.setInfoLivrePagador(pagamento.getTextoInformacaoPagador());
            dto.setCpfCnpjPagador(pagamento.getNumeroDocumentoPagador());
            dto.setPago(SimNao.SIM.getSigla());
        }
        return dto;
    }

    @Data
    @NoArgsConstructor
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Pagamento {
        private String codigoIdentificadorPagamento;
        private BigDecimal valorPagamento;
        @JsonDeserialize(using = PixHorarioDeserializer.class)
        private LocalDateTime dataHoraPagamento;
        private String textoInformacaoPagador;
        private String numeroDocumentoPagador;
        private String nomePagador;
    }
}
