/*
 * Maps the JSON of an instalment plan from the AISE web service with Jackson. @JsonProperty
 * renames lowercase keys such as idparcelamento and valorentrada to camel-case fields. Fields
 * without it, such as entidade, tipo, requerente and debitos, bind by their own name.
 */
package br.com.ralronex.tributos.dto.parcelamento;

import br.com.ralronex.tributos.domain.parcelamento.TipoParcelamento;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Instalment plan as the AISE web service returns it from simulation, generation and reversal
 * simulation, with its debts and their instalments per revenue.
 */
@Data
@NoArgsConstructor
public class AiseParcelamentoDTO {

    @JsonProperty("idparcelamento")
    private Long idParcelamento;
    private Integer entidade;
    @JsonProperty("tipocadastro")
    private Integer tipoCadastro;
    @JsonProperty("cadastrogeral")
    private Long cadastroGeral;
    /**
     * Binds to the TipoParcelamento enum, so with default Jackson settings a value matching no
     * constant fails deserialization.
     */
    private TipoParcelamento tipo;
    @JsonProperty("anocontrato")
    private Integer anoContrato;
    @JsonProperty("numerocontrato")
    private Long numeroContrato;
    @JsonProperty("dataparcelamento")
    private LocalDate dataParcelamento;
    @JsonProperty("datacorrecao")
    private LocalDate dataCorrecao;
    @JsonProperty("numeroparcela")
    private Integer numeroParcela;
    private Long requerente;
    /**
     * Starts at zero so a reply without the key reads as no down payment. An explicit null in the
     * JSON still sets it to null.
     */
    @JsonProperty("valorentrada")
    private BigDecimal valorEntrada = BigDecimal.ZERO;
    @JsonProperty("dataentrada")
    private LocalDate dataEntrada;
    /**
     * Starts empty so a reply without debts gives an empty list instead of null.
     */
    private List<AiseDebitoParcelamentoDTO> debitos = new ArrayList<>();
}
