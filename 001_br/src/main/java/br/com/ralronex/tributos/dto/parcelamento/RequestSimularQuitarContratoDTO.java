package br.com.ralronex.tributos.dto.parcelamento;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * Request to simulate or execute the settlement of instalment plans with one payment slip; the
 * payment form is set by the service.
 */
@Data
public class RequestSimularQuitarContratoDTO {
    @JsonProperty("tipocadastro")
    private Long tipoCadastro;
    @JsonProperty("cadastrogeral")
    private Long cadastroGeral;
    @JsonProperty("dataquitacao")
    private LocalDate dataQuitacao;
    @JsonProperty("datavencimento")
    private LocalDate dataVencimento;
    @JsonProperty("formapagamento")
    private Long formaPagamento;
    @JsonProperty("anoprocesso")
    private Long anoProcesso;
    @JsonProperty("numeroprocesso")
    private Long numeroProcesso;
    private List<ParcelamentoPassivelQuitacaoDTO> parcelamentos = new ArrayList<>();
}
