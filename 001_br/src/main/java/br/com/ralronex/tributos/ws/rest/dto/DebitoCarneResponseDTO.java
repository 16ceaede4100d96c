/*
 * Carnê debt in the AISE web service's JSON, read and written by Jackson. @JsonProperty ties the
 * service's lowercase run-together keys to camel-case fields, and unknown keys are skipped at both
 * the debt and the instalment level.
 */
package br.com.ralronex.tributos.ws.rest.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * A debt with its instalments as the AISE web service returns and takes it for carnês.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class DebitoCarneResponseDTO {
    private Integer entidade;
    private Integer exercicio;
    @JsonProperty("tipocadastro")
    private Integer tipoCadastro;
    @JsonProperty("cadastrogeral")
    private Integer cadastroGeral;
    @JsonProperty("guiarecolhimento")
    private Integer guiaRecolhimento;
    @JsonProperty("guiarecolhimento_descr")
    private String descricaoGuia;
    @JsonProperty("subdivida")
    private Integer subDivida;
    private Long pessoa;
    private String nome;
    /**
     * This stays zero when the JSON has no valor key, but an explicit JSON null sets it to null.
     */
    private BigDecimal valor = BigDecimal.ZERO;
    private List<Parcela> parcelas = new ArrayList<>();

    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Parcela {
        private Integer parcela;
        /**
         * The service's datavencimento key becomes vencimento, the same field name the internal
         * Parcela uses, so ParcelaMapper copies it one to one.
         */
        @JsonProperty("datavencimento")
        private LocalDate vencimento;
        private BigDecimal valor = BigDecimal.ZERO;
        private String situacao;
    }
}
