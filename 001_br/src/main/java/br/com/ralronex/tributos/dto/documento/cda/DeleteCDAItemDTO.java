package br.com.ralronex.tributos.dto.documento.cda;

import javax.validation.constraints.NotNull;

import lombok.Data;

/**
 * An instalment to remove from a CDA: the document and the instalment key.
 */
@Data
public class DeleteCDAItemDTO {
    @NotNull
    private Long idDocumento;
    @NotNull
    private Long entidade;
    @NotNull
    private Long exercicio;
    @NotNull
    private Long tipoCadastro;
    @NotNull
    private Long cadastroGeral;
    @NotNull
    private Long divida;
    @NotNull
    private Long subDivida;
    @NotNull
    private Long parcela;
}
