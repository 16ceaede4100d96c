package br.com.ralronex.tributos.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Endereço do PDF a imprimir e, quando há, o id do documento gerado.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ImpressaoDTO {

    private Long id;
    private String url;

    public static ImpressaoDTO from(String url) {
        return new ImpressaoDTO(null, url);
    }

    public static ImpressaoDTO from(Long id, String url) {
        return new ImpressaoDTO(id, url);
    }
}
