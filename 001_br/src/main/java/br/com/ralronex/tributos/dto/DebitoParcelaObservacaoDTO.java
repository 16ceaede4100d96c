package br.com.ralronex.tributos.dto;

import br.com.ralronex.tributos.domain.DebitoParcelaObservacaoId;

import java.time.LocalDate;

import javax.validation.constraints.NotNull;

import lombok.Data;

/**
 * Observação de uma parcela de débito. O id traz a chave da parcela; sem sequência, a próxima é
 * atribuída ao gravar.
 */
@Data
public class DebitoParcelaObservacaoDTO {

    @NotNull
    private DebitoParcelaObservacaoId id;
    @NotNull
    private String observacao;
    private String usuario;
    private LocalDate dataInclusao;

}
