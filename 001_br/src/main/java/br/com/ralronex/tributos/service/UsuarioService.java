/*
 * Handles two user concerns. It toggles a stored user's full-debt permission flag, and it fetches
 * the current user's roles from ConsoleClient. For the role lookup, an Entidade is resolved first,
 * and its console entity id is sent together with the subject of the current access token and the
 * OXY_TRIBUTOS module.
 */
package br.com.ralronex.tributos.service;

import br.com.ralronex.console.client.ConsoleClient;
import br.com.ralronex.console.dto.Modulo;
import br.com.ralronex.console.dto.RolesUsuarioDTO;
import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.tributos.domain.Entidade;
import br.com.ralronex.tributos.domain.Usuario;
import br.com.ralronex.tributos.repository.UsuarioRepository;
import br.com.ralronex.tributos.security.SecurityUtils;
import br.com.ralronex.tributos.service.impl.EntidadeServiceImpl;

import java.util.Objects;
import java.util.UUID;

import org.keycloak.representations.AccessToken;
import org.springframework.stereotype.Service;

@Service
public class UsuarioService extends CrudService<Usuario, String> {

    private final UsuarioRepository usuarioRepository;
    private final ConsoleClient consoleClient;
    private final EntidadeServiceImpl entidadeServiceImpl;

    public UsuarioService(UsuarioRepository usuarioRepository, ConsoleClient consoleClient, EntidadeServiceImpl entidadeServiceImpl) {
        this.usuarioRepository = usuarioRepository;
        this.consoleClient = consoleClient;
        this.entidadeServiceImpl = entidadeServiceImpl;
    }

    /**
     * Loads the user, throws if none is found, then flips the flag (true becomes false and false
     * becomes true). It returns the result of save.
     */
    public Usuario updatePermissaoTotalDivida(final String idUsuario) {
        Usuario usuario = usuarioRepository.findOne(idUsuario);
        if (Objects.isNull(usuario)) {
            throw new EloValidationException(String.format("Não foi possível encontrar usuário com o id %s.", idUsuario));
        }
        usuario.setPermissaoTotalDivida(!usuario.getPermissaoTotalDivida());

        return usuarioRepository.save(usuario);
    }

    /**
     * With a null id, the main entity is used. With a non-null id, that entity must exist. Both
     * paths throw EloValidationException when the lookup is empty.
     */
    public RolesUsuarioDTO getPermissoesUsuario(final Long idEntidade) {
        final Entidade entidade = Objects.isNull(idEntidade) 
                ? entidadeServiceImpl.getEntidadePrincipal().orElseThrow(() ->
                    new EloValidationException("Entidade principal não encontrada."))
                : entidadeServiceImpl.findById(idEntidade).orElseThrow(() ->
                    new EloValidationException(String.format("Não foi possível encontrar entidade com o id %d.", idEntidade)));

        // The console entity id is required by the console call below, so its absence is reported
        // as a configuration error before the token is read.
        if (Objects.isNull(entidade.getEntidadeConsole())) {
            throw new EloValidationException("Necessário configurar o campo \"entidadeconsole\" no cadastro da entidade.");
        }

        // The token subject is parsed with UUID.fromString, which throws IllegalArgumentException
        // if it is not in UUID form.
        final AccessToken accessToken = SecurityUtils.getAccessToken();

        return this.consoleClient.findAllRolesByUsuarioAndEntidadeAndModulo(
                UUID.fromString(accessToken.getSubject()), 
                entidade.getEntidadeConsole(), 
                Modulo.OXY_TRIBUTOS
        );
    }
}
