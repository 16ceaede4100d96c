// Stands in for the maker's sign-in console client (br.com.ralronex.console): the roles a user has
// in a module for an entity.
package br.com.ralronex.console.dto;

import java.util.Set;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RolesUsuarioDTO {

    private UUID usuario;
    private UUID entidade;
    private Modulo modulo;
    private Set<String> roles;
}
