package br.com.ralronex.tributos.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Situação da notificação de um cadastro dentro do comunicado. Gerada com a situação dos débitos,
 * passa pela validação do endereço (pronto para impressão ou problema no endereço) até ser
 * impressa ou cancelada.
 */
@Getter
@AllArgsConstructor
public enum SituacaoComunicadoCadastro {
    SITUACAO_DEBITO("Situação do débito"),
    PRONTO_PARA_IMPRESSAO("Pronto para impressão"),
    PROBLEMA_NO_ENDERECO("Problema no endereço"),
    IMPRESSO("Impresso"),
    CANCELADO("Cancelado");

    private final String descricao;

    /**
     * Sem inconsistências o endereço está válido e a notificação pode ser impressa.
     */
    public static SituacaoComunicadoCadastro validateEnderecoPorInconsistencia(List<String> inconsistencias) {
        return inconsistencias.isEmpty() ? PRONTO_PARA_IMPRESSAO : PROBLEMA_NO_ENDERECO;
    }
}
