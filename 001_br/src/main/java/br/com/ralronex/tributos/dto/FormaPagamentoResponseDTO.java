package br.com.ralronex.tributos.dto;

import java.time.LocalDate;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Forma de pagamento disponível para a dívida do débito, com o vencimento configurado.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class FormaPagamentoResponseDTO {

    private Long id;
    private String descricao;
    private LocalDate vencimento;

}
