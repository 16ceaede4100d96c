/*
 * Holiday records by Long id, with a derived check for whether a date has a holiday.
 */
package br.com.ralronex.tributos.repository;

import br.com.ralronex.core.repository.support.CrudRepository;
import br.com.ralronex.tributos.domain.Feriado;

import java.time.LocalDate;

public interface FeriadoRepository extends CrudRepository<Feriado, Long> {

    boolean existsByData(LocalDate data);
}
