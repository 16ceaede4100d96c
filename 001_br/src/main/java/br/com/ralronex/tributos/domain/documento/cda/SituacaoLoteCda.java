package br.com.ralronex.tributos.domain.documento.cda;

import lombok.Getter;

/**
 * Life of a CDA lot: the simulation job runs (GERANDO_SIMULACAO) and ends in SIMULACAO_GERADA or
 * ERRO_SIMULACAO; a simulated lot then has its certidões generated (CERTIDAO_GERADA), and may be
 * sent to protest (GERANDO_PROTESTO, then PROTESTO_GERADO or ERRO_PROTESTO).
 */
@Getter
public enum SituacaoLoteCda {

    GERANDO_SIMULACAO("Gerando simulação"),
    SIMULACAO_GERADA("Simulação gerada"),
    ERRO_SIMULACAO("Erro na simulação"),
    CERTIDAO_GERADA("Certidões geradas"),
    GERANDO_PROTESTO("Gerando protesto"),
    PROTESTO_GERADO("Protesto gerado"),
    ERRO_PROTESTO("Erro na geração do protesto");

    private final String descricao;

    SituacaoLoteCda(String descricao) {
        this.descricao = descricao;
    }
}
