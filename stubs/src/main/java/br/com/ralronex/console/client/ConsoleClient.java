// Stands in for the maker's sign-in console client (br.com.ralronex.console): asks the console for
// a user's roles. ConsoleClientConfiguration provides the implementation that reads them from the
// signed-in user's token.
package br.com.ralronex.console.client;

import br.com.ralronex.console.dto.Modulo;
import br.com.ralronex.console.dto.RolesUsuarioDTO;

import java.util.UUID;

public interface ConsoleClient {

    RolesUsuarioDTO findAllRolesByUsuarioAndEntidadeAndModulo(UUID usuario, UUID entidade, Modulo modulo);
}
