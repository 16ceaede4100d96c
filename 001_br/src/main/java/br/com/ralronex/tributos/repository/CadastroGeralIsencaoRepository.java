/*
 * Links between cadastros and exemptions, listed per cadastro in the order the caller passes.
 */
package br.com.ralronex.tributos.repository;

import br.com.ralronex.core.repository.support.CrudRepository;
import br.com.ralronex.tributos.domain.CadastroGeralIsencao;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Sort;

public interface CadastroGeralIsencaoRepository extends CrudRepository<CadastroGeralIsencao, Long> {

    List<CadastroGeralIsencao> findByCadastroGeralId(Long cadastroGeralId, Sort sort);

    /**
     * The result is empty when the pair is not linked; more than one match fails as a
     * single-result query.
     */
    Optional<CadastroGeralIsencao> findByCadastroGeralIdAndIsencaoId(Long cadastroGeralId, Long isencaoId);
}
