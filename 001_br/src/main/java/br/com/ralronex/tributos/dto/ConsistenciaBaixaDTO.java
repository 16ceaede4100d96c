package br.com.ralronex.tributos.dto;

import br.com.ralronex.fluent.dataset.DatasetRecord;

import java.math.BigDecimal;
import java.time.LocalDate;

import lombok.Data;

/**
 * Linha do relatório de consistência do arquivo de baixa: cada sequência do lote com o resultado
 * da verificação.
 */
@Data
public class ConsistenciaBaixaDTO implements DatasetRecord {

    private Long entidade;
    private Long exercicio;
    private Long lote;
    private Long sequenciaArquivo;
    private String nossoNumero;
    private LocalDate dataVencimento;
    private LocalDate dataPagamento;
    private LocalDate dataCredito;
    private BigDecimal valor;
    private BigDecimal valorPago;
    private String situacao;
    private String mensagem;
    private String detalhe;

}
