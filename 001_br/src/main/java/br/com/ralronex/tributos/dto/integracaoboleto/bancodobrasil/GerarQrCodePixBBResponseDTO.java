package br.com.ralronex.tributos.dto.integracaoboleto.bancodobrasil;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * Answer of POST /arrecadacao-qrcodes of the Banco do Brasil Pix API: the conciliation code
 * (used as txid) and the QR code text.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class GerarQrCodePixBBResponseDTO extends RespostaErroBBDTO {
    private Integer codigoEstadoSolicitacao;
    private String codigoConciliacaoSolicitante;
    private Integer numeroVersaoSolicitacaoPagamento;
    private String linkQrCode;
    private String qrCode;
}
