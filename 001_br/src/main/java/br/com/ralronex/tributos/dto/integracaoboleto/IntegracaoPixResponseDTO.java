package br.com.ralronex.tributos.dto.integracaoboleto;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Pix charge generated for a boleto: the copy-and-paste text of its QR code and its txid.
 */
@Data
@NoArgsConstructor
public class IntegracaoPixResponseDTO {
    private String textoQrCode;
    private String txid;
}
