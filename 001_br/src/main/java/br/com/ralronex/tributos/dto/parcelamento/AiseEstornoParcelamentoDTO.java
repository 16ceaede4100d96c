package br.com.ralronex.tributos.dto.parcelamento;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.LocalDate;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Request (and answer) of the AISE web service that simulates, executes or undoes the reversal
 * of an instalment plan. Undoing sends only idEstornoParcelamento.
 */
@Data
@NoArgsConstructor
public class AiseEstornoParcelamentoDTO {

    @JsonProperty("idparcelamento")
    private Long idParcelamento;
    @JsonProperty("idestornoparcelamento")
    private Long idEstornoParcelamento;
    @JsonProperty("dataestorno")
    private LocalDate dataEstorno;
    private String motivo;
    private String usuario;
    @JsonProperty("anoprocesso")
    private Long anoProcesso;
    @JsonProperty("numeroprocesso")
    private Long numeroProcesso;
    private String mensagem;
}
