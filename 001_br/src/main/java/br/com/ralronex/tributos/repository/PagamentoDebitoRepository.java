/*
 * Repository for PagamentoDebito rows keyed by PagamentoDebitoId, with one JPQL query that lists
 * the debit entries tied to a payment.
 */
package br.com.ralronex.tributos.repository;

import br.com.ralronex.core.repository.support.CrudRepository;
import br.com.ralronex.tributos.domain.PagamentoDebito;
import br.com.ralronex.tributos.domain.PagamentoDebitoId;

import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface PagamentoDebitoRepository extends CrudRepository<PagamentoDebito, PagamentoDebitoId>{

	/**
	 * Walks from the payment, picked by entity, payment year and payment number, through its
	 * boleto to the boleto's debit entries. Inner joins mean a payment without a boleto yields an
	 * empty list. Sorting by the parcel key fields and then tributo keeps the entries grouped by
	 * debt and installment.
	 */
	@Query(" select pagamentosDebito " + 
			" from Pagamento pagamentos " + 
			" join pagamentos.pagamentoBoleto pagamentoBoleto " + 
			" join pagamentoBoleto.pagamentosDebito pagamentosDebito " + 
			" join pagamentosDebito.id.debitoParcelaTributo tributo " + 
			" where pagamentos.id.entidade = :entidade " +
			" and pagamentos.id.exercicioPagamento = :exercicioPagamento " + 
			" and pagamentos.id.pagamento = :pagamento " + 
			" order by tributo.debitoParcela.id.entidade, " +
	        " tributo.debitoParcela.id.tipoCadastro, " +
	        " tributo.debitoParcela.id.cadastroGeral, " +
	        " tributo.debitoParcela.id.exercicio, " +
	        " tributo.debitoParcela.id.divida, " +
	        " tributo.debitoParcela.id.subDivida, " +
	        " tributo.debitoParcela.id.parcela, " +
	        " tributo.tributo ")
	List<PagamentoDebito> findPagamentoDebito(@Param("entidade") Long entidade, @Param("exercicioPagamento") Long exercicioPagamento, @Param("pagamento") Long pagamento);
	
}
