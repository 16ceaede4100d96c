/*
 * Lists the BoletimImobiliarioTerreno rows of one cadastro imobiliário id; an id with none yields
 * an empty list.
 */
package br.com.ralronex.tributos.repository.imobiliario;

import br.com.ralronex.core.repository.support.CrudRepository;
import br.com.ralronex.tributos.domain.imobiliario.BoletimImobiliarioTerreno;

import java.util.List;

public interface BoletimImobiliarioTerrenoRepository extends CrudRepository<BoletimImobiliarioTerreno, Long> {

    List<BoletimImobiliarioTerreno> findByIdCadastroImobiliario(Long idCadastroImobiliario);
}
