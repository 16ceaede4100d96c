/*
 * Names two situation ids, 1 and 4, through getValue. Unlike the other coded enums here, it has
 * neither a fromValue lookup nor Jackson annotations, so it only turns a constant into its id.
 */
package br.com.ralronex.tributos.domain.parcelamento;

import br.com.ralronex.core.enumerable.EnumConverter;

/**
 * Ids of the rows of SituacaoParcelamento the program sets by itself.
 */
public enum SituacaoParcelamentoEnum implements EnumConverter<SituacaoParcelamentoEnum, Long> {

    ABERTO(1L, "ABERTO"),
    QUITADO(4L, "QUITADO");

    private final Long codigo;
    private final String descricao;

    SituacaoParcelamentoEnum(Long codigo, String descricao) {
        this.codigo = codigo;
        this.descricao = descricao;
    }

    @Override
    public Long getValue() {
        return codigo;
    }

    public String getDescricao() {
        return descricao;
    }
}
