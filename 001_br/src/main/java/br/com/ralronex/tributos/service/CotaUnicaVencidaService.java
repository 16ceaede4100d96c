/*
 * Serves the overdue single-installment (cota única) flow for a debit. It lists the payment forms
 * of type COTA_UNICA that match a filter, and it issues a new bill for a debit found by id.
 * Issuing loads the Debito and rejects it when it was split into installments or re-split. It then
 * converts each of the debit's parcels into a DebitoParcelaDTO, fills a GeraBoletoDTO and hands it
 * to GeraBoletoService. The first returned Bloqueto becomes a BloquetoDTO whose print URL comes
 * from AisePdfService, and the class-level transaction covers each public call.
 */
package br.com.ralronex.tributos.service;

import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.tributos.domain.Bloqueto;
import br.com.ralronex.tributos.domain.Debito;
import br.com.ralronex.tributos.domain.OrigemEmissao;
import br.com.ralronex.tributos.domain.TipoBloqueto;
import br.com.ralronex.tributos.domain.TipoFormaPagamento;
import br.com.ralronex.tributos.dto.BloquetoDTO;
import br.com.ralronex.tributos.dto.DebitoParcelaDTO;
import br.com.ralronex.tributos.dto.FiltroFormaPagamentoRequestDTO;
import br.com.ralronex.tributos.dto.FormaPagamentoResponseDTO;
import br.com.ralronex.tributos.dto.GeraBoletoDTO;
import br.com.ralronex.tributos.repository.DebitoRepository;
import br.com.ralronex.tributos.service.ws.AisePdfService;
import br.com.ralronex.tributos.ws.rest.dto.GeraCotaUnicaRequestDTO;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
@AllArgsConstructor
public class CotaUnicaVencidaService {

    private final DebitoRepository debitoRepository;
    private final GeraBoletoService geraBoletoService;
    private final AisePdfService aisePdfService;

    /**
     * Filter fields go to the repository in the order entity, exercise, register type, general
     * register, debt, subdebt, with the payment type fixed to COTA_UNICA.
     */
    public List<FormaPagamentoResponseDTO> findFormasPagamentoFromDebito(FiltroFormaPagamentoRequestDTO filtro) {
        return debitoRepository.findFormasPagamentoPorTipo(TipoFormaPagamento.COTA_UNICA, filtro.getEntidade(),
                filtro.getExercicio(),
                filtro.getTipoCadastro(), filtro.getCadastroGeral(), filtro.getDivida(), filtro.getSubdivida());
    }

    public BloquetoDTO geraBoleto(GeraCotaUnicaRequestDTO geraCotaUnicaRequestDTO) {
        Debito debito = debitoRepository.findById(geraCotaUnicaRequestDTO.getIdDebito())
                .orElseThrow(() -> new EloValidationException("Debito não encontrado"));

        // A debit flagged as parcelado or reparcelado cannot get a new single-installment bill, so
        // the request fails before any parcel is converted.
        if (debito.getParcelado().equals(Boolean.TRUE) || debito.getReparcelado().equals(Boolean.TRUE)) {
            throw new EloValidationException("Não é possivel gerar cota única vencida, pois o débito já foi parcelado.");
        }
        // Every parcel of the debit goes into the bill, each tagged with the requested debit id.
        List<DebitoParcelaDTO> debitoParcelaDTOS = debito.getParcelas().stream()
                .map(debitoParcela -> DebitoParcelaDTO.convertBoleto(debitoParcela, geraCotaUnicaRequestDTO.getIdDebito()))
                .collect(Collectors.toList());


        GeraBoletoDTO geraBoletoDTO = getGeraBoletoDTO(geraCotaUnicaRequestDTO, debito, debitoParcelaDTOS);

        // The payment form id comes from the request, not from the stored debit.
        List<Bloqueto> listBloqueto = this.geraBoletoService.geraBoleto(geraBoletoDTO, geraCotaUnicaRequestDTO.getIdFormaPagamento(), Boolean.TRUE);

        // Because findFirst stops the lazy stream, only the first Bloqueto is converted and only
        // one PDF URL is fetched, even when several bills come back.
        if (!Objects.isNull(listBloqueto) && !listBloqueto.isEmpty()) {
            return listBloqueto
                    .stream()
                    .map(boleto -> {
                        BloquetoDTO boletoDTO = boleto.toBloquetoDTO();
                        boletoDTO.setUrlImpressao(
                                this.aisePdfService.fetchBloquetoByExercicio(boletoDTO.getBloqueto(), boletoDTO.getExercicioBloqueto())
                        );

                        return boletoDTO;
                    })
                    .findFirst()
                    .orElseThrow(() -> new EloValidationException("Erro ao tentar gerar url de impressão do boleto."));
        }
        // Reached when the bill service returns null or an empty list.
        throw new EloValidationException("Erro ao tentar gerar o boleto de cota única.");

    }

    private GeraBoletoDTO getGeraBoletoDTO(GeraCotaUnicaRequestDTO geraCotaUnicaRequestDTO, Debito debito, List<DebitoParcelaDTO> debitoParcelaDTOS) {
        GeraBoletoDTO geraBoletoDTO = new GeraBoletoDTO();
        geraBoletoDTO.setTipoBoleto(TipoBloqueto.COTA_UNICA);
        geraBoletoDTO.setOrigemEmissao(OrigemEmissao.AISE);
        geraBoletoDTO.setExercicio(debito.getExercicio());
        geraBoletoDTO.setDataVencimento(geraCotaUnicaRequestDTO.getDataVencimento());
        geraBoletoDTO.setUsuario(debito.getUsuario());
        geraBoletoDTO.setPessoa(geraCotaUnicaRequestDTO.getPessoa());
        geraBoletoDTO.setDebitos(debitoParcelaDTOS);
        geraBoletoDTO.setObservacao(geraCotaUnicaRequestDTO.getObservacao());
        geraBoletoDTO.setAnoProcesso(geraCotaUnicaRequestDTO.getAnoProcesso());
        geraBoletoDTO.setNumeroProcesso(geraCotaUnicaRequestDTO.getNumeroProcesso());
        // Type, issuing origin and the regenerate flag are fixed here. Exercise and user come from
        // the stored debit, while due date, person, note and process number and year come from the
        // request.
        geraBoletoDTO.setRegerarCotaUnicaVencida(Boolean.TRUE);

        return geraBoletoDTO;
    }

}
