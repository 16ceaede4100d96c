/*
 * Gives data access to CadastroMobiliario records keyed by Long, combining the shared CRUD
 * operations, lookups by the properties named in each method, and the paged active-register search
 * implemented in CadastroMobiliarioRepositoryImpl.
 */
package br.com.ralronex.tributos.repository.mobiliario;

import br.com.ralronex.core.repository.support.CrudRepository;
import br.com.ralronex.tributos.domain.TipoCadastro;
import br.com.ralronex.tributos.domain.mobiliario.CadastroMobiliario;

import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public interface CadastroMobiliarioRepository extends CrudRepository<CadastroMobiliario, Long>, CadastroMobiliarioRepositoryCustom {
    
    /**
     * Returns a single record rather than a list, so the pair is expected to identify at most one.
     */
    CadastroMobiliario findByTipoCadastroAndCadastroGeral(TipoCadastro tipoCadastro, Long cadastroGeral);

    List<CadastroMobiliario> findByPessoaId(Long pessoaId);

    List<CadastroMobiliario> findByPessoaNome(String pessoaNome);

    List<CadastroMobiliario> findByNumeroAlvaraAndExercicioAlvara(Long numeroAlvara, Long exercicioAlvara);
}
