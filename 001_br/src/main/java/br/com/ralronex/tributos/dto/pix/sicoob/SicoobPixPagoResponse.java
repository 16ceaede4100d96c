package br.com.ralronex.tributos.dto.pix.sicoob;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Answer of GET /pix of the Sicoob Pix API: the query parameters with the paging and the Pix
 * received in the period.
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class SicoobPixPagoResponse {

    private Parametros parametros;
    private List<SicoobPixPago> pix = new ArrayList<>();

    @Data
    @NoArgsConstructor
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Parametros {
        private String inicio;
        private String fim;
        private SicoobPixPagoPaginacao paginacao;
    }
}
