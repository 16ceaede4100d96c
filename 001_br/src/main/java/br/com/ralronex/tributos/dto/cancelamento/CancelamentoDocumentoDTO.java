/*
 * Carries the situação and optional observação for cancelling a document; validation rejects a
 * missing situação.
 */
package br.com.ralronex.tributos.dto.cancelamento;

import br.com.ralronex.tributos.domain.SituacaoDocumento;

import javax.validation.constraints.NotNull;

import lombok.Data;

@Data
public class CancelamentoDocumentoDTO {
    @NotNull(message = "Situação é obrigatória no cancelamento do Documento")
    private SituacaoDocumento situacao;
    private String observacao;
}
