/*
 * Records cancellations of tax debts, turning a form of installment taxes into a saved
 * CancelamentoDebito with one item per tax. Along the way it may lower tax balances, move
 * installments to a new situation, write a note on each affected debt and queue notice emails. The
 * installment-based entry expands each installment into its positive taxes and then runs the
 * tax-based path. The bulk-book entry builds a one-tax form by itself and writes only the
 * cancellation and its note. Emails leave through the injected proxy of this same bean, so they
 * run on the async executor after the cancellation work is done.
 */
package br.com.ralronex.tributos.service.cancelamento;

import br.com.ralronex.core.common.dto.MailResultInfo;
import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.core.mail.MailService;
import br.com.ralronex.core.mail.impl.MailParams;
import br.com.ralronex.core.service.support.ReadOnlyService;
import br.com.ralronex.tributos.domain.CadastroGeral;
import br.com.ralronex.tributos.domain.ContatoPessoa;
import br.com.ralronex.tributos.domain.DebitoParcela;
import br.com.ralronex.tributos.domain.DebitoParcelaId;
import br.com.ralronex.tributos.domain.DebitoParcelaTributo;
import br.com.ralronex.tributos.domain.DebitoTributo;
import br.com.ralronex.tributos.domain.LivroParcelaTributo;
import br.com.ralronex.tributos.domain.LivroRegistro;
import br.com.ralronex.tributos.domain.MotivoDeducao;
import br.com.ralronex.tributos.domain.TipoCadastro;
import br.com.ralronex.tributos.domain.TipoDeducao;
import br.com.ralronex.tributos.domain.TipoDeducaoEnum;
import br.com.ralronex.tributos.domain.TipoEventoSituacaoParcelaEnum;
import br.com.ralronex.tributos.domain.cancelamento.CancelamentoDebito;
import br.com.ralronex.tributos.domain.cancelamento.CancelamentoDebitoItem;
import br.com.ralronex.tributos.domain.cancelamento.CancelamentoDebitoPk;
import br.com.ralronex.tributos.dto.CancelamentoDebitoTributoDTO;
import br.com.ralronex.tributos.dto.DebitoIdDTO;
import br.com.ralronex.tributos.dto.SituacaoLegal;
import br.com.ralronex.tributos.dto.cancelamento.CancelamentoParcelasFormDTO;
import br.com.ralronex.tributos.dto.cancelamento.CancelamentoTributosFormDTO;
import br.com.ralronex.tributos.repository.cancelamento.CancelamentoDebitoRepository;
import br.com.ralronex.tributos.security.SecurityUtils;
import br.com.ralronex.tributos.service.CadastroGeralService;
import br.com.ralronex.tributos.service.DebitoObservacaoService;
import br.com.ralronex.tributos.service.DebitoParcelaService;
import br.com.ralronex.tributos.service.DebitoParcelaTributoService;
import br.com.ralronex.tributos.service.DebitoTributoService;
import br.com.ralronex.tributos.service.SituacaoParcelaService;
import br.com.ralronex.tributos.service.ValidaCancelamentoDebitoService;
import br.com.ralronex.tributos.util.AmbienteUtils;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import javax.transaction.Transactional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class CancelamentoDebitoService extends ReadOnlyService<CancelamentoDebito, CancelamentoDebitoPk> {

    private static final Logger LOGGER = LoggerFactory.getLogger(CancelamentoDebitoService.class);

    private final CancelamentoDebitoRepository cancelamentoDebitoRepository;

    private final SituacaoParcelaService situacaoParcelaService;

    private final DebitoParcelaTributoService debitoParcelasTributoService;

    private final DebitoTributoService debitoTributoService;

    private final DebitoParcelaService debitoParcelaService;

    private final DebitoObservacaoService debitoObservacaoService;

    private final ValidaCancelamentoDebitoService validaCancelamentoDebitoService;

    private final CadastroGeralService cadastroGeralService;

    private final MailService mailService;

    private final ConfigurableEnvironment configurableEnvironment;

    @Lazy
    @Autowired
    private CancelamentoDebitoService self;

    /**
     * Each requested installment is looked up by its full key; installments not found are skipped
     * silently, and only taxes with a value above zero become cancellation lines. Those lines are
     * appended to the tax form built from this form, and the tax-based method does all validation,
     * saving and emailing.
     */
    @Transactional
    public CancelamentoDebito cancelamentoDebitoPorParcela(final CancelamentoParcelasFormDTO form) {
        final CancelamentoTributosFormDTO cancelamentoTributosFormDTO = CancelamentoTributosFormDTO.from(form);
        form.getParcelas().forEach(parcelaForm -> {
            debitoParcelaService.findByDebitoParcela(parcelaForm.getEntidade(),
                            parcelaForm.getExercicio(),
                            parcelaForm.getTipoCadastro(),
                            parcelaForm.getCadastroGeral(),
                            parcelaForm.getDivida(),
                            parcelaForm.getSubDivida(),
                            parcelaForm.getParcela())
                    .ifPresent(debitoParcela -> {
                        debitoParcela.getTributosValorMaiorQueZero().forEach(tributo -> {
                            cancelamentoTributosFormDTO.getParcelas().add(CancelamentoDebitoTributoDTO.from(tributo));
                        });
                    });
        });

        return cancelamentoDebitoPorTributo(cancelamentoTributosFormDTO);
    }

    /**
     * Order keeps both sides in step: the cancelled amount is first added to the tax's
     * renunciation total, then subtracted from the installment tax. Example: a 100.00 installment
     * tax cancelled by 30.00 ends at 70.00, and its DebitoTributo renunciation grows by 30.00.
     */
    private void updateValoresDebito(final CancelamentoDebitoTributoDTO tributo, final DebitoParcelaTributo debitoParcelaTributo) {
        updateDebitoReceita(tributo);
        updateDebitoParcelaTributo(tributo, debitoParcelaTributo);
    }

    private void updateDebitoReceita(final CancelamentoDebitoTributoDTO tributo) {
        // The DebitoTributo is found through the key derived from the DTO, not through the
        // installment tax passed alongside it.
        final DebitoTributo debitoTributo = debitoTributoService.findOne(tributo.toEntityDebitoTributo().getId());
        debitoTributo.setValorRenuncia(debitoTributo.getValorRenuncia().add(tributo.getValorCancelamento()));
        debitoTributoService.save(debitoTributo, null);
        LOGGER.info("Débito tributo com valor renúncia, atualizado. {}", debitoTributo);
    }

    private void updateDebitoParcelaTributo(final CancelamentoDebitoTributoDTO tributo, final DebitoParcelaTributo debitoParcelaTributo) {
        // No floor is applied here; the amount left is whatever remains after subtraction, so any
        // limit on the cancelled value has to come from the validation that runs earlier.
        debitoParcelaTributo.setValor(debitoParcelaTributo.getValor().subtract(tributo.getValorCancelamento()));
        debitoParcelasTributoService.save(debitoParcelaTributo, null);
        LOGGER.info("Débito parcela com situação Cancelado salvo. {}", debitoParcelaTributo);
    }

    /**
     * Order matters: the current user is set on the form before it becomes the entity, and both
     * validations run before any write. If either throws, nothing has been changed and the
     * transaction rolls back.
     */
    @Transactional
    public CancelamentoDebito cancelamentoDebitoPorTributo(final CancelamentoTributosFormDTO form) {
        form.setUsuario(SecurityUtils.getUserAise());
        final CancelamentoDebito cancelamentoDebito = form.toEntity();
        validaCancelamentoDebitoService.validaCancelamento(form);
        validaMotivoDeducao(form);
        form.getParcelas()
                .stream()
                .map(tributo -> {
                    final DebitoParcelaTributo debitoParcelaTributo =
                            debitoParcelasTributoService.findOne(tributo.getId());
                    final CancelamentoDebitoItem cancelamentoDebitoItem =
                            tributo.toEntity(cancelamentoDebito, debitoParcelaTributo);
                    cancelamentoDebitoItem.setValor(tributo.getValorCancelamento());
                    // Only tax-level cancellations change balances; otherwise items just record
                    // the value, and the installment's situation changes below instead.
                    if (form.getPorTributo()) {
                        updateValoresDebito(tributo, debitoParcelaTributo);
                    }
                    return cancelamentoDebitoItem;
                })
                .forEach(cancelamentoDebito.getItens()::add);

        // Lines are grouped by installment so each installment is loaded and its situation updated
        // at most once, however many of its taxes were cancelled.
        final Map<DebitoParcelaId, List<CancelamentoDebitoTributoDTO>> debitoParcelas = form.getItensCanceladosByParcelas();
        debitoParcelas.forEach((debitoParcelaId, cancelamentosDebitoTributoDTO) -> {
            debitoParcelaService.findById((debitoParcelaId))
                    .ifPresent(debitoParcela -> {
                        // A whole-installment cancellation always moves the situation. A tax
                        // cancellation moves it only when the installment total reads zero at this
                        // point. Example: taxes of 50 and 50 both cancelled in full give zero and
                        // trigger the update; cancelling 30 of one does not.
                        if (!form.getPorTributo() || (debitoParcela.getValorTotal().compareTo(BigDecimal.ZERO) == 0)) {
                            updateSituacaoDebito(debitoParcela, form.getTipoDeducao());
                        }
                    });
        });
        // The cancellation is saved before the notes are written, because each note's text quotes
        // the cancellation's number and exercise.
        cancelamentoDebitoRepository.save(cancelamentoDebito);
        addObservacaoCancelamento(cancelamentoDebito, form);

        // A null flag counts as false. A blank message skips sending but still returns the
        // cancellation, which is already saved by this point.
        if(Boolean.TRUE.equals(form.getEnviarEmail())){
            if(Objects.isNull(form.getMensagemEmail()) || form.getMensagemEmail().isBlank()){
                log.info("E-mail(s) de cancelamento de débito não foi enviado(s) pois o conteúdo está vazio! {} {}",
                        form.getTipoDeducao(),
                        form.getDataCancelamento());
                return cancelamentoDebito;
            }
            // The same list of lines is passed on, and the recipients are worked out from its
            // registry keys.
            self.enviarEmailDeCancelamentoDeDebito(form.getParcelas(), form.getMensagemEmail());
        }

        return cancelamentoDebito;
    }

    /**
     * Fills the map with one lookup per distinct registry, keyed as type and registry joined by
     * "-". Example: three lines for type 1, registry 10 give the key "1-10" and a single lookup. A
     * registry that is not found is stored as an empty Optional, so the null check does not query
     * it again.
     */
    public void povoarMapComCadastrosUnicos(Map<String, Optional<CadastroGeral>> cadastros,
                                            List<CancelamentoDebitoTributoDTO> parcelas) {
        parcelas.forEach( parcela -> {
            if(Objects.isNull(cadastros.get(parcela.getTipoCadastro().toString() + "-" + parcela.getCadastroGeral().toString()))){
                cadastros.put(parcela.getTipoCadastro().toString() + "-" + parcela.getCadastroGeral().toString(),
                        cadastroGeralService
                                .findByTipoCadastroAndCadastroGeral(TipoCadastro.fromValue(parcela.getTipoCadastro()), parcela.getCadastroGeral()));
            }
        });
    }

    /**
     * Adds the " - TESTE" suffix in every environment whose name is not exactly "oxy".
     */
    private String getSubjectMessage(){
        String subjectMessage = "Aviso de Cancelamento de Débito";
        if (!AmbienteUtils.getAmbiente(configurableEnvironment).equals("oxy")) {
            subjectMessage = subjectMessage + " - TESTE";
        }
        return subjectMessage;
    }

    /**
     * Sends at most one email per distinct registry. Entries are skipped, with a log line, when
     * the registry, its main contact or the contact's email is missing or blank. A return inside
     * the lambda skips only the current registry.
     */
    @Async
    @Transactional
    public void enviarEmailDeCancelamentoDeDebito(List<CancelamentoDebitoTributoDTO> parcelas, String mensagemEmail) {
        Map<String, Optional<CadastroGeral>> cadastros = new HashMap<>();
        this.povoarMapComCadastrosUnicos(cadastros, parcelas);
        cadastros.forEach((s, optionalCadastroGeral) -> {
            try{
                if(optionalCadastroGeral.isEmpty()){
                    log.info("Cadastro não encontrado ao tentar realizar envio de email de cancelamento de débito {} ", s);
                    return;
                }
                final CadastroGeral cadastroGeral = optionalCadastroGeral.get();
                final ContatoPessoa contatoPrincipal = cadastroGeral.getPessoa().getContatoPrincipal();
                if(Objects.isNull(contatoPrincipal)){
                    log.info("Contato principal não encontrado ao tentar realizar envio de email de cancelamento de débito {} ", s);
                    return;
                }
                if(Objects.isNull(contatoPrincipal.getEmail()) || contatoPrincipal.getEmail().isBlank()){
                    log.info("E-mail não encontrado ao tentar realizar envio de email de cancelamento de débito {} ", s);
                    return;
                }
                final MailParams params = MailParams.builder()
                        .to(contatoPrincipal.getEmail())
                        .subject(getSubjectMessage())
                        .content(mensagemEmail)
                        .multipart(false)
                        .html(false).build();

                // Blocks on the future so the result can be logged. A failed result produces no
                // log line; exceptions from sending or waiting fall to the catch below, so one bad
                // recipient does not stop the others.
                Future<MailResultInfo> emailResultInfo = mailService.sendEmail(params);
                if(emailResultInfo.get().isSuccess()){
                    log.info("E-mail enviado com sucesso {} ", s);
                }
            }catch (Exception e){
                log.error("Falha ao enviar e-mail {} {} ", s, e.getMessage());
            }
        });
    }

    /**
     * The deduction type's id is mapped to its enum to get the write-off event. The situation
     * service then works out the next situation from the installment's current one, and the
     * installment is saved.
     */
    private void updateSituacaoDebito(final DebitoParcela debitoParcela, final TipoDeducao tipoDeducao) {
        final TipoEventoSituacaoParcelaEnum eventoBaixa = TipoDeducaoEnum.fromValue(tipoDeducao.getId()).getEventoBaixa();
        debitoParcela.setSituacaoDebito(situacaoParcelaService.getNovaSituacaoParcela(eventoBaixa, debitoParcela.getSituacaoDebito()));
        debitoParcelaService.save(debitoParcela, null);
    }

    /**
     * Writes one note per affected debt, listing that debt's installment numbers with duplicates
     * removed, sorted and joined by commas. Example: lines for installments 3, 1 and 3 give "1,3".
     */
    private void addObservacaoCancelamento(CancelamentoDebito cancelamentoDebito, final CancelamentoTributosFormDTO form) {
        final Map<DebitoIdDTO, List<CancelamentoDebitoTributoDTO>> debitos =
                CancelamentoDebitoTributoDTO.getItensCanceladosByDebitos(form.getParcelas());
        debitos.forEach((debitoIdDTO, listaCancelamentoDebitoTributoDTO) -> {
            final String parcelas = listaCancelamentoDebitoTributoDTO.stream()
                    .map(CancelamentoDebitoTributoDTO::getParcela)
                    .distinct().sorted().map(Object::toString).collect(Collectors.joining(","));
            addObservacaoCancelamento(debitoIdDTO, cancelamentoDebito.getId().getId(),
                    cancelamentoDebito.getId().getExercicio(), parcelas);
        });
    }

    /**
     * The note reads as the cancellation number and exercise separated by "/", followed by the
     * installment list.
     */
    private void addObservacaoCancelamento(DebitoIdDTO debitoIdDTO, final Long idCancelamento,
            final Long exercicioCancelamento, final String parcelas) {
        debitoObservacaoService.save(debitoIdDTO,
                String.format("Cancelamento de débito número %d/%d. Parcela(s) %s.", idCancelamento,
                        exercicioCancelamento, parcelas));
    }

    /**
     * Builds a one-line form for a tax taken from a registry book. The installment is fixed at 1,
     * the exercise is the year of the cancellation date, and the legal situation is active debt.
     * The value is the book entry's original value when an entry exists, otherwise the book tax
     * value. Unlike the tax path, no balances, situations or emails are touched here, and the
     * estorno rule is not checked.
     */
    @Transactional
    public CancelamentoDebito cancelamentoDebitoEnglobado(final LivroParcelaTributo livroParcelaTributo, final DebitoIdDTO idDebito,
                                                          final MotivoDeducao motivoDeducao, final LocalDate dataCancelamento) {
        final CancelamentoDebitoTributoDTO cancelamentoTributoDTO = new CancelamentoDebitoTributoDTO();
        cancelamentoTributoDTO.setId(livroParcelaTributo.getId().getDebitoParcelaTributo().getId());
        cancelamentoTributoDTO.setIdDebito(idDebito.getIdDebito());
        cancelamentoTributoDTO.setEntidade(idDebito.getEntidade());
        cancelamentoTributoDTO.setExercicio((long) dataCancelamento.getYear());
        cancelamentoTributoDTO.setTipoCadastro(idDebito.getTipoCadastro());
        cancelamentoTributoDTO.setCadastroGeral(idDebito.getCadastroGeral());
        cancelamentoTributoDTO.setDivida(idDebito.getDivida());
        cancelamentoTributoDTO.setSubDivida(idDebito.getSubDivida());
        cancelamentoTributoDTO.setParcela(1L);
        cancelamentoTributoDTO.setTributo(livroParcelaTributo.getId().getDebitoParcelaTributo().getTributo());
        cancelamentoTributoDTO.setValorCancelamento(Optional.ofNullable(livroParcelaTributo.getId().getLivroRegistro())
                .map(LivroRegistro::getValorOriginal).orElse(livroParcelaTributo.getValor()));
        cancelamentoTributoDTO.setSituacaoLegal(SituacaoLegal.DIVIDA_ATIVA);

        final CancelamentoTributosFormDTO form = new CancelamentoTributosFormDTO();
        form.setEntidade(idDebito.getEntidade());
        form.setExercicio((long) dataCancelamento.getYear());
        form.setUsuario(SecurityUtils.getUserAise());
        form.setDataCancelamento(dataCancelamento);
        form.setMotivoCancelamento(motivoDeducao);
        form.setSituacaoLegal(SituacaoLegal.DIVIDA_ATIVA.getValue().longValue());
        form.setTipoDeducao(motivoDeducao.getTipoDeducao());
        form.getParcelas().add(cancelamentoTributoDTO);
        form.setPorTributo(Boolean.TRUE);

        final CancelamentoDebito cancelamentoDebito = form.toEntity();
        // This path uses the check variant named for cases without active debt, in place of the
        // general check used by the tax path.
        validaCancelamentoDebitoService.validaCancelamentoSemDividaAtiva(form);

        // One item is made for each installment tax of the debt that carries this tax, and each
        // one is re-read by id. Every item gets the same cancellation value and the deduction
        // reason. Example: a tax present on three installments yields three items.
        debitoParcelasTributoService.findByDebitoParcelaDebitoIdAndTributo(cancelamentoTributoDTO.getIdDebito(),
                        cancelamentoTributoDTO.getTributo())
                .stream()
                .map(debitoParcelaTributo -> debitoParcelasTributoService.findOne(debitoParcelaTributo.getId()))
                .map(debitoParcelaTributo -> {
                    final CancelamentoDebitoItem cancelamentoDebitoItem =
                            cancelamentoTributoDTO.toEntity(cancelamentoDebito, debitoParcelaTributo);
                    cancelamentoDebitoItem.setValor(cancelamentoTributoDTO.getValorCancelamento());
                    cancelamentoDebitoItem.setMotivoDesconto(motivoDeducao);
                    return cancelamentoDebitoItem;
                })
                .forEach(cancelamentoDebito.getItens()::add);

        final CancelamentoDebito cancelamentoDebitoSaved = cancelamentoDebitoRepository.save(cancelamentoDebito);
        // The note always lists installment "1", the value set on the DTO above.
        addObservacaoCancelamento(idDebito, cancelamentoDebito.getId().getId(),
                cancelamentoDebito.getId().getExercicio(), cancelamentoTributoDTO.getParcela().toString());
        return cancelamentoDebitoSaved;
    }

    /**
     * Blocks an estorno for any exercise earlier than the current year, taken from the system
     * clock. Example: a form whose exercise is one year behind the current year with an estorno
     * deduction type throws; the same form with any other deduction type passes.
     */
    private void validaMotivoDeducao(final CancelamentoTributosFormDTO dto) {
        if (dto.getExercicio() < LocalDate.now().getYear() &&
                dto.getTipoDeducao().getId().equals(TipoDeducaoEnum.ESTORNO.getValue())) {
            throw new EloValidationException("Não é possível estornar débitos de exercícios anteriores!");
        }
    }
}
