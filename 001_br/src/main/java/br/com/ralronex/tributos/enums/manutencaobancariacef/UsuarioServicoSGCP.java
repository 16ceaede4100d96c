package br.com.ralronex.tributos.enums.manutencaobancariacef;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Service user that the bank's collection system expects in USUARIO_SERVICO of the bus header.
 */
@Getter
@AllArgsConstructor
public enum UsuarioServicoSGCP {

    SGCBS02P("SGCBS02P");

    private final String value;
}
