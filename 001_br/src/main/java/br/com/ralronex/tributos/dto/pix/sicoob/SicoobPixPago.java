package br.com.ralronex.tributos.dto.pix.sicoob;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A Pix received by Sicoob, as the Pix API (BACEN standard) returns it in the list of received
 * Pix, in a query by e2eid or in the webhook notification ({"pix": [...]}). valor and horario
 * are kept as the API sends them (e.g. "110.00" and "2020-09-09T20:15:00.358Z").
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class SicoobPixPago {

    private String endToEndId;
    private String txid;
    private String valor;
    private String chave;
    private String horario;
    private String infoPagador;

    /**
     * Reads the "pix" array of a webhook body; a body that is itself an array is read as the list.
     */
    public static List<SicoobPixPago> to(JsonNode pixPagos, ObjectMapper objectMapper) {
        final List<SicoobPixPago> lista = new ArrayList<>();
        if (pixPagos == null) {
            return lista;
        }
        final JsonNode itens = pixPagos.isArray() ? pixPagos : pixPagos.path("pix");
        for (JsonNode item : itens) {
            lista.add(objectMapper.convertValue(item, SicoobPixPago.class));
        }
        return lista;
    }
}
