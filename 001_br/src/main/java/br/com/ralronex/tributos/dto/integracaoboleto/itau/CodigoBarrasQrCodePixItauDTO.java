package br.com.ralronex.tributos.dto.integracaoboleto.itau;

import br.com.ralronex.tributos.domain.Bloqueto;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * What is needed to update the barcode of a boleto in its Itaú Pix charge: the boleto id and
 * entity, the txid of the charge and the barcode.
 */
@Data
@NoArgsConstructor
public class CodigoBarrasQrCodePixItauDTO {
    private Long id;
    private Long entidade;
    private Long exercicio;
    private Long bloqueto;
    private String txid;
    private String codigoBarras;

    public static CodigoBarrasQrCodePixItauDTO from(Bloqueto bloqueto) {
        final CodigoBarrasQrCodePixItauDTO dto = new CodigoBarrasQrCodePixItauDTO();
        dto.setId(bloqueto.getId());
        dto.setEntidade(bloqueto.getEntidade());
        dto.setExercicio(bloqueto.getExercicioBloqueto());
        dto.setBloqueto(bloqueto.getBloqueto());
        dto.setTxid(bloqueto.getTxidPix());
        dto.setCodigoBarras(bloqueto.getCodigoBarras());
        return dto;
    }
}
