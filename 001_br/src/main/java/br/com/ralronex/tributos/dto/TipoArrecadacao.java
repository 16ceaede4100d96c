package br.com.ralronex.tributos.dto;

import java.util.Arrays;
import java.util.Objects;

/**
 * Forma como o crédito foi arrecadado (tabela TipoArrecadacao do SIM-AM).
 */
public enum TipoArrecadacao {

    PAGAMENTO(1L, "Pagamento"),
    COMPENSACAO(2L, "Compensação"),
    DACAO_EM_PAGAMENTO(3L, "Dação em Pagamento");

    private final Long codigo;
    private final String descricao;

    TipoArrecadacao(final Long codigo, final String descricao) {
        this.codigo = codigo;
        this.descricao = descricao;
    }

    /**
     * Null, or a code no constant has, gives null.
     */
    public static TipoArrecadacao fromValue(final Long codigo) {
        return Arrays.stream(values())
                .filter(tipo -> Objects.equals(tipo.codigo, codigo))
                .findFirst()
                .orElse(null);
    }

    public Long getValue() {
        return codigo;
    }

    public String getDescricao() {
        return descricao;
    }
}
