package br.com.ralronex.tributos.repository;

import br.com.ralronex.core.repository.support.CrudRepository;
import br.com.ralronex.tributos.domain.mobiliario.ContratoSocial;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface ContratoSocialRepository extends CrudRepository<ContratoSocial, Long> {

    /**
     * True when the sequence is the highest one of the cadastro mobiliário, i.e. its current
     * contract.
     */
    @Query("select case when max(cs.sequencia) = :sequencia then true else false end "
            + "from ContratoSocial cs "
            + "where cs.cadastroMobiliario.id = :cadastroMobiliario")
    boolean isContratoAtual(@Param("cadastroMobiliario") Long cadastroMobiliario, @Param("sequencia") Long sequencia);

    /**
     * Highest sequence of the cadastro mobiliário plus one, 1 for its first contract.
     */
    @Query("select coalesce(max(cs.sequencia), 0) + 1 from ContratoSocial cs "
            + "where cs.cadastroMobiliario.id = :cadastroMobiliario")
    Long findProximaSequencia(@Param("cadastroMobiliario") Long cadastroMobiliario);
}
