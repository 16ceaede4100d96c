/*
 * Receives a collection-QR-code payment from the bank through Jackson and maps it onto the shared
 * ConsultaPixResponseDTO with toConsultaPixE2EResponseDTO. Each copied field maps one to one.
 * Unknown JSON properties are ignored, the payment time goes through PixHorarioDeserializer, and
 * the error fields are inherited from RespostaErroBBDTO.
 */
package br.com.ralronex.tributos.dto.integracaoboleto.bancodobrasil;

import br.com.ralronex.core.enumerable.common.SimNao;
import br.com.ralronex.tributos.dto.integracaoboleto.ConsultaPixResponseDTO;
import br.com.ralronex.tributos.dto.pix.PixHorarioDeserializer;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * A Pix payment of a collection QR code as the Banco do Brasil Pix API returns it by end-to-end
 * id (GET /arrecadacao-qrcodes/pagamentos/{e2e}); the receiver's conciliation code is the txid.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class ConsultaPagamentoPixResponseBBDTO extends RespostaErroBBDTO {

    private String codigoIdentificadorPagamento;
    private String codigoConciliacaoRecebedor;
    private BigDecimal valorPagamento;
    private String codigoChavePixRecebedor;
    @JsonDeserialize(using = PixHorarioDeserializer.class)
    private LocalDateTime dataHoraPagamento;
    private String textoInformacaoPagador;
    /**
     * This single payer document is copied unchanged into cpfCnpjPagador. Unlike the end-to-end
     * Pix response, there is no separate CPF and CNPJ to choose between.
     */
    private String numeroDocumentoPagador;
    private String nomePagador;

    /**
     * Copies every payment field except codigoIdentificadorPagamento and nomePagador, which do not
     * reach the result.
     */
    public ConsultaPixResponseDTO toConsultaPixE2EResponseDTO() {
        final ConsultaPixResponseDTO dto = new ConsultaPixResponseDTO();
        dto.setTxid(codigoConciliacaoRecebedor);
        dto.setValorPagamento(valorPagamento);
        dto.setChaveRecebedor(codigoChavePixRecebedor);
        dto.setDataHoraPagamento(dataHoraPagamento);
        dto.setInfoLivrePagador(textoInformacaoPagador);
        dto.setCpfCnpjPagador(numeroDocumentoPagador);
        // Found and paid are both set to the SIM sigla whatever the fields hold, so this
        // conversion has no unpaid case.
        dto.setPagamentoEncontrado(SimNao.SIM.getSigla());
        dto.setPago(SimNao.SIM.getSigla());
        return dto;
    }
}
