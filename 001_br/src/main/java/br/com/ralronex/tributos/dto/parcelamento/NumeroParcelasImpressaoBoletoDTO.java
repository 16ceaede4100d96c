package br.com.ralronex.tributos.dto.parcelamento;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.LocalDate;

import lombok.Data;

/**
 * How many instalments of the contracts may be printed and between which due dates, as the AISE
 * web service answers; dataVencimentoFim is computed here.
 */
@Data
public class NumeroParcelasImpressaoBoletoDTO {
    @JsonProperty("numeroparcela")
    private Integer numeroParcela;
    @JsonProperty("quantidadeparcelaaberta")
    private Integer quantidadeParcelaAberta;
    @JsonProperty("datavencimentoinicio")
    private LocalDate dataVencimentoInicio;
    @JsonProperty("datalimitevencimento")
    private LocalDate dataLimiteVencimento;
    @JsonProperty("datavencimentofim")
    private LocalDate dataVencimentoFim;
}
