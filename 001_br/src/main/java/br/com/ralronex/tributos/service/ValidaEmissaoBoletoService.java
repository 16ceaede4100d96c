/*
 * Decides whether boletos may be issued for a list of open debts, either throwing on the first
 * blocked debt or only marking blocked debts as not issuing. podeEmitirBoleto reads the
 * electronic-filing parameter once, then walks the list checking the guide setup, the parcel
 * situation and electronic filing. validaEmissaoBoleto runs it in throwing mode and then checks
 * for open approval processes. The debt DTOs act as shared state: the checks write their
 * emiteBoleto flag in place, so callers see the result in the list they passed.
 */
package br.com.ralronex.tributos.service;

import br.com.ralronex.core.enumerable.common.ModuloEnum;
import br.com.ralronex.tributos.domain.ParametroGeralEnum;
import br.com.ralronex.tributos.domain.TipoSituacaoParcela;
import br.com.ralronex.tributos.dto.DebitoEmAbertoDTO;
import br.com.ralronex.tributos.dto.DebitoParcelaTributoDTO;
import br.com.ralronex.tributos.repository.ValidaEmissaoBoletoRepository;
import br.com.ralronex.tributos.service.exception.GeraBoletoException;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class ValidaEmissaoBoletoService {

    private final ParametroGeralService parametroGeralService;
    private final ValidaEmissaoBoletoRepository validaEmissaoBoletoRepository;

    public ValidaEmissaoBoletoService(
        ParametroGeralService parametroGeralService,
        ValidaEmissaoBoletoRepository validaEmissaoBoletoRepository) {
        this.parametroGeralService = parametroGeralService;
        this.validaEmissaoBoletoRepository = validaEmissaoBoletoRepository;
    }

    public void validaEmissaoBoleto(List<DebitoEmAbertoDTO> listDebitoParcelaReceita) {
        podeEmitirBoleto(listDebitoParcelaReceita, true);
        validaProcessoCancelamento(listDebitoParcelaReceita);
    }

    /**
     * With exibeErro false nothing throws, and blocked debts only have emiteBoleto set to false;
     * with true, the first blocked debt throws and later debts are not checked.
     */
    public void podeEmitirBoleto(List<DebitoEmAbertoDTO> listDebitoParcelaReceita, Boolean exibeErro) {
        Boolean bloqueiaAjuizamentoEletronico = this.parametroGeralService.getParamValueAsBoolean(
            ParametroGeralEnum.AJUIZAMENTO_BLOQUEIA_BOLETO_ATENDIMENTO, ModuloEnum.MODULO_TRIBUTARIO.getValue());
        listDebitoParcelaReceita.forEach(debito -> {
            if (exibeErro) {
                // Runs before the other checks on the same debt, so it sees the flag as it
                // arrived, not one those checks cleared.
                validaConfiguracaoGuia(debito);
            }
            validaSituacaoParcela(debito, exibeErro);
            if (bloqueiaAjuizamentoEletronico) {
                validaAjuizamentoEletronico(debito, exibeErro);
            }
        });
    }

    private void validaAjuizamentoEletronico(DebitoEmAbertoDTO debito, Boolean exibeErro) {
        if (debito.isAjuizadoEletronicamente()) {
            debito.setEmiteBoleto(false);
            if (exibeErro) {
                throw GeraBoletoException.debitoAjuizadoEletronicamente(debito);
            }
        }
    }

    private void validaConfiguracaoGuia(DebitoEmAbertoDTO debito) {
        if (!debito.getEmiteBoleto()) {
            throw GeraBoletoException.guiaNaoEmiteBoleto(
                debito.getDivida(), debito.getExercicio());
        }
    }

    private void validaSituacaoParcela(DebitoEmAbertoDTO debito, Boolean exibeErro) {
        TipoSituacaoParcela tipoSituacaoParcela =
            TipoSituacaoParcela.fromValue(debito.getTipoSituacaoParcela());
        // Only administrative appeal, sub judice and suspended debt block issuance; any other
        // situation leaves the flag untouched.
        if (TipoSituacaoParcela.RECURSO_ADMINISTRATIVO.equals(tipoSituacaoParcela) ||
            TipoSituacaoParcela.SUBJUDICE.equals(tipoSituacaoParcela) ||
            TipoSituacaoParcela.DIVIDA_SUSPENSA.equals(tipoSituacaoParcela)) {
            debito.setEmiteBoleto(false);
            if (exibeErro) {
                throw GeraBoletoException.situacaoParcelaInvalida(tipoSituacaoParcela.getDescricao(),
                    debito.getExercicio(),
                    debito.getDivida(),
                    debito.getSubDivida(),
                    debito.getParcela());
            }
        }
    }

    private void validaProcessoCancelamento(List<DebitoEmAbertoDTO> debitos) {
        // One repository query covers every debt's parcel-revenue id; when several debts have an
        // open approval process, only the first one returned is named in the error.
        if (parametroGeralService
            .getParamValueAsBoolean(ParametroGeralEnum.UTILIZA_APROVACAO_PROCESSO,
                ModuloEnum.MODULO_TRIBUTARIO.getValue())) {
            List<DebitoParcelaTributoDTO> debitoParcelaReceita =
                validaEmissaoBoletoRepository.findDebitoComProcessoAprovacaoEmAberto(
                    debitos.stream().map(DebitoEmAbertoDTO::getIdDebitoParcelaReceita).collect(
                        Collectors.toList()));
            if (!debitoParcelaReceita.isEmpty()) {
                throw GeraBoletoException.debitoPossuiProcessoAprovacao(debitoParcelaReceita.get(0));
            }
        }
    }
}
