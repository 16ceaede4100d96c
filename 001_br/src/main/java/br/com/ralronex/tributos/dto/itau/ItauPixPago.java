package br.com.ralronex.tributos.dto.itau;

import br.com.ralronex.tributos.dto.pix.PixHorarioDeserializer;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A Pix received by Itaú, as the Pix API (BACEN standard) returns it in a query by e2eid or in the
 * webhook notification ({"pix": [...]}).
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class ItauPixPago {

    private String endToEndId;
    private String txid;
    private BigDecimal valor;
    private String chave;
    @JsonDeserialize(using = PixHorarioDeserializer.class)
    private LocalDateTime horario;
    private String infoPagador;

    /**
     * Reads the "pix" array of a webhook body; a body that is itself an array is read as the list.
     */
    public static List<ItauPixPago> from(JsonNode pixPagos, ObjectMapper objectMapper) {
        final List<ItauPixPago> lista = new ArrayList<>();
        if (pixPagos == null) {
            return lista;
        }
        final JsonNode itens = pixPagos.isArray() ? pixPagos : pixPagos.path("pix");
        for (JsonNode item : itens) {
            lista.add(objectMapper.convertValue(item, ItauPixPago.class));
        }
        return lista;
    }
}
