package br.com.ralronex.tributos.dto;

import br.com.ralronex.tributos.domain.ParcelamentoCarne;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Resultado da geração do carnê de um parcelamento: o carnê e a faixa de parcelas que ele cobre,
 * ou, quando a geração foi para uma tarefa assíncrona, o id da tarefa em processamento.
 */
@Data
@NoArgsConstructor
public class ImpressaoCarneParcelamentoDTO {

    private ParcelamentoCarne parcelamentoCarne;
    private Long parcelaInicial;
    private Long parcelaFinal;
    private Integer quantidadeParcelas;
    private Boolean tarefaEmProcessamento = Boolean.FALSE;
    private Long idTarefaAssincrona;

    /**
     * A quantidade é o tamanho da faixa: parcelas 2 a 5 dão 4.
     */
    public static ImpressaoCarneParcelamentoDTO from(ParcelamentoCarne parcelamentoCarne, Long parcelaInicial, Long parcelaFinal) {
        ImpressaoCarneParcelamentoDTO dto = new ImpressaoCarneParcelamentoDTO();
        dto.setParcelamentoCarne(parcelamentoCarne);
        dto.setParcelaInicial(parcelaInicial);
        dto.setParcelaFinal(parcelaFinal);
        dto.setQuantidadeParcelas((int) (parcelaFinal - parcelaInicial + 1));
        return dto;
    }

    public static ImpressaoCarneParcelamentoDTO from(Boolean tarefaEmProcessamento, Long idTarefaAssincrona) {
        ImpressaoCarneParcelamentoDTO dto = new ImpressaoCarneParcelamentoDTO();
        dto.setTarefaEmProcessamento(tarefaEmProcessamento);
        dto.setIdTarefaAssincrona(idTarefaAssincrona);
        return dto;
    }
}
