/*
 * Validates a tax-debt cancellation form before it is carried out, throwing on the first rule
 * broken so no later check runs. Both public entry points call one private routine. It checks the
 * cancellation date for the entity, optionally blocks reversals of debts in active debt or in
 * court, then blocks reparcelled debts, parcels with an active-debt certificate and protested
 * parcels. Two of these checks depend on general parameters read at call time, so the same form
 * can pass or fail as those parameters change.
 */
package br.com.ralronex.tributos.service;

import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.tributos.domain.Debito;
import br.com.ralronex.tributos.domain.DebitoParcelaId;
import br.com.ralronex.tributos.domain.ParametroGeralEnum;
import br.com.ralronex.tributos.domain.TipoDeducaoEnum;
import br.com.ralronex.tributos.dto.CancelamentoDebitoTributoDTO;
import br.com.ralronex.tributos.dto.CertidaoDividaAtivaDTO;
import br.com.ralronex.tributos.dto.DebitoIdDTO;
import br.com.ralronex.tributos.dto.SituacaoLegal;
import br.com.ralronex.tributos.dto.cancelamento.CancelamentoTributosFormDTO;
import br.com.ralronex.tributos.service.exception.CancelamentoDebitoException;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class ValidaCancelamentoDebitoService {
    private final ParametroGeralService parametroGeralService;
    private final CertidaoDividaAtivaService certidaoDividaAtivaService;
    private final DebitoService debitoService;
    private final ValidaDataMovimentacaoService validaDataMovimentacaoService;
    private final ProtestoService protestoService;
    private final DebitoParcelaTributoService debitoParcelaTributoService;

    /**
     * Full validation, including the rule that reversals may not touch debts in active debt or in
     * court.
     */
    public void validaCancelamento(CancelamentoTributosFormDTO cancelamentoTributosFormDTO){
        validaCancelamento(cancelamentoTributosFormDTO, true);
    }

    /**
     * Runs the same checks as the public overload but skips the reversal rule for active-debt or
     * court debts; every other check still runs.
     */
    public void validaCancelamentoSemDividaAtiva(CancelamentoTributosFormDTO cancelamentoTributosFormDTO){
        validaCancelamento(cancelamentoTributosFormDTO, false);
    }

    private void validaCancelamento(CancelamentoTributosFormDTO cancelamentoTributosFormDTO, boolean validaDividaAtiva){
        // The date check runs first, so a form with a date the entity does not accept fails before
        // any debt is loaded.
        validaDataMovimentacaoService.validaMesEDia(cancelamentoTributosFormDTO.getEntidade(), cancelamentoTributosFormDTO.getDataCancelamento());
        if(validaDividaAtiva){
            validateEstornoDebitoEmDividaAtiva(cancelamentoTributosFormDTO);
        }
        validaDebitoParcelado(cancelamentoTributosFormDTO);
        validaCertidaoDividaAtivaDebito(cancelamentoTributosFormDTO);
        // Each cancelled line is loaded by its id as a DebitoParcelaTributo, and its parcel goes
        // to the protest check.
        cancelamentoTributosFormDTO
            .getParcelas()
            .stream()
            .map(cancelamentoDebitoTributoDTO -> debitoParcelaTributoService.findOne(cancelamentoDebitoTributoDTO.getId()).getDebitoParcela())
            .forEach(protestoService::validaDebitoProtestado);
    }

    private void validateEstornoDebitoEmDividaAtiva(CancelamentoTributosFormDTO cancelamentoTributosFormDTO){
        // Throws only when both conditions hold: the reason's deduction type is ESTORNO, and the
        // form's legal situation equals the DIVIDA_ATIVA or JUIZO code converted to a Long. A
        // cancellation with any other deduction type passes, whatever its legal situation.
        if(cancelamentoTributosFormDTO.getMotivoCancelamento().getTipoDeducao().getId_2().equals(TipoDeducaoEnum.ESTORNO.getValue()) && (cancelamentoTributosFormDTO.getSituacaoLegal().equals(Long.valueOf(SituacaoLegal.DIVIDA_ATIVA.getCodigo()))
                || cancelamentoTributosFormDTO.getSituacaoLegal().equals(Long.valueOf(SituacaoLegal.JUIZO.getCodigo())))){
            throw new EloValidationException("Cancelamento não permitido, débitos em dívida ativa/ajuizados não podem ser estornados");
        }
    }

    private void validaDebitoParcelado(CancelamentoTributosFormDTO cancelamentoTributosFormDTO) {
        // Runs only when PERMITE_CANCELAMENTO_DEBITO_PARCELADO is false; when the parameter allows
        // it, reparcelled debts are not examined. Lines are grouped by debit so each debit is
        // loaded once, for example five lines across two debits lead to two lookups.
        if(!parametroGeralService.getParamValueAsBoolean(ParametroGeralEnum.PERMITE_CANCELAMENTO_DEBITO_PARCELADO)){
            Map<DebitoIdDTO, List<CancelamentoDebitoTributoDTO>> debitos = CancelamentoDebitoTributoDTO.getItensCanceladosByDebitos(cancelamentoTributosFormDTO.getParcelas());
            debitos.forEach((debitoIdDTO, listaCancelamentoDebitoTributoDTO) -> {
                Debito debito = debitoService.findOne(debitoIdDTO.getIdDebito());
                // A debit that cannot be found is reported with the key fields of the grouped id
                // rather than skipped.
                if (Objects.isNull(debito)) {
                    throw CancelamentoDebitoException.debitoNotFound(
                            debitoIdDTO.getExercicio(),
                            debitoIdDTO.getDivida(),
                            debitoIdDTO.getSubDivida(),
                            debitoIdDTO.getTipoCadastro(),
                            debitoIdDTO.getCadastroGeral());
                }
                if (debito.getReparcelado()) {
                    throw CancelamentoDebitoException.debitoReparcelado(
                            debitoIdDTO.getExercicio(),
                            debitoIdDTO.getDivida(),
                            debitoIdDTO.getSubDivida(),
                            debitoIdDTO.getTipoCadastro(),
                            debitoIdDTO.getCadastroGeral());
                }
            });
        }
    }

    private void validaCertidaoDividaAtivaDebito(CancelamentoTributosFormDTO form) {
        // Runs only when VALIDA_CDA_VALIDA_NO_CANCELAMENTO is true; lines are grouped by parcel,
        // and any certificate found for a parcel blocks the whole cancellation, reported with that
        // parcel's key fields.
        if (parametroGeralService.getParamValueAsBoolean(ParametroGeralEnum.VALIDA_CDA_VALIDA_NO_CANCELAMENTO) ){
            Map<DebitoParcelaId, List<CancelamentoDebitoTributoDTO>> debitoParcelas = form.getItensCanceladosByParcelas();
            debitoParcelas.forEach((debitoParcelaId, listaCancelamentoDebitoTributoDTO) -> {
                List<CertidaoDividaAtivaDTO> certidoes = certidaoDividaAtivaService.findByDebitoParcela(debitoParcelaId);
                if (!certidoes.isEmpty()) {
                    throw CancelamentoDebitoException.debitoCertidaoDividaAtiva(
                            debitoParcelaId.getExercicio(),
                            debitoParcelaId.getDivida(),
                            debitoParcelaId.getSubDivida(),
                            debitoParcelaId.getTipoCadastro(),
                            debitoParcelaId.getCadastroGeral()
                    );
                }

            });
        }
    }
}
