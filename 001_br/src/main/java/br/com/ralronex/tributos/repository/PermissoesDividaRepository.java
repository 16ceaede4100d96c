/*
 * Reads the per-user dívida permissions held in DividaUsuario, whose composite key is entidade,
 * exercício, dívida and usuário. One query projects a user's permissions for one entidade and
 * exercício into DTOs ordered by dívida, one lists every row of a user, and one fetches the row
 * for a full key.
 */
package br.com.ralronex.tributos.repository;

import br.com.ralronex.core.repository.support.CrudRepository;
import br.com.ralronex.tributos.domain.DividaUsuario;
import br.com.ralronex.tributos.domain.DividaUsuarioId;
import br.com.ralronex.tributos.dto.DividaUsuarioDTO;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * The dívidas a user may insert into or cancel, by entidade and exercício.
 */
public interface PermissoesDividaRepository extends CrudRepository<DividaUsuario, DividaUsuarioId> {

    /**
     * Constructor projection: each row becomes a DividaUsuarioDTO built from the four key parts
     * and the inserir and cancelar flags, so no entity is loaded or managed.
     */
    @Query("select new br.com.ralronex.tributos.dto.DividaUsuarioDTO(du.id.entidade, du.id.exercicio, du.id.divida, "
            + "du.id.usuario, du.inserir, du.cancelar) "
            + "from DividaUsuario du "
            + "where du.id.entidade = :entidade "
            + "and du.id.exercicio = :exercicio "
            + "and du.id.usuario = :usuario "
            + "order by du.id.divida")
    List<DividaUsuarioDTO> findByEntidadeAndExercicioAndUsuario(@Param("entidade") Long entidade,
                                                              @Param("exercicio") Long exercicio,
                                                              @Param("usuario") String usuario);

    /**
     * Covers every entidade and exercício of the user; the property path id.usuario comes from the
     * method name.
     */
    List<DividaUsuario> findByIdUsuario(String usuario);

    /**
     * Every key part is matched, so at most one row comes back, and it comes back empty when the
     * user has no permission row for that dívida.
     */
    @Query("select du from DividaUsuario du "
            + "where du.id.entidade = :entidade "
            + "and du.id.exercicio = :exercicio "
            + "and du.id.divida = :divida "
            + "and du.id.usuario = :usuario")
    Optional<DividaUsuario> findDividaPermissaoByDividaAndUsuario(@Param("entidade") Long entidade,
                                                                 @Param("exercicio") Long exercicio,
                                                                 @Param("divida") Long divida,
                                                                 @Param("usuario") String usuario);
}
