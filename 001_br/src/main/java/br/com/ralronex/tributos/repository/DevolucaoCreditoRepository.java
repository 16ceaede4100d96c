/*
 * Repository for DevolucaoCredito with one check on whether a paid installment has already been
 * fully refunded.
 */
package br.com.ralronex.tributos.repository;

import br.com.ralronex.core.repository.support.CrudRepository;
import br.com.ralronex.tributos.domain.devolucaocredito.DevolucaoCredito;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface DevolucaoCreditoRepository extends CrudRepository<DevolucaoCredito, Long> {
    /**
     * Sums paid and refunded amounts over every tribute line of the installment within one boleto
     * payment, and answers 'true' when the net is zero. For example, paid 50 and refunded 50 gives
     * true, while paid 50 and refunded 20 gives false. With no matching rows both sums coalesce to
     * 0, so the result is also true. The string literal is converted to the Boolean return type.
     */
    @Query("Select CASE WHEN coalesce(sum(a.valorPago),0) - coalesce(sum(a.valorDevolvido),0) = 0 THEN 'true' ELSE 'false' END from PagamentoDebito a " + "left outer join a.id.debitoParcelaTributo rec on a.id.debitoParcelaTributo = rec.id " + "Where a.id.idPagamentoBoleto = :idPagamentoBoleto " + "and rec.entidade = :entidade " + "and rec.exercicio = :exercicio " + "and rec.tipoCadastro = :tipoCadastro " + "and rec.cadastroGeral = :cadastroGeral " + "and rec.divida = :divida " + "and rec.subDivida = :subDivida " + "and rec.parcela = :parcela")
    Boolean confirmDevolucao(
            @Param("idPagamentoBoleto") Long idPagamentoBoleto,
            @Param("entidade") Long entidade,
            @Param("exercicio") Long exercicio,
            @Param("tipoCadastro") Long tipoCadastro,
            @Param("cadastroGeral") Long cadastroGeral,
            @Param("divida") Long divida,
            @Param("subDivida") Long subDivida,
            @Param("parcela") Long parcela
    );
}
