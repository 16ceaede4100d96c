package br.com.ralronex.tributos.dto;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Usuário da requisição, guardado para as notificações das tarefas que seguem em outra thread,
 * onde o contexto de segurança não existe mais.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class UserSecurityDTO {

    private UUID userId;
    private String preferredUsername;

}
