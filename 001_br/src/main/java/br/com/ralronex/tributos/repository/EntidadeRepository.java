package br.com.ralronex.tributos.repository;

import br.com.ralronex.core.repository.support.CrudRepository;
import br.com.ralronex.tributos.domain.Entidade;

import java.util.List;

import org.springframework.data.jpa.repository.Query;

public interface EntidadeRepository extends CrudRepository<Entidade, Long> {

    /**
     * Every entidade marked as principal, in id order.
     */
    @Query("select e from Entidade e where e.entidadePrincipal = true order by e.id")
    List<Entidade> findEntidadesPrincipais();

    /**
     * The principal entidade, null when none is marked; Spring Data throws if several are.
     */
    @Query("select e from Entidade e where e.entidadePrincipal = true")
    Entidade findByEntidadeprincipal();

    /**
     * Description of the unidade da federação of the principal entidade's city.
     */
    @Query("select uf.descricao from Entidade e, UnidadeFederacao uf "
            + "where e.entidadePrincipal = true "
            + "and uf.unidadeFederacao = e.cidade.unidadeFederacao")
    String findDescricaoUfEntidadeprincipal();
}
