package br.com.ralronex.tributos.dto.integracaoboleto.sicredi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

/**
 * Error body of the Sicredi Pix API (problem details of the BACEN standard): title, detail and the
 * violations of each property.
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class QrCodePixSicrediErroDTO {

    private String type;
    private String title;
    private Integer status;
    private String detail;
    private List<Violacao> violacoes = new ArrayList<>();

    /**
     * Title, detail and every violation ("propriedade: razao") joined by " - ", blanks left out.
     */
    public String getErrosConcatenado() {
        final Stream<String> violacoesTexto = Objects.isNull(violacoes) ? Stream.empty() : violacoes.stream()
                .map(violacao -> StringUtils.isBlank(violacao.getPropriedade())
                        ? violacao.getRazao()
                        : String.format("%s: %s", violacao.getPropriedade(), violacao.getRazao()));
        return Stream.concat(Stream.of(title, detail), violacoesTexto)
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.joining(" - "));
    }

    @Data
    @NoArgsConstructor
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Violacao {
        private String razao;
        private String propriedade;
        private String valor;
    }
}
