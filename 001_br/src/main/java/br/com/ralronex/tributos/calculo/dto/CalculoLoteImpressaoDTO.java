/*
 * Flattens a CalculoLoteImpressao entity into ids and plain values for the API, including the
 * state and ids of its generated print-shop file and merged PDF.
 */
package br.com.ralronex.tributos.calculo.dto;

import br.com.ralronex.tributos.calculo.domain.CalculoLoteImpressao;
import br.com.ralronex.tributos.calculo.domain.SituacaoLoteGeracaoArquivo;

import java.time.LocalDate;
import java.util.UUID;

import lombok.Data;

/**
 * A print lot of a calculation with the state of its print-shop file and merged carnê PDF.
 */
@Data
public class CalculoLoteImpressaoDTO {

    private Long id;
    private Long idCalculoGeracaoLote;
    private Long idCalculo;
    private String descricao;
    private Long ordem;
    private Long quantidadeItens;
    private SituacaoLoteGeracaoArquivo situacao;
    private UUID idArquivoGrafica;
    private LocalDate dataGeracaoArquivo;
    private UUID idCarnePdf;

    public static CalculoLoteImpressaoDTO of(CalculoLoteImpressao entity) {
        CalculoLoteImpressaoDTO dto = new CalculoLoteImpressaoDTO();
        dto.setId(entity.getId());
        dto.setIdCalculoGeracaoLote(entity.getCalculoGeracaoLote().getId());
        // Reaches the calculation through the lot's generation setup, so the entity must have a
        // CalculoGeracaoLote with a Calculo or this throws NullPointerException.
        dto.setIdCalculo(entity.getCalculoGeracaoLote().getCalculo().getId());
        dto.setDescricao(entity.getDescricao());
        dto.setOrdem(entity.getOrdem());
        dto.setQuantidadeItens(entity.getQuantidadeItens());
        dto.setSituacao(entity.getSituacao());
        dto.setIdArquivoGrafica(entity.getIdArquivoGrafica());
        dto.setDataGeracaoArquivo(entity.getDataGeracaoArquivo());
        dto.setIdCarnePdf(entity.getIdCarnePdf());
        return dto;
    }
}
