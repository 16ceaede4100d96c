/*
 * Declares custom payment queries: paged and unpaged payment searches for an entity and filter,
 * installment payment data for a debit, a check against a payment for the same
 * DebitoParcelaTributo that is not reversed, and debit id lookups by payment key.
 */
package br.com.ralronex.tributos.repository;

import br.com.ralronex.tributos.domain.Debito;
import br.com.ralronex.tributos.domain.DebitoParcelaTributo;
import br.com.ralronex.tributos.domain.Pagamento;
import br.com.ralronex.tributos.dto.DebitoIdDTO;
import br.com.ralronex.tributos.dto.DebitoParcelaPagamentoDTO;
import br.com.ralronex.tributos.dto.FiltroPagamentoDTO;
import br.com.ralronex.tributos.dto.pagamento.PagamentoDTO;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface PagamentoRepositoryCustom {
	
	List<DebitoParcelaPagamentoDTO> loadDebitoParcelaPagamento(Debito debito, Long exercicioAnterior);

	Page<PagamentoDTO> findPagamentosDTO(Long entidade, FiltroPagamentoDTO filtro, Pageable pageable);

	List<Pagamento> findPagamentos(Long entidade, FiltroPagamentoDTO filtro);

	Boolean existePagamentoNaoEstornadoParaMesmaParcelaTributo(Pagamento pagamentoAtual,
			DebitoParcelaTributo debitoParcelaTributo);

	/**
	 * These three lookups take the same payment key (entity, payment year, payment number) as
	 * findPagamentoDebito.
	 */
	List<DebitoIdDTO> findIdDebitoItbiListByPagamento(Long entidade, Long exercicioPagamento, Long pagamento);
	
	List<DebitoIdDTO> findIdDebitoQuitadoListByPagamento(Long entidade, Long exercicioPagamento, Long pagamento);

	List<Long> findIdDebitoNaoConstituidoByPagamento(Long entidade, Long exercicioPagamento, Long pagamento);

}
