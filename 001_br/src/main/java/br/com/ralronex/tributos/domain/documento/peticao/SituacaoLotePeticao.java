package br.com.ralronex.tributos.domain.documento.peticao;

import lombok.Getter;

/**
 * Life of a petition lot: simulated (items chosen, petitions not yet generated), then with its
 * petitions generated. Only a simulated lot may be removed.
 */
@Getter
public enum SituacaoLotePeticao {

    SIMULACAO_GERADA("Simulação gerada"),
    PETICAO_GERADA("Petições geradas");

    private final String descricao;

    SituacaoLotePeticao(String descricao) {
        this.descricao = descricao;
    }
}
