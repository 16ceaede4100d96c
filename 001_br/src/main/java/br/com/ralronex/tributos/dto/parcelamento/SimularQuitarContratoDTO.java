/*
 * Mirrors the settlement simulation returned by the AISE web service. JsonProperty maps the
 * service's lowercase keys onto camelCase fields, while parcelamentos and debitos carry no
 * annotation and bind under their own names.
 */
package br.com.ralronex.tributos.dto.parcelamento;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * Settlement simulation of instalment plans as the AISE web service computes it; sent back as is
 * to print the simulation.
 */
@Data
public class SimularQuitarContratoDTO {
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
    /**
     * The amounts default to zero, so a key absent from the answer reads as zero rather than null.
     */
    @JsonProperty("valorprincipal")
    private BigDecimal valorPrincipal = BigDecimal.ZERO;
    @JsonProperty("valorjuros")
    private BigDecimal valorJuros = BigDecimal.ZERO;
    @JsonProperty("valormulta")
    private BigDecimal valorMulta = BigDecimal.ZERO;
    @JsonProperty("valorcorrecao")
    private BigDecimal valorCorrecao = BigDecimal.ZERO;
    @JsonProperty("valordesconto")
    private BigDecimal valorDesconto = BigDecimal.ZERO;
    @JsonProperty("valortotal")
    private BigDecimal valorTotal = BigDecimal.ZERO;
    /**
     * Both lists start empty, so a response without them gives empty lists.
     */
    private List<ParcelamentoPassivelQuitacaoDTO> parcelamentos = new ArrayList<>();
    private List<AiseDebitoParcelamentoDTO> debitos = new ArrayList<>();
}
