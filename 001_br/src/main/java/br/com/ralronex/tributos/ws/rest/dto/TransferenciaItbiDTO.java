package br.com.ralronex.tributos.ws.rest.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

/**
 * Request to the AISE web service that transfers the property of an ITBI or cancels it (with the
 * note and the discount reason of the cancellation).
 */
@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TransferenciaItbiDTO {

    @JsonProperty("iditbi")
    private Long idItbi;
    private String usuario;
    @JsonProperty("obscancelamento")
    private String obsCancelamento;
    @JsonProperty("motivodesconto")
    private Long motivoDesconto;

    public static TransferenciaItbiDTO from(Long idItbi, String usuario) {
        TransferenciaItbiDTO dto = new TransferenciaItbiDTO();
        dto.setIdItbi(idItbi);
        dto.setUsuario(usuario);
        return dto;
    }

    public static TransferenciaItbiDTO from(Long idItbi, String usuario, String obsCancelamento, Long motivoDesconto) {
        TransferenciaItbiDTO dto = from(idItbi, usuario);
        dto.setObsCancelamento(obsCancelamento);
        dto.setMotivoDesconto(motivoDesconto);
        return dto;
    }
}
