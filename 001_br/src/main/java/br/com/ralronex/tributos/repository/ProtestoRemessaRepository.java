/*
 * Repository for ProtestoRemessa with a count of remessas by send date and type.
 */
package br.com.ralronex.tributos.repository;

import br.com.ralronex.core.repository.support.CrudRepository;
import br.com.ralronex.tributos.domain.protesto.ProtestoRemessa;
import br.com.ralronex.tributos.enums.SituacaoProtestoTipoRemessa;

import java.time.LocalDate;

import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface ProtestoRemessaRepository extends CrudRepository<ProtestoRemessa, Long> {

	/**
	 * A count is never null: it is zero when no remessa of that type was sent on that date.
	 */
	@Query("select count(1) from ProtestoRemessa pr where pr.arqenvData = ?1 and pr.tipoRemessa = ?2")
	Long getQtdRemessaPorData(LocalDate data, SituacaoProtestoTipoRemessa tipoRemessa);
}
