/*
 * Carries the input for a new payment adjustment: entity, year, agreement, batch data, the boletos
 * to settle and the payment they come from. Lombok's @Data generates the accessors, equals,
 * hashCode and toString.
 */
package br.com.ralronex.tributos.dto.pagamento;

import br.com.ralronex.tributos.dto.BoletoDTO;

import java.time.LocalDateTime;
import java.util.List;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

import lombok.Data;

@Data
public class AcertoPagamentoNovoDTO {

    @NotNull
    private Long entidade;
    @NotNull
    private Long exercicio;
    @NotNull
    private Long convenio;
    private Long lote;
    private LocalDateTime dataLote;
    private LocalDateTime dataMovimento;
    private LocalDateTime dataCredito;
    private Long numeroBaixa;
    private String situacaoLote;
    /**
     * The null check and the empty check each have their own message, so a client can tell a
     * missing list from an empty one.
     */
    @NotNull(message = "Campo obrigatório, necessário informar pelo menos um boleto.")
    @NotEmpty(message = "Necessário informar pelo menos um boleto.")
    private List<BoletoDTO> boletos;
    @NotNull(message = "Campo obrigatório, necessário informar o pagamento de origem.")
    private Long pagamentoOrigem;

}
