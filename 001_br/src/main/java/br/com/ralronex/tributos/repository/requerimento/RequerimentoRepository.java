/*
 * Spring Data repository for Requerimento entities, adding a query that reads the payment-slip
 * status of one request straight into a response DTO.
 */
package br.com.ralronex.tributos.repository.requerimento;

import br.com.ralronex.core.repository.support.CrudRepository;
import br.com.ralronex.tributos.domain.requerimento.Requerimento;
import br.com.ralronex.tributos.domain.requerimento.RequerimentoId;
import br.com.ralronex.tributos.dto.integracoes.disponibilizados.requerimentos.ConsultaStatusRequerimentoResponse;

import java.util.Optional;

import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface RequerimentoRepository extends CrudRepository<Requerimento, RequerimentoId> {
    /**
     * The inner JOIN on boleto means a request with no linked slip yields an empty Optional, the
     * same as a missing request; the constructor expression passes request number, exercise, slip
     * and paid flag in that order, so the DTO needs a constructor with matching parameters.
     */
    @Query("SELECT new br.com.ralronex.tributos.dto.integracoes.disponibilizados.requerimentos.ConsultaStatusRequerimentoResponse( " +
            "    r.id.requerimento, " +
            "    r.id.exercicio, " +
            "     b.bloqueto, " +
            "     b.pago " +
            " ) " +
            " FROM Requerimento r " +
            " JOIN r.boleto b " +
            " WHERE r.id.requerimento = :requerimentoId " +
            " and r.id.exercicio = :exercicioAtual")
    Optional<ConsultaStatusRequerimentoResponse> consultaSituacaoBoleto(final Long requerimentoId, final Long exercicioAtual);
}
