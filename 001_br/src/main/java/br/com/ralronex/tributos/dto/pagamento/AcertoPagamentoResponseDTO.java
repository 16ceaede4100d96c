/*
 * Builds a response view of a payment adjustment from an AcertoPagamento. It copies the header
 * fields, then summarizes the original and new payments found on the adjustment's first item.
 * Lombok's @Data supplies the setters that the static factory fills in.
 */
package br.com.ralronex.tributos.dto.pagamento;

import br.com.ralronex.tributos.domain.AcertoPagamento;
import br.com.ralronex.tributos.domain.AcertoPagamentoItem;

import java.time.LocalDateTime;
import java.util.Objects;

import lombok.Data;

@Data
public class AcertoPagamentoResponseDTO {

  private Long acertoPgto;
  private LocalDateTime dataAcerto;
  private String usuario;
  private String observacao;
  private Boolean estornado;
  /**
   * Both summaries start as empty objects, so an item with no payment on either side leaves an
   * empty summary in place of null.
   */
  private PagamentoResumoDTO pagamentoOrigem = new PagamentoResumoDTO();
  private PagamentoResumoDTO pagamentoNovo = new PagamentoResumoDTO();

  public static AcertoPagamentoResponseDTO of(AcertoPagamento acertoPagamento) {
    AcertoPagamentoResponseDTO acertoPagamentoResponseDTO = new AcertoPagamentoResponseDTO();

    acertoPagamentoResponseDTO.setAcertoPgto(acertoPagamento.getId());
    acertoPagamentoResponseDTO.setDataAcerto(acertoPagamento.getDataAcerto());
    acertoPagamentoResponseDTO.setUsuario(acertoPagamento.getUsuario());
    acertoPagamentoResponseDTO.setEstornado(acertoPagamento.getEstornado());
    acertoPagamentoResponseDTO.setObservacao(acertoPagamento.getObservacao());

    // Only the first item is read. findFirst().get() throws NoSuchElementException when the item
    // list is empty, so the adjustment must have at least one item.
    final AcertoPagamentoItem acertoPagamentoItem = acertoPagamento.getAcertoPagamentoItemList().stream().findFirst().get();

    // A null payment on the item leaves the default empty summary. The same holds for the new
    // payment below.
    if(Objects.nonNull(acertoPagamentoItem.getPagamentoOrigem())) {
      acertoPagamentoResponseDTO.setPagamentoOrigem(
              PagamentoResumoDTO.of(acertoPagamentoItem.getPagamentoOrigem()));
    }

    if(Objects.nonNull(acertoPagamentoItem.getPagamentoNovo())) {
      acertoPagamentoResponseDTO.setPagamentoNovo(
              PagamentoResumoDTO.of(acertoPagamentoItem.getPagamentoNovo()));
    }

    return acertoPagamentoResponseDTO;
  }
}
