/*
 * Turns a PagamentoLote entity into a flat, serializable view of one payment batch, copying the
 * key parts, dates and descriptions. Its only method reads each linked object (job execution,
 * agreement, bank account with agency and bank, accounting integration) only when it is present.
 * Fields whose source is absent stay null.
 */
package br.com.ralronex.tributos.dto.pagamento;

import br.com.ralronex.tributos.domain.pagamento.PagamentoLote;
import br.com.ralronex.tributos.domain.pagamento.TipoPagamentoLote;
import br.com.ralronex.tributos.dto.integracaocontabil.SituacaoIntegracaoContabil;

import java.time.LocalDate;
import java.util.Objects;
import java.util.Optional;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.batch.core.BatchStatus;

/**
 * Lombok generates the accessors, equals, hashCode and toString, and the empty constructor that
 * the factory below starts from.
 */
@Data
@NoArgsConstructor
public class PagamentoLoteDTO {

    private Long entidade;
    private Long exercicio;
    private Long lote;
    private LocalDate dataLote;
    private LocalDate dataMovimento;
    private LocalDate dataCredito;
    private Long convenio;
    private String descricaoConvenio;
    private String conta;
    private String agencia;
    private Long banco;
    private String descricaoBanco;
    private String tipo;
    private String situacao;
    private Long contaBancaria;
    private String descricaoContaBancaria;
    private String nomeArquivoRetorno;
    private String observacao;
    private Long jobId;
    private BatchStatus jobStatus;
    private SituacaoIntegracaoContabil situacaoIntegracaoContabil;

    /**
     * The entity, its id and its situacao are read without null checks, so each must be non-null
     * or this throws NullPointerException. The other links are optional.
     */
    public static PagamentoLoteDTO of(PagamentoLote pagamentoLote) {
        PagamentoLoteDTO dto = new PagamentoLoteDTO();
        dto.setEntidade(pagamentoLote.getId().getEntidade());
        dto.setExercicio(pagamentoLote.getId().getExercicio());
        dto.setLote(pagamentoLote.getId().getLote());
        dto.setDataLote(pagamentoLote.getDataLote());
        dto.setDataMovimento(pagamentoLote.getDataMovimento());
        dto.setDataCredito(pagamentoLote.getDataCredito());
        dto.setSituacao(pagamentoLote.getSituacao().getDescricao());
        dto.setObservacao(pagamentoLote.getObservacao());
        dto.setNomeArquivoRetorno(pagamentoLote.getNomeArquivo());
        // A batch with no stored type is reported as ARQUIVO, so tipo is never left null for lack
        // of a type.
        TipoPagamentoLote tipoPagamento = Optional.ofNullable(pagamentoLote.getTipo()).orElse(TipoPagamentoLote.ARQUIVO);
        dto.setTipo(tipoPagamento.getDescricao());
        // jobId and jobStatus stay null for a batch that has no Spring Batch job execution linked.
        if (Objects.nonNull(pagamentoLote.getBatchJobExecution())) {
            dto.jobId = pagamentoLote.getBatchJobExecution().getId();
            dto.jobStatus = pagamentoLote.getBatchJobExecution().getStatus();
        }
        if (Objects.nonNull(pagamentoLote.getConvenio())) {
            dto.setConvenio(pagamentoLote.getConvenio().getConvenio());
            dto.setDescricaoConvenio(pagamentoLote.getConvenio().getDescricao());
        }
        if (Objects.nonNull(pagamentoLote.getContaBancaria())) {
            dto.setConta(pagamentoLote.getContaBancaria().getConta());
            dto.setContaBancaria(pagamentoLote.getContaBancaria().getContaBancaria());
            dto.setDescricaoContaBancaria(pagamentoLote.getContaBancaria().getDescricao());
            dto.setConta(pagamentoLote.getContaBancaria().getConta());
            // Agency and bank fields stay null when the account has no agency. Once an agency
            // exists, its bank is read without a check.
            if (Objects.nonNull(pagamentoLote.getContaBancaria().getAgencia())) {
                dto.setAgencia(pagamentoLote.getContaBancaria().getAgencia().getAgencia());
                dto.setBanco(pagamentoLote.getContaBancaria().getAgencia().getBanco().getId());
                dto.setDescricaoBanco(pagamentoLote.getContaBancaria().getAgencia().getBanco().getDescricao());
            }
        }
        // situacaoIntegracaoContabil stays null when the batch has no accounting integration
        // batch.
        if (Objects.nonNull(pagamentoLote.getLoteIntegracaoContabil())) {
            dto.setSituacaoIntegracaoContabil(pagamentoLote.getLoteIntegracaoContabil().getSituacaoIntegracaoContabil());
        }
        return dto;
    }

}
