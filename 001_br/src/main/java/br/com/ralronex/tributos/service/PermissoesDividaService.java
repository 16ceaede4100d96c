/*
 * Manages per-user permissions on debts, keyed by entity, exercise, debt and user, and answers
 * whether a user may act on a debt. Listing uses the principal entity and the current exercise
 * from ContextService. save inserts or updates one row. copiarPermissoes replaces the receiver's
 * rows with copies of the source's rows and aligns the total-permission flag. The permission check
 * honors that flag first. Otherwise it needs a stored row for the debt and returns that row's
 * insert flag. validaPermissaoDividaByUsuario turns a false answer into FORBIDDEN.
 */
package br.com.ralronex.tributos.service;

import br.com.ralronex.tributos.domain.DividaUsuario;
import br.com.ralronex.tributos.domain.DividaUsuarioId;
import br.com.ralronex.tributos.domain.Usuario;
import br.com.ralronex.tributos.dto.DividaUsuarioDTO;
import br.com.ralronex.tributos.dto.PermissaoDividaUsuarioDTO;
import br.com.ralronex.tributos.repository.PermissoesDividaRepository;
import br.com.ralronex.tributos.security.SecurityUtils;
import br.com.ralronex.tributos.service.exception.PermissaoDividaException;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

@Service
public class PermissoesDividaService {
    private final PermissoesDividaRepository permissoesDividaRepository;
    private final ContextService contextService;
    private final UsuarioService usuarioService;

    public PermissoesDividaService(PermissoesDividaRepository permissoesDividaRepository,
                                   ContextService contextService, UsuarioService usuarioService) {
        this.permissoesDividaRepository = permissoesDividaRepository;
        this.contextService = contextService;
        this.usuarioService = usuarioService;
    }

    /**
     * The entity and the exercise come from the request context rather than from parameters, so
     * the same user can list different rows in different contexts.
     */
    public List<DividaUsuarioDTO> getPermissoesDividaByUsuario(String usuario) {
        return permissoesDividaRepository.findByEntidadeAndExercicioAndUsuario(
                contextService.getEntidadePrincipal(), contextService.getExercicioAtual(), usuario
        );
    }

    public DividaUsuario save(DividaUsuarioDTO dividaUsuarioDTO) {
        DividaUsuarioId dividaUsuarioId = DividaUsuarioId.of(
                dividaUsuarioDTO.getEntidade(),
                dividaUsuarioDTO.getExercicio(),
                dividaUsuarioDTO.getDivida(),
                dividaUsuarioDTO.getUsuario()
        );
        // Loads the existing row or starts a new one, then overwrites the id and both flags, so
        // save behaves as insert-or-update on the composite key.
        DividaUsuario dividaUsuario = permissoesDividaRepository.findById(dividaUsuarioId).orElseGet(DividaUsuario::new);
        dividaUsuario.setId(dividaUsuarioId);
        dividaUsuario.setInserir(dividaUsuarioDTO.getInserir());
        dividaUsuario.setCancelar(dividaUsuarioDTO.getCancelar());
        return permissoesDividaRepository.save(dividaUsuario);
    }

    public PermissaoDividaUsuarioDTO copiarPermissoes(String usuarioASerCopiado, String usuarioAReceber) {
        Usuario usuarioOrigem = usuarioService.findOne(usuarioASerCopiado);
        Usuario usuarioDestino = usuarioService.findOne(usuarioAReceber);
        // Both users must exist; if either is missing, NOT_FOUND is thrown before anything is
        // changed.
        if (Objects.isNull(usuarioOrigem) || Objects.isNull(usuarioDestino)) {
            throw new PermissaoDividaException(HttpStatus.NOT_FOUND, "Usuário não encontrado.");
        }
        Usuario usuario = usuarioDestino;

        // updatePermissaoTotalDivida is called only when the two flags differ, and only the user
        // it returns goes into the result. When the flags are equal, the receiver as loaded is
        // used.
        if (!usuarioOrigem.getPermissaoTotalDivida().equals(usuarioDestino.getPermissaoTotalDivida())) {
            usuario = usuarioService.updatePermissaoTotalDivida(usuarioAReceber);
        }

        // The source rows are read before the receiver's are deleted, so copying a user onto
        // itself writes its own rows back.
        List<DividaUsuario> permissoesCopiadas = findByIdUsuario(usuarioASerCopiado);

        // The deletion is given only the receiver's name, with no entity or exercise, so every row
        // found for that user is removed before the copies are saved.
        deleteAllByUsuario(usuarioAReceber);

        // Each copy keeps the entity, the exercise, the debt and both flags, and swaps only the
        // user. For example, a source row (1, 10, 7, A) becomes (1, 10, 7, receiver).
        List<DividaUsuario> novasPermissoesUsuarioAReceber = permissoesCopiadas.stream().map(permissao -> {
            DividaUsuarioId id = DividaUsuarioId.of(
                    permissao.getId().getEntidade(),
                    permissao.getId().getExercicio(),
                    permissao.getId().getDivida(),
                    usuarioAReceber
            );

            DividaUsuario dividaUsuario = new DividaUsuario();
            dividaUsuario.setId(id);
            dividaUsuario.setInserir(permissao.getInserir());
            dividaUsuario.setCancelar(permissao.getCancelar());

            return dividaUsuario;
        }).collect(Collectors.toList());

        // The result pairs the receiver user with the rows as returned by saveAll.
        return PermissaoDividaUsuarioDTO.of(usuario, permissoesDividaRepository.saveAll(novasPermissoesUsuarioAReceber));
    }

    public List<DividaUsuario> findByIdUsuario(String usuario) {
        return permissoesDividaRepository.findByIdUsuario(usuario);
    }

    /**
     * Reads the user's rows and then deletes those entities; an empty list deletes nothing.
     */
    public void deleteAllByUsuario(String usuario) {
        List<DividaUsuario> dividasUsuario = findByIdUsuario(usuario);
        permissoesDividaRepository.deleteAll(dividasUsuario);

    }

    public void validaPermissaoDividaByUsuario(Long entidade, Long exercicio, Long divida, String usuario) {
        if (!possuiPermissaoDividaByUsuario(entidade, exercicio, divida, usuario)) {
            // The message includes the debt number that was refused.
            throw new PermissaoDividaException(HttpStatus.FORBIDDEN, String.format("Usuário não possui permissão na dívida: %s.", divida));
        }
    }

    public Boolean possuiPermissaoDividaByUsuario(Long entidade, Long exercicio, Long divida, String usuario) {
        // A null or empty user name and an unknown user both give UNAUTHORIZED, unlike
        // copiarPermissoes, which uses NOT_FOUND.
        if (StringUtils.isEmpty(usuario)) {
            throw new PermissaoDividaException(HttpStatus.UNAUTHORIZED, "Usuário não encontrado.");
        }

        Usuario usuarioEncontrado = usuarioService.findOne(usuario);
        if (Objects.isNull(usuarioEncontrado)) {
            throw new PermissaoDividaException(HttpStatus.UNAUTHORIZED, "Usuário não encontrado.");
        }
        Boolean permissaoTotalDivida = usuarioEncontrado.getPermissaoTotalDivida();

        // A user with total permission gets true without any repository lookup, whatever entity,
        // exercise or debt is asked for.
        if(permissaoTotalDivida) {
            return Boolean.TRUE;
        }

        // A missing row gives NOT_FOUND rather than false. Its message uses
        // SecurityUtils.getUserAise(), not the usuario argument.
        DividaUsuario dividaUsuario = permissoesDividaRepository
                .findDividaPermissaoByDividaAndUsuario(entidade, exercicio, divida, usuario)
                .orElseThrow(
                        () -> new PermissaoDividaException(
                                HttpStatus.NOT_FOUND, String.format("Dívida não encontrada no cadastro de dívida do usuário: %s.", SecurityUtils.getUserAise())
                        )
                );

        // Only the insert flag decides the answer; the cancel flag is not consulted here.
        return dividaUsuario.getInserir();
    }
}
