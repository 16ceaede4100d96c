/*
 * Finds payments (Pagamento) that could be refunded and presents them as DevolucaoCreditoItemDTO,
 * while inheriting generic CRUD for DevolucaoCreditoItem. Both lookups go through
 * PagamentoService, which is injected via the Lombok-generated constructor for the final field.
 */
package br.com.ralronex.tributos.service;

import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.tributos.domain.Pagamento;
import br.com.ralronex.tributos.domain.PagamentoId;
import br.com.ralronex.tributos.domain.devolucaocredito.DevolucaoCreditoItem;
import br.com.ralronex.tributos.domain.devolucaocredito.DevolucaoCreditoItemId;
import br.com.ralronex.tributos.dto.devolucaocredito.DevolucaoCreditoItemDTO;

import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class DevolucaoCreditoItemService
    extends CrudService<DevolucaoCreditoItem, DevolucaoCreditoItemId> {

  private final PagamentoService pagamentoService;

  /**
   * Passes the RSQL search and paging through unchanged; Page.map keeps the page's size and total
   * while converting each payment.
   */
  public Page<DevolucaoCreditoItemDTO> getPagamentosParaDevolucoes(String search, Pageable pageable) {
    Page<Pagamento> pagamentos = pagamentoService.findByRsql(search, pageable);
    return pagamentos.map(DevolucaoCreditoItemDTO::from);
  }

  /**
   * Returns null rather than an empty Optional when no payment has the given id, so callers must
   * check for null.
   */
  public DevolucaoCreditoItemDTO getPagamentoParaDevolucao(PagamentoId id) {
    Optional<Pagamento> pagamento = pagamentoService.findById(id);
    return pagamento.map(DevolucaoCreditoItemDTO::from).orElse(null);
  }
}
