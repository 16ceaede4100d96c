/*
 * Assembles a user's debt permissions for transfer: the user's id and total-permission flag, plus
 * each permission record converted by DividaUsuarioDTO.from.
 */
package br.com.ralronex.tributos.dto;

import br.com.ralronex.tributos.domain.DividaUsuario;
import br.com.ralronex.tributos.domain.Usuario;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Permissões de dívida de um usuário: a permissão total e as permissões por dívida.
 */
@Data
@NoArgsConstructor
public class PermissaoDividaUsuarioDTO {

    private String usuario;
    private Boolean permissaoTotalDivida;
    private List<DividaUsuarioDTO> permissoes = new ArrayList<>();

    /**
     * Both arguments must be non-null, since they are dereferenced directly. An empty permission
     * list gives an empty result list, and the result always holds a new list, never the argument
     * itself.
     */
    public static PermissaoDividaUsuarioDTO of(Usuario usuario, List<DividaUsuario> permissoes) {
        PermissaoDividaUsuarioDTO dto = new PermissaoDividaUsuarioDTO();
        dto.setUsuario(usuario.getId());
        dto.setPermissaoTotalDivida(usuario.getPermissaoTotalDivida());
        dto.setPermissoes(permissoes.stream().map(DividaUsuarioDTO::from).collect(Collectors.toList()));
        return dto;
    }
}
