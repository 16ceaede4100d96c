/*
 * Reads open debits and debit statements, mostly by passing a filter straight to
 * DebitoEmAbertoRepository. The statement query that takes a DTO filter also reads the general
 * parameter VISUALIZA_DEBITO_NAO_CONSTITUIDO and passes it to the repository. The grouped variant
 * wraps the open-debit list in a totalizing DTO. The per-taxpayer query takes the entity and
 * current exercise from ContextService and uses the default payment form both for the lookup and
 * for the surcharge calculation. It then groups the result by parcel.
 */
package br.com.ralronex.tributos.service;

import br.com.ralronex.tributos.domain.FormaPagamento;
import br.com.ralronex.tributos.domain.ParametroGeralEnum;
import br.com.ralronex.tributos.dto.DebitoEmAbertoDTO;
import br.com.ralronex.tributos.dto.DebitosEmAbertoComTotalizadorDTO;
import br.com.ralronex.tributos.dto.ExtratoDebitoDTO;
import br.com.ralronex.tributos.dto.FiltroDebitoPorContribuinteDTO;
import br.com.ralronex.tributos.dto.FiltroExtratoDebitoDTO;
import br.com.ralronex.tributos.dto.acrescimo.CalculaAcrescimoBaseDTO;
import br.com.ralronex.tributos.repository.DebitoEmAbertoRepository;
import br.com.ralronex.tributos.service.acrescimo.calculo.CalculoAcrescimoService;

import java.util.List;
import java.util.Optional;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
public class DebitoEmAbertoService {
    private final DebitoEmAbertoRepository debitoEmAbertoRepository;
    private final FormaPagamentoService formaPagamentoService;
    private final CalculoAcrescimoService calculoAcrescimoService;
    private final ParametroGeralService parametroGeralService;
    private final ContextService contextService;

    public List<DebitoEmAbertoDTO> loadDebitoEmAberto(String filtro, Boolean geraBoletoSomenteConstituidos) {
        return debitoEmAbertoRepository.loadDebitoEmAberto(filtro, geraBoletoSomenteConstituidos);
    }

    public List<ExtratoDebitoDTO> loadExtratoDebitosByIdCadastro(String filtro) {
        return debitoEmAbertoRepository.loadExtratoDebitosByFilter(filtro);
    }

    public List<ExtratoDebitoDTO> loadExtratoDebitosByFiltro(FiltroExtratoDebitoDTO filtro) {
        // Whether non-constituted debits are shown is set by a general parameter, not by the
        // caller's filter.
        Boolean visualizaDebitosNaoConstituidos = this.parametroGeralService.getParamValueAsBoolean(ParametroGeralEnum.VISUALIZA_DEBITO_NAO_CONSTITUIDO);
        return this.debitoEmAbertoRepository.loadExtratoDebitosByFiltro(filtro, visualizaDebitosNaoConstituidos);
    }

    /**
     * Loads through loadDebitoEmAberto with the same arguments, so both methods work on the same
     * list and differ only in the totals wrapper.
     */
    public DebitosEmAbertoComTotalizadorDTO loadDebitosAbertosAgrupados(String filtro, Boolean geraBoletoSomenteConstituidos) {
        List<DebitoEmAbertoDTO> debitosEmAberto = loadDebitoEmAberto(filtro, geraBoletoSomenteConstituidos);
        return new DebitosEmAbertoComTotalizadorDTO(debitosEmAberto);
    }

    public List<DebitoEmAbertoDTO> loadDebitosContribuinte(Long idPessoa, FiltroDebitoPorContribuinteDTO filtro) {
        // An empty Optional asks for the default payment form with no extra criterion. The same
        // form feeds both the repository query and the surcharge calculation, so the two stay
        // consistent.
        FormaPagamento formaPagamento = formaPagamentoService.findFormaPagamentoPadrao(Optional.empty());
        List<DebitoEmAbertoDTO> debitos = debitoEmAbertoRepository.findDebitosPorContribuinte(
            this.contextService.getEntidadePrincipal(),
            this.contextService.getExercicioAtual(),
            formaPagamento,
            idPessoa,
            filtro
        );
        
        // Surcharges are computed on the flat list first, and the result is grouped by parcel only
        // afterwards.
        return CalculaAcrescimoBaseDTO.agruparPorParcela(this.calculoAcrescimoService.calculaAcrescimos(debitos, formaPagamento.getId_2()));
    }
}
