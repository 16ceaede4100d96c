/*
 * Builds, validates and persists a special payment slip (Bloqueto) that groups debits chosen by
 * the user under one new due date. The single public method checks the request in order: the debit
 * list, the registration, the date, payment-method and agreement rules, per-debit situation and
 * protest status. Only then does it load the registration, deduction reason and slip model and
 * assemble the slip. Barcode data comes either from the online registration receiver or from the
 * agreement's local "nosso número" generator. After saving, it optionally attaches a PIX QR code,
 * records a BoletoManual entry and writes a service-history line.
 */
package br.com.ralronex.tributos.service;

import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.tributos.domain.Bloqueto;
import br.com.ralronex.tributos.domain.BoletoDebito;
import br.com.ralronex.tributos.domain.BoletoManual;
import br.com.ralronex.tributos.domain.BoletoManualID;
import br.com.ralronex.tributos.domain.CadastroGeral;
import br.com.ralronex.tributos.domain.DebitoParcela;
import br.com.ralronex.tributos.domain.DebitoParcelaId;
import br.com.ralronex.tributos.domain.ModeloBoleto;
import br.com.ralronex.tributos.domain.MotivoDeducao;
import br.com.ralronex.tributos.domain.OrigemEmissao;
import br.com.ralronex.tributos.domain.TipoBloqueto;
import br.com.ralronex.tributos.domain.TipoSituacaoParcela;
import br.com.ralronex.tributos.dto.CadastroGeralResumidoDTO;
import br.com.ralronex.tributos.dto.CodigoBarrasDTO;
import br.com.ralronex.tributos.dto.DividaFormaPagamentoConvenioDTO;
import br.com.ralronex.tributos.dto.boleto.BoletoEspecialDTO;
import br.com.ralronex.tributos.dto.boleto.BoletoEspecialDebitoDTO;
import br.com.ralronex.tributos.enums.TipoAcaoAtendimento;
import br.com.ralronex.tributos.repository.BoletoRepository;
import br.com.ralronex.tributos.security.SecurityUtils;
import br.com.ralronex.tributos.service.exception.CadastroNaoEncontradoException;
import br.com.ralronex.tributos.service.exception.GeraBoletoException;
import br.com.ralronex.tributos.service.exception.ModeloBoletoNotFoundException;
import br.com.ralronex.tributos.service.integracaoboleto.IntegracaoBoletoRegistradoReceiver;
import br.com.ralronex.tributos.service.integracaoboleto.IntegracaoPixReceiver;

import java.time.LocalDate;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@Transactional
@RequiredArgsConstructor
public class GeraBoletoEspecialService {

    private final BoletoRepository boletoRepository;
    private final ContextService contextService;
    private final CadastroGeralService cadastroGeralService;
    private final GeraBoletoService geraBoletoService;
    private final MotivoDeducaoService motivoDeducaoService;
    private final BoletoManualService boletoManualService;
    private final DividaFormaPagamentoService dividaFormaPagamentoService;
    private final IntegracaoBoletoRegistradoReceiver integracaoBoletoRegistradoReceiver;
    private final IntegracaoPixReceiver integracaoPixReceiver;
    private final ProtestoService protestoService;
    private final DebitoParcelaService debitoParcelaService;
    private final HistoricoAtendimentoService historicoAtendimentoService;

    /**
     * Returns the saved slip; any failed check throws before anything is saved.
     */
    public Bloqueto geraBoletoEspecial(BoletoEspecialDTO boletoEspecialDTO) {
        // The emptiness check must come first, because later steps read element 0 of the debit
        // list.
        if (boletoEspecialDTO.getDebitos().isEmpty()) {
            throw new EloValidationException("Não foi selecionado nenhum débito para a emissão de boleto especial.");
        }

        if (boletoEspecialDTO.hasDebitoWithCadastroDiferente()) {
            throw new EloValidationException("Foram selecionados débitos de cadastros diferentes para a emissão do boleto especial.");
        }

        // Today is accepted as a due date: if today is the 10th, a due date of the 10th passes and
        // the 9th is rejected.
        if (LocalDate.now().isAfter(boletoEspecialDTO.getDataVencimento())) {
            throw new EloValidationException("A nova data de vencimento deve ser maior ou igual à data atual.");
        }

        // The debt code is taken from the first debit only, which relies on the earlier check that
        // all debits belong to the same registration.
        Long divida = boletoEspecialDTO.getDebitos().get(0).getDivida();
        Long formaPagamento = this.geraBoletoService.getFormaPagamento();
        Long exercicioAtual = this.contextService.getExercicioAtual();
        Long entidade = this.contextService.getEntidadePrincipal();

        // All business validations run here, before any entity is loaded or built, so a rejected
        // request touches nothing.
        this.validaEmissaoBoletoEspecial(entidade, exercicioAtual, formaPagamento, boletoEspecialDTO.getDebitos());

        CadastroGeralResumidoDTO cadastroGeralResumido = boletoEspecialDTO.getCadastroGeral();

        CadastroGeral cadastroGeral = this.cadastroGeralService.findByTipoCadastroAndCadastroGeral(cadastroGeralResumido.getTipoCadastro(), cadastroGeralResumido.getCadastroGeral())
                .orElseThrow(() -> new CadastroNaoEncontradoException(cadastroGeralResumido.getTipoCadastro(), cadastroGeralResumido.getCadastroGeral()));

        MotivoDeducao motivoDeducao = this.motivoDeducaoService.findById(boletoEspecialDTO.getMotivoDeducao())
                .orElseThrow(() -> new EloValidationException(String.format("Não foi possível encontrar o motivo dedução %d.", boletoEspecialDTO.getMotivoDeducao())));

        // The slip model is chosen by entity, current fiscal year, the first debit's debt code and
        // the payment method from GeraBoletoService.
        ModeloBoleto modeloBoleto = this.boletoRepository.findModeloBoleto(entidade, exercicioAtual, divida, formaPagamento)
                .orElseThrow(() -> new ModeloBoletoNotFoundException(entidade, exercicioAtual, divida, formaPagamento));

        this.geraBoletoService.validaModeloBoleto(modeloBoleto);

        Bloqueto boleto = new Bloqueto();
        boleto.setDataEmissao(LocalDate.now());
        boleto.setOrigemEmissao(OrigemEmissao.AISE);
        boleto.setTipoBloqueto(TipoBloqueto.PARCELADO);
        boleto.setEntidade(entidade);
        boleto.setExercicioBloqueto(exercicioAtual);
        boleto.setDireitoDescontoCotaUnica(Boolean.FALSE);
        boleto.setUtilizaValorBloqueto(Boolean.TRUE);
        boleto.setDataVencimento(boletoEspecialDTO.getDataVencimento());
        // The payment limit is computed after the due date is set, because the partly built slip
        // itself is passed in.
        boleto.setDataLimitePagamento(this.geraBoletoService.getDataLimiteVencimentoBoletoEspecial(boleto, divida, formaPagamento));
        boleto.setUsuario(SecurityUtils.getUserAise());
        boleto.setFormaPagamento(formaPagamento);
        boleto.setMotivoDeducao(motivoDeducao);
        boleto.setObservacao(boletoEspecialDTO.getObservacao());
        boleto.setCadastroGeral(cadastroGeral);
        boleto.setPessoa(this.geraBoletoService.getPessoaBoleto(cadastroGeral));
        boleto.setModeloBloqueto(modeloBoleto);

        // Called before debits are attached and before barcode generation, so those later steps
        // see whatever it sets on the slip.
        this.boletoRepository.geraCodigoBoleto(boleto);

        boleto.getDebitos().addAll(
                boletoEspecialDTO.getDebitos().stream()
                        .map(boletoEspecialDebitoDTO -> BoletoDebito.of(boleto, boletoEspecialDebitoDTO))
                        .collect(Collectors.toList())
        );

        // Must follow the addAll so the recalculation covers every selected debit.
        boleto.atualizaValoresBoleto();

        // A null online-registration flag counts as false and falls back to the local "nosso
        // número" generator of the agreement's barcode type.
        CodigoBarrasDTO codigoBarrasDTO = Boolean.TRUE.equals(modeloBoleto.getConvenio().getRegistraBoletoOnline()) ?
                this.integracaoBoletoRegistradoReceiver.receiveRequest(boleto) :
                modeloBoleto.getConvenio().getTipoCodigoBarras().getNossoNumero().gerar(boleto);

        this.geraBoletoService.validaDadosCodigoBarras(codigoBarrasDTO);
        boleto.setCodigoBarras(codigoBarrasDTO);
        boleto.setNossoNumero(codigoBarrasDTO.getNossoNumero());

        // The slip is saved before the PIX step. Any exception from QR generation is only logged,
        // so the slip is still returned without QR data. The second save runs only when generation
        // finishes normally.
        this.boletoRepository.save(boleto);

        try {
            if (Boolean.TRUE.equals(boleto.getModeloBloqueto().getConvenio().getUtilizaPix())) {
                this.integracaoPixReceiver.gerarQrCodePix(boleto);
                this.boletoRepository.save(boleto);
            }
        } catch (Exception e) {
            log.error("Erro ao gerar o codigo qrcode do pix", e);
        }

        // The manual-slip record takes its id from the saved slip and stores the new due date and
        // today's date as reference.
        BoletoManual boletoManual = new BoletoManual();
        boletoManual.setDataReferencia(LocalDate.now());
        boletoManual.setNovoVencimento(boletoEspecialDTO.getDataVencimento());
        boletoManual.setObservacao(boletoEspecialDTO.getObservacao());
        boletoManual.setId(BoletoManualID.from(boleto));
        boletoManual.setFiltro("");

        // The process link is optional and is copied only when the request carries one.
        if (Objects.nonNull(boletoEspecialDTO.getProcesso())) {
            boletoManual.setIdProcesso(boletoEspecialDTO.getProcesso().getId().getIdProcesso());
            boletoManual.setExercicioProcesso(boletoEspecialDTO.getProcesso().getId().getExercicio());
        }

        this.boletoManualService.save(boletoManual, null);

        // The history text identifies the slip by its number and fiscal year.
        this.historicoAtendimentoService.createHistoricoAtendimento(String.format("Geração de boleto especial, boleto gerado %s / %s",
                boleto.getBloqueto(), boleto.getExercicioBloqueto()), TipoAcaoAtendimento.GERACAO_BOLETO_ESPECIAL);

        return boleto;
    }

    /**
     * Runs payment-method and agreement checks first, then per-debit situation checks, then the
     * protest check, and stops at the first exception.
     */
    private void validaEmissaoBoletoEspecial(Long entidade, Long exercicioAtual, Long formaPagamento, List<BoletoEspecialDebitoDTO> listaDebitosBoletoDTO) {
        // Only the first debit's id is used to look up the debt/payment-method/agreement
        // configuration for the current year.
        List<DividaFormaPagamentoConvenioDTO> listDividaFormaPagamentoConvenio = this.dividaFormaPagamentoService.findDividaFormaPagamentoByIdDebitoAndFormaPagamentoAndExercicio(Collections.singletonList(listaDebitosBoletoDTO.get(0).getIdDebito()), formaPagamento, exercicioAtual);

        this.geraBoletoService.validaFormaPagamento(listDividaFormaPagamentoConvenio, formaPagamento);
        this.geraBoletoService.validaConvenio(listDividaFormaPagamentoConvenio);
        this.podeEmitirBoletoEspecial(listaDebitosBoletoDTO);
        this.validaDebitosProtestados(entidade, listaDebitosBoletoDTO);
    }

    /**
     * forEach stops at the first debit that fails, so only that debit is reported.
     */
    private void podeEmitirBoletoEspecial(List<BoletoEspecialDebitoDTO> debitos) {
        debitos.forEach(debito -> {
            // Checked before the situation, so a debit whose guide does not emit slips is reported
            // as such even if its situation is also blocked.
            if (!debito.getEmiteBoleto()) {
                throw GeraBoletoException.guiaNaoEmiteBoleto(debito.getDivida(), debito.getExercicio());
            }

            TipoSituacaoParcela tipoSituacaoParcela = TipoSituacaoParcela.fromValue(debito.getTipoSituacaoParcela());

            // Debits under administrative appeal, sub judice or suspended debt are refused. Any
            // other situation passes.
            if (TipoSituacaoParcela.RECURSO_ADMINISTRATIVO.equals(tipoSituacaoParcela) || TipoSituacaoParcela.SUBJUDICE.equals(tipoSituacaoParcela)
                    || TipoSituacaoParcela.DIVIDA_SUSPENSA.equals(tipoSituacaoParcela)) {
                throw GeraBoletoException.situacaoParcelaInvalida(tipoSituacaoParcela.getDescricao(), debito.getExercicio(),
                        debito.getDivida(), debito.getSubDivida(), debito.getParcela());
            }
        });
    }

    /**
     * Builds one composite installment key per selected debit, using the context entity and the
     * debit's own year, registration, debt, sub-debt and installment. The matching installments
     * are then handed to the protest validation.
     */
    private void validaDebitosProtestados(Long entidade, List<BoletoEspecialDebitoDTO> listaDebitosBoletoDTO) {
        List<DebitoParcelaId> debitoParcelaIds = listaDebitosBoletoDTO.stream()
                .map(boletoEspecialDebitoDTO -> DebitoParcelaId.builder()
                        .entidade(entidade)
                        .exercicio(boletoEspecialDebitoDTO.getExercicio())
                        .tipoCadastro(boletoEspecialDebitoDTO.getTipoCadastro().getValue())
                        .cadastroGeral(boletoEspecialDebitoDTO.getCadastroGeral())
                        .divida(boletoEspecialDebitoDTO.getDivida())
                        .subDivida(boletoEspecialDebitoDTO.getSubDivida())
                        .parcela(boletoEspecialDebitoDTO.getParcela())
                        .build())
                .collect(Collectors.toList());

        List<DebitoParcela> debitoParcelas = this.debitoParcelaService.findByIdIn(debitoParcelaIds);
        this.protestoService.validaDebitosProtestados(debitoParcelas);
    }

}
