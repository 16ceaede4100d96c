package br.com.ralronex.tributos.dto;

import br.com.ralronex.tributos.domain.Pessoa;

import javax.validation.constraints.NotNull;

import lombok.Data;

/**
 * Pedido dos valores iniciais de um documento: por contribuinte (a pessoa vem no pedido) ou por
 * cadastro (a pessoa é a do cadastro informado).
 */
@Data
public class DocumentoSearchInitialValuesDTO {

    @NotNull
    private TipoFiltro tipoFiltro;
    private Pessoa contribuinte;
    private Long idCadastro;

    public enum TipoFiltro {
        CONTRIBUINTE,
        CADASTRO;

        public boolean isPorContribuinte() {
            return CONTRIBUINTE.equals(this);
        }
    }
}
