package br.com.ralronex.tributos.dto;

import br.com.ralronex.tributos.domain.SituacaoCarne;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import lombok.Data;

/**
 * Nova situação de um carnê (entregue, devolvido ou cancelado); na devolução, o motivo e a
 * observação.
 */
@Data
public class AtualizaSituacaoCarneDTO {

    @NotNull
    @Valid
    private CarneIdDTO carneIdDTO;
    @NotNull
    private SituacaoCarne situacaoCarne;
    private String motivoDevolucao;
    private String observacaoDevolucao;

    /**
     * Chave do carnê.
     */
    @Data
    public static class CarneIdDTO {
        @NotNull
        private Long entidade;
        @NotNull
        private Long exercicio;
        @NotNull
        private Long carne;
    }
}
