/*
 * Reads the script lines of tributo configurations by tipo de dívida and tipo de cadastro, keeping
 * only lines bound to a campo dinâmico.
 */
package br.com.ralronex.tributos.calculo.repository;

import br.com.ralronex.core.repository.support.CrudRepository;
import br.com.ralronex.tributos.domain.TipoCadastro;
import br.com.ralronex.tributos.domain.TipoDivida;
import br.com.ralronex.tributos.domain.calculo.CalculoTributoScript;

import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * The query uses inner joins, so lines whose configuration lacks a divida never appear; ordering
 * by ct.id then s.id keeps each tributo's lines together in id order.
 */
public interface CalculoTributoScriptRepository extends CrudRepository<CalculoTributoScript, Long> {

    /**
     * Script lines bound to a campo dinâmico, of the tributos whose divida has the given tipo de
     * dívida and tipo de cadastro.
     */
    @Query("select s from CalculoTributoScript s "
            + "join s.calculoTributo ct "
            + "join ct.divida d "
            + "where s.campoDinamico is not null "
            + "and d.tipoDivida = :tipoDivida "
            + "and d.tipoCadastro = :tipoCadastro "
            + "order by ct.id, s.id")
    List<CalculoTributoScript> findByCampoDinamicoNotNullAndTipoDividaAndTipoCadastro(@Param("tipoDivida") TipoDivida tipoDivida,
                                                                                     @Param("tipoCadastro") TipoCadastro tipoCadastro);
}
