/*
 * Builds and saves tax debits (Debito) in three ways: manual debits from a DebitoManualDTO, ISS
 * debits from a DebitoManualIssDTO that are either new or merged into an existing debit, and
 * debits produced from a tax calculation (CalculoCadastro). Each path fills the debit's header
 * fields, resolves its correction form and divida, sets each parcel's situation from its total
 * value, runs the entity's own validation and then persists through DebitoService. gerarParcelas
 * is separate: it only previews an installment split as DTOs and saves nothing. The order of
 * entity calls matters, since child ids, parcel tributes and situations are derived from fields
 * set earlier.
 */
package br.com.ralronex.tributos.service;

import br.com.ralronex.core.enumerable.common.ModuloEnum;
import br.com.ralronex.tributos.calculo.domain.CalculoCadastro;
import br.com.ralronex.tributos.calculo.service.CalculoTabelaValores;
import br.com.ralronex.tributos.domain.CadastroGeral;
import br.com.ralronex.tributos.domain.Debito;
import br.com.ralronex.tributos.domain.DebitoObservacao;
import br.com.ralronex.tributos.domain.DebitoObservacaoId;
import br.com.ralronex.tributos.domain.DebitoParcela;
import br.com.ralronex.tributos.domain.DebitoParcelaId;
import br.com.ralronex.tributos.domain.DebitoTributo;
import br.com.ralronex.tributos.domain.DebitoTributoId;
import br.com.ralronex.tributos.domain.DebitoTributoIsencao;
import br.com.ralronex.tributos.domain.DebitoTributoIsencaoId;
import br.com.ralronex.tributos.domain.Divida;
import br.com.ralronex.tributos.domain.DividaGrupoVencimento;
import br.com.ralronex.tributos.domain.DividaGrupoVencimentoParcela;
import br.com.ralronex.tributos.domain.FormaCorrecao;
import br.com.ralronex.tributos.domain.ParametroEntidadeExercicio;
import br.com.ralronex.tributos.domain.ParametroEntidadeExercicioEnum;
import br.com.ralronex.tributos.domain.SituacaoParcela;
import br.com.ralronex.tributos.domain.TipoCadastro;
import br.com.ralronex.tributos.dto.DebitoIdDTO;
import br.com.ralronex.tributos.dto.DebitoManualDTO;
import br.com.ralronex.tributos.dto.DebitoManualIssDTO;
import br.com.ralronex.tributos.dto.DebitoManualParcelaDTO;
import br.com.ralronex.tributos.dto.GerarParcelasDebitoDTO;
import br.com.ralronex.tributos.dto.SituacaoLegal;
import br.com.ralronex.tributos.enums.TipoAcaoAtendimento;
import br.com.ralronex.tributos.params.NextSubdividaValueParams;
import br.com.ralronex.tributos.security.SecurityUtils;
import br.com.ralronex.tributos.service.exception.GeracaoDebitoManualException;
import br.com.ralronex.tributos.util.CalculoUtils;
import br.com.ralronex.tributos.util.CalculoValoresConstants;

import io.jsonwebtoken.lang.Assert;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class GeraDebitoService {

  private final CadastroGeralService cadastroGeralService;

  private final ContextService contextService;

  private final DividaService dividaService;

  private final FormaCorrecaoService formaCorrecaoService;

  private final DebitoService debitoService;

  private final SituacaoParcelaService situacaoParcelaService;

  private final DebitoParcelaService debitoParcelaService;

  private final DebitoParcelaTributoService debitoParcelaTributoService;

  private final PermissoesDividaService permissoesDividaService;

  /**
   * Used only by generateDebitoCalculo, to read the minimum-debit exemption parameter for the
   * calculation's exercise.
   */
  private final ParametroEntidadeExercicioService parametroentidadeExerciciService;

  /**
   * Checked first in both manual flows, so an invalid launch date fails before any lookup or
   * entity is built.
   */
  private final ValidaDataMovimentacaoService validaDataMovimentacaoService;

  /**
   * Written to only after a manual debit is saved, so the history entry can carry the generated
   * id.
   */
  private final HistoricoAtendimentoService historicoAtendimentoService;

  public GeraDebitoService(CadastroGeralService cadastroGeralService, ContextService contextService,
      DividaService dividaService, FormaCorrecaoService formaCorrecaoService,
      DebitoService debitoService, SituacaoParcelaService situacaoParcelaService,
      DebitoParcelaService debitoParcelaService,
      DebitoParcelaTributoService debitoParcelaTributoService,
      PermissoesDividaService permissoesDividaService,
      ParametroEntidadeExercicioService parametroentidadeExerciciService,
      ValidaDataMovimentacaoService validaDataMovimentacaoService,
      HistoricoAtendimentoService historicoAtendimentoService) {
    this.cadastroGeralService = cadastroGeralService;
    this.contextService = contextService;
    this.dividaService = dividaService;
    this.formaCorrecaoService = formaCorrecaoService;
    this.debitoService = debitoService;
    this.situacaoParcelaService = situacaoParcelaService;
    this.debitoParcelaService = debitoParcelaService;
    this.debitoParcelaTributoService = debitoParcelaTributoService;
    this.permissoesDividaService = permissoesDividaService;
    this.parametroentidadeExerciciService = parametroentidadeExerciciService;
    this.validaDataMovimentacaoService = validaDataMovimentacaoService;
    this.historicoAtendimentoService = historicoAtendimentoService;
  }

  /**
   * Exceptions leaving this method do not mark the transaction it opens for rollback. The call
   * below goes straight to the method on this instance, so the work runs under this transaction's
   * rules.
   */
  @Transactional(noRollbackFor = Exception.class)
  public DebitoIdDTO geraDebitoManualSanepar(DebitoManualDTO debitoManualDTO) {
    return geraDebitoManual(debitoManualDTO);
  }

  @Transactional
  public DebitoIdDTO geraDebitoManual(DebitoManualDTO debitoManualDTO) {
    Long entidadePrincipal = contextService.getEntidadePrincipal();
    // A null exercise in the request falls back to the context's current exercise. That value is
    // then used for both the correction-form and divida lookups.
    Long exercicioAtual = Objects.nonNull(debitoManualDTO.getExercicio()) ?
        debitoManualDTO.getExercicio() :
        contextService.getExercicioAtual();

    validaDataMovimentacaoService.validaMesEDia(entidadePrincipal,
        debitoManualDTO.getDataLancamento());

    // The request may name the user explicitly. Otherwise the authenticated user is used, and the
    // same value is passed to toEntity and set again below.
    String usuario = Optional.ofNullable(debitoManualDTO.getUsuario())
        .orElse(SecurityUtils.getUserAise());
    Debito debito = debitoManualDTO.toEntity(entidadePrincipal, usuario);

    // A subdivida given in the request is kept. Only a null one is replaced with the next value
    // from DebitoService.
    if (Objects.isNull(debito.getSubDivida())) {
      debito.setSubDivida(getNextSubdivida(NextSubdividaValueParams.of(debitoManualDTO)));
    }

    // Run right after the entity is built so children carry the parent's ids before parcels and
    // tributes are processed further.
    debito.setDataPrimeiraParcela();
    debito.setChildrenId();

    // The parcel count comes from the request's parcel list size, not from the entity's parcels.
    debito.setNumeroParcela(Long.valueOf(debitoManualDTO.getParcelas().size()));
    debito.setUsuario(usuario);

    // With no correction form in the request, the divida's default for this entity and exercise is
    // used. An unknown explicit id raises formaCorrecaoNotFound instead of falling back.
    if (Objects.isNull(debitoManualDTO.getFormaCorrecao())) {
      debito.setFormaCorrecao(
          formaCorrecaoService.getFormaCorrecaoPadrao(debitoManualDTO.getDivida(),
              entidadePrincipal, exercicioAtual));
    } else {
      debito.setFormaCorrecao(formaCorrecaoService.findById(debitoManualDTO.getFormaCorrecao())
          .orElseThrow(() -> GeracaoDebitoManualException
              .formaCorrecaoNotFound(debitoManualDTO.getFormaCorrecao())));
    }

    // The divida is looked up by the debit's guiaRecolhimento, which acts as the divida code here.
    // A missing divida aborts before anything is saved.
    Divida divida = dividaService.findByEntidadeAndExercicioAndDivida(debito.getEntidade(),
            exercicioAtual, debito.getGuiaRecolhimento())
        .orElseThrow(
            () -> GeracaoDebitoManualException.dividaNotFound(debito.getEntidade(), exercicioAtual,
                debito.getGuiaRecolhimento()));
    debito.setConstituido(divida.isConstituido());
    // The divida's permiteLancarValorZero flag is passed through, so whether zero-valued parcel
    // tributes are allowed depends on the divida configuration.
    debito.generateDebitoParcelaTributo(divida.getPermiteLancarValorZero());
    // Situations are recomputed from each parcel's total after the parcel tributes are generated.
    // Each parcel is also linked back to the debit before saving.
    debito.getParcelas().forEach(debitoParcela -> {
      debitoParcela.setSituacaoDebito(situacaoParcelaService.getSituacaoParcelaNovoDebito(
          debitoParcela.getSituacaoDebito(),
          debitoParcela.getValorTotal()));
      debitoParcela.setDebito(debito);
    });

    // All validation runs before save, so a missing cadastro, a denied permission or an entity
    // rule failure leaves nothing persisted by this call.
    validaDebitoManual(debito, divida, debitoManualDTO.getValidaPermissaoDivida());

    Debito savedDebito = debitoService.save(debito);

    historicoAtendimentoService.createHistoricoAtendimento(
        String.format("Debito gerado id %s",
            savedDebito.getId()),
        TipoAcaoAtendimento.GERACAO_DEBITO);
    // The response carries the divida code taken from the looked-up Divida, plus the saved debit's
    // key fields.
    return DebitoIdDTO.of(savedDebito.getId(), savedDebito.getEntidade(),
        savedDebito.getExercicio(),
        savedDebito.getTipoCadastro(), savedDebito.getCadastroGeralId(), divida.getDivida(),
        savedDebito.getSubDivida());
  }

  @Transactional
  public List<Debito> geraDebitoManualIss(DebitoManualIssDTO debitoManualIssDTO) {
    Long entidade = contextService.getEntidadePrincipal();

    validaDataMovimentacaoService.validaMesEDia(entidade,
        debitoManualIssDTO.getDataLancamento());

    // Boolean.FALSE.equals lets a null answer pass. Only an explicit false rejects the cadastro
    // type.
    if (Boolean.FALSE.equals(debitoManualIssDTO.getTipoCadastro().permiteEmissaoDebitoISS())) {
      throw GeracaoDebitoManualException.tipoCadastroInvalido(debitoManualIssDTO.getTipoCadastro());
    }

    Divida divida = dividaService.findByEntidadeAndExercicioAndDivida(entidade,
            debitoManualIssDTO.getExercicio(), debitoManualIssDTO.getDivida())
        .orElseThrow(
            () -> GeracaoDebitoManualException.dividaNotFound(entidade,
                debitoManualIssDTO.getExercicio(),
                debitoManualIssDTO.getDivida()));

    FormaCorrecao formaCorrecao;

    if (Objects.isNull(debitoManualIssDTO.getFormaCorrecao())) {
      formaCorrecao = formaCorrecaoService.getFormaCorrecaoPadrao(debitoManualIssDTO.getDivida(),
          contextService.getEntidadePrincipal(), debitoManualIssDTO.getExercicio());
    } else {
      formaCorrecao = formaCorrecaoService.findById(debitoManualIssDTO.getFormaCorrecao())
          .orElseThrow(() -> GeracaoDebitoManualException
              .formaCorrecaoNotFound(debitoManualIssDTO.getFormaCorrecao()));
    }

    // The cadastro is only checked for existence. The Optional's value is not used further.
    Optional<CadastroGeral> cadastroGeral = cadastroGeralService.findByTipoCadastroAndCadastroGeral(
        TipoCadastro.fromValue(debitoManualIssDTO.getTipoCadastro().getValue()),
        debitoManualIssDTO.getCadastroGeral());
    if (!cadastroGeral.isPresent()) {
      throw GeracaoDebitoManualException.cadastroNotFound(
          debitoManualIssDTO.getTipoCadastro().getValue(), debitoManualIssDTO.getCadastroGeral());
    }

    // toEntity can yield several debits. Each is handled on its own: if a debit with the same
    // composite key already exists, only the first parcel of the generated debit is merged into
    // it. Otherwise the generated debit is completed and saved as new.
    List<Debito> debitosGerados = debitoManualIssDTO.toEntity(entidade,
        SecurityUtils.getUserAise());

    return debitosGerados.stream().map(
            debitoGerado -> {
              Optional<Debito> match = debitoService.findByCompositeKey(entidade,
                  debitoGerado.getExercicio(), debitoGerado.getTipoCadastro(),
                  debitoGerado.getCadastroGeralId(), debitoManualIssDTO.getDivida(),
                  debitoGerado.getSubDivida());

              Debito debito = match.map(debitoMatch -> addParcelaDebitoISS(debitoMatch,
                      debitoManualIssDTO,
                      debitoGerado.getParcelas().get(0)))
                  .orElseGet(() -> setAttributesDebitoISS(debitoGerado, formaCorrecao, divida,
                      debitoManualIssDTO));

              // The list returned holds the entities that were passed to save, not the values save
              // returns.
              debitoService.save(debito);
              return debito;
            })
        .collect(Collectors.toList());
  }

  /**
   * Merges one new ISS parcel into an existing debit. The debit must already hold a DebitoTributo
   * for the request's tributo, otherwise tributoNaoExisteNoDebito is thrown. That tributo's base
   * and value are increased by the matching parcel DTO's amounts.
   */
  private Debito addParcelaDebitoISS(Debito debito, DebitoManualIssDTO debitoManualIssDTO,
      DebitoParcela debitoParcela) {
    final String tributoId = debitoManualIssDTO.getTributo().getId().getTributo();
    DebitoTributo tributo = debito.getDebitoTributoByTributo(tributoId).orElseThrow(
        () -> GeracaoDebitoManualException.tributoNaoExisteNoDebito(tributoId, debito));
    DebitoManualParcelaDTO parcelaDTO = getDebitoManualParcelaDTO(debito, debitoManualIssDTO);
    tributo.setValorBaseCalculo(
        tributo.getValorBaseCalculo().add(parcelaDTO.getValorBaseCalculo()));
    tributo.setValorTributo(tributo.getValorTributo().add(parcelaDTO.getValor()));

    // The parcel takes the existing debit's key and a new parcel id before being saved. Its own
    // tributes are then saved explicitly, before the parcel is added to the debit's collection.
    debitoParcela.setDebitoAndUpdateIdParcela(debito);
    debitoParcela.setSituacaoDebito(situacaoParcelaService.getSituacaoParcelaNovoDebito(
        debitoParcela.getSituacaoDebito(),
        debitoParcela.getValorTotal()));
    atualizaReferenciaDebitoParcela(debitoParcela, parcelaDTO);
    debitoParcelaService.save(debitoParcela, null);
    debitoParcelaTributoService.saveAll(debitoParcela.getTributos());
    debito.getParcelas().add(debitoParcela);
    // The count is incremented by hand, so it stays in step with the single parcel appended above.
    debito.setNumeroParcela(debito.getNumeroParcela() + 1);
    debito.validaGeracaoDebitoManual(debito.getDivida());
    // Observations are only appended, never replaced. setObservacoesId then assigns ids to the
    // added entries.
    if (Objects.nonNull(debitoManualIssDTO.getObservacoes())) {
      debitoManualIssDTO.getObservacoes()
          .stream()
          .map(observacao -> observacao.toEntity(SecurityUtils.getUserAise()))
          .forEach(debito.getObservacoes()::add);
      debito.setObservacoesId();
    }
    return debito;
  }

  /**
   * The parcel's reference month and year are overwritten only when the DTO's reference year is
   * later than the context's current exercise. A year equal to or earlier than it leaves the
   * parcel's own values unchanged.
   */
  private void atualizaReferenciaDebitoParcela(DebitoParcela debitoParcela,
      DebitoManualParcelaDTO parcelaDTO) {
    if (parcelaDTO.getAnoReferencia() > contextService.getExercicioAtual()) {
      debitoParcela.setAnoReferencia(parcelaDTO.getAnoReferencia());
      debitoParcela.setMesReferencia(parcelaDTO.getMesReferencia());
    }
  }

  private DebitoManualParcelaDTO getDebitoManualParcelaDTO(Debito debito,
      DebitoManualIssDTO debitoManualIssDTO) {
    // the parcela number is the subdivida minus this offset
    final Long subDividaIssHomologado = 100L;
    DebitoManualParcelaDTO parcelaDTO;
    // With automatic settlement the first parcel DTO is taken regardless of subdivida, and an
    // empty list throws IndexOutOfBoundsException. Otherwise, for example, subdivida 103 selects
    // parcel number 3, and no such parcel raises parcelaNotFound.
    if (Boolean.TRUE.equals(debitoManualIssDTO.getBaixaAutomatica())) {
      parcelaDTO = debitoManualIssDTO.getParcelas().get(0);
    } else {
      parcelaDTO = debitoManualIssDTO.getParcelaByNumeroParcela(
              debito.getSubDivida() - subDividaIssHomologado)
          .orElseThrow(() -> GeracaoDebitoManualException.parcelaNotFound(
              debito.getSubDivida() - subDividaIssHomologado));
    }
    return parcelaDTO;
  }

  /**
   * Completes a newly generated ISS debit: user, correction form, constituted flag and divida,
   * then parcel references and situations. Because the parcel DTO depends only on the debit's
   * subdivida, every parcel of this debit is matched to the same DTO.
   */
  private Debito setAttributesDebitoISS(Debito debito, FormaCorrecao formaCorrecao, Divida divida,
      DebitoManualIssDTO debitoManualIssDTO) {
    debito.setUsuario(SecurityUtils.getUserAise());
    debito.setFormaCorrecao(formaCorrecao);
    debito.setConstituido(divida.isConstituido());
    debito.setDivida(divida);
    debito.getParcelas().forEach(debitoParcela -> {
      DebitoManualParcelaDTO parcelaDTO = getDebitoManualParcelaDTO(debito, debitoManualIssDTO);
      atualizaReferenciaDebitoParcela(debitoParcela, parcelaDTO);
      debitoParcela.setSituacaoDebito(situacaoParcelaService.getSituacaoParcelaNovoDebito(
          debitoParcela.getSituacaoDebito(),
          debitoParcela.getValorTotal()));
    });
    // Child ids are set after all parcel fields are filled and before the entity validation runs.
    debito.setChildrenId();
    debito.validaGeracaoDebitoManual(divida);
    return debito;
  }

  /**
   * Checks in order: the cadastro must exist, the user's permission on the divida is checked only
   * when the flag is TRUE (null skips it), and then the debit's own rules against the divida are
   * applied.
   */
  private void validaDebitoManual(Debito debito, Divida divida, Boolean validaPermissaoDivida) {
    Optional<CadastroGeral> cadastroGeral = cadastroGeralService.findByTipoCadastroAndCadastroGeral(
        TipoCadastro.fromValue(debito.getTipoCadastro()), debito.getCadastroGeralId());
    if (!cadastroGeral.isPresent()) {
      throw GeracaoDebitoManualException
          .cadastroNotFound(debito.getTipoCadastro(), debito.getCadastroGeralId());
    }

    if (Boolean.TRUE.equals(validaPermissaoDivida)) {
      permissoesDividaService.validaPermissaoDividaByUsuario(divida.getEntidade(),
          divida.getExercicio(), divida.getDivida(), debito.getUsuario());
    }

    debito.validaGeracaoDebitoManual(divida);
  }

  /**
   * Splits the net tribute total (value minus renúncia per tributo) into the requested number of
   * parcels. A zero quantity returns an empty list.
   */
  public List<DebitoManualParcelaDTO> gerarParcelas(
      GerarParcelasDebitoDTO gerarParcelasDebitoDTO) {
    List<DebitoManualParcelaDTO> parcelas = new ArrayList<>();
    BigDecimal valorTributo = gerarParcelasDebitoDTO.getTributos().stream()
        .map(tributo -> tributo.getValorTributo().subtract(tributo.getValorRenuncia()))
        .reduce(BigDecimal.ZERO, BigDecimal::add);
    for (int i = 0; i < gerarParcelasDebitoDTO.getQuantidadeParcelas(); i++) {
      DebitoManualParcelaDTO parcela = new DebitoManualParcelaDTO();
      parcela.setSituacao(1L);
      BigDecimal valorParcela;
      // The first parcel is computed with divideESomaValorDiferenca and the others with
      // divideETruncaValor, both at the configured number of decimal places.
      if (i == 0) {
        valorParcela = CalculoUtils.divideESomaValorDiferenca(
            valorTributo,
            gerarParcelasDebitoDTO.getQuantidadeParcelas().intValue(),
            CalculoValoresConstants.QUANTIDADE_CASAS_DECIMAIS);
      } else {
        valorParcela = CalculoUtils.divideETruncaValor(
            valorTributo,
            gerarParcelasDebitoDTO.getQuantidadeParcelas().intValue(),
            CalculoValoresConstants.QUANTIDADE_CASAS_DECIMAIS);
      }
      parcela.setValor(valorParcela);
      // Parcel numbers start at parcelaInicial. Due dates advance one month per parcel, and
      // LocalDate.plusMonths clamps the day, so a start on the 31st falls on the last day of
      // shorter months.
      parcela.setParcela(gerarParcelasDebitoDTO.getParcelaInicial() + i);
      parcela
          .setDataVencimento(gerarParcelasDebitoDTO.getDataVencimentoInicial().plusMonths(i));
      parcelas.add(parcela);
    }
    return parcelas;
  }

  private Long getNextSubdivida(NextSubdividaValueParams nextSubdividaValueParams) {
    return debitoService.getNextValueSubdivida(nextSubdividaValueParams);
  }

  /**
   * Chooses the due-date group for a calculated debit. The divida must have at least one group, or
   * the assertion throws IllegalArgumentException. When both a value table and a calculator are
   * present, the table is evaluated for the debit's total, and its result, truncated to a long,
   * picks the group with that number. Any other case, or no match, falls back to the first group.
   */
  private DividaGrupoVencimento getGrupoVencimentoCalculo(Debito debito,
      CalculoTabelaValores calculoTabelaValores) {
    final Divida divida = debito.getDivida();

    Assert.notEmpty(divida.getGruposVencimento(),
        String.format("Dívida %d sem grupo de vencimento configurado.", divida.getDivida()));

    if (Objects.nonNull(divida.getTabelaValor()) && Objects.nonNull(calculoTabelaValores)) {
      Long grupoVencimento = calculoTabelaValores
          .calculaTabelaValores(divida.getTabelaValor().getNome(),
              debito.getValorTotalDebito()).longValue();

      return divida.getGruposVencimento().stream()
          .filter(gv -> Objects.equals(gv.getGrupoVencimento(), grupoVencimento))
          .findAny()
          .orElse(divida.getGruposVencimento().get(0));
    }

    return divida.getGruposVencimento().get(0);
  }

  /**
   * Parcel situations are recomputed from each parcel's current total, after tributes and
   * exemptions have been spread over the parcels.
   */
  private void verifySituacaoParcelaDebitoIsento(Debito debito) {
    debito.getParcelas()
        .forEach(debitoParcela -> debitoParcela
            .setSituacaoDebito(
                situacaoParcelaService
                    .getSituacaoParcelaNovoDebito(debitoParcela.getSituacaoDebito(),
                        debitoParcela.getValorTotal())));
  }

  /**
   * Creates one parcel per due-date group entry. Each parcel copies that entry's parcel number and
   * payment date, takes the debit's launch date as both launch and situation date, and shares the
   * same initial situation.
   */
  private List<DebitoParcela> generateDebitoParcela(Debito debito,
      SituacaoParcela situacaoParcela,
      List<DividaGrupoVencimentoParcela> parcelas) {
    return parcelas
        .stream()
        .map(dividaGrupoVencimentoParcela -> {
          final DebitoParcela parcela = new DebitoParcela();

          final DebitoParcelaId parcelaId = new DebitoParcelaId();
          parcelaId.setParcela(dividaGrupoVencimentoParcela.getParcela());
          parcela.setId(parcelaId);

          parcela.setDataVencimento(dividaGrupoVencimentoParcela.getDataPagamento());
          parcela.setDataLancamento(debito.getDataLancamento());
          parcela.setSituacaoLegal(SituacaoLegal.NO_EXERCICIO);
          parcela.setSituacaoDebito(situacaoParcela);
          parcela.setDebito(debito);
          parcela.setDataSituacao(debito.getDataLancamento());

          return parcela;
        }).collect(Collectors.toList());
  }

  public Debito generateDebitoCalculo(CalculoCadastro calculoCadastro, Long entidade,
      CalculoTabelaValores calculoTabelaValores) {
    // The initial situation is requested for a value of one, as a non-zero placeholder.
    // verifySituacaoParcelaDebitoIsento later replaces it using the real parcel totals.
    SituacaoParcela situacaoParcela = situacaoParcelaService
        .getSituacaoParcelaNovoDebito(null, BigDecimal.ONE);
    ParametroEntidadeExercicio parametroIsencaoValorMinimoDebito = parametroentidadeExerciciService
        .findByExercicioAndModuloAndParametro(
            calculoCadastro.getCalculo().getExercicio(),
            ModuloEnum.MODULO_TRIBUTARIO.getValue(),
            ParametroEntidadeExercicioEnum.ISENCAO_VALORMINIMO_DEBITO.getValue());
    Debito debito = new Debito();
    debito.setEntidade(entidade);
    debito.setExercicio(calculoCadastro.getCalculo().getExercicio());
    debito.setDivida(calculoCadastro.getDivida());
    debito.setTipoCadastro(calculoCadastro.getCadastro().getTipoCadastro().getValue());
    debito.setCadastroGeral(calculoCadastro.getCadastro());
    debito.setCadastroGeralId(calculoCadastro.getCadastro().getCadastroGeral());
    debito.setGuiaRecolhimento(calculoCadastro.getDivida().getDivida());
    debito.setPrograma("Calculo");
    // Tipo de cadastro, cadastro, exercise and divida must all be set before this point, because
    // the next subdivida is derived from them.
    NextSubdividaValueParams nextSubdividaValueParams = NextSubdividaValueParams
        .of(debito.getTipoCadastro(), debito.getCadastroGeral().getCadastroGeral(),
            debito.getExercicio(), debito.getDivida().getDivida());
    debito.setSubDivida(getNextSubdivida(nextSubdividaValueParams));
    debito.setFormaCorrecao(formaCorrecaoService.getFormaCorrecaoPadrao(
        debito.getDivida().getDivida(), debito.getEntidade(), debito.getExercicio()));
    debito.setUsuario(SecurityUtils.getUserAise());
    debito.setDataInclusao(LocalDate.now());
    debito.setDataLancamento(calculoCadastro.getCalculo().getDataLancamento());

    // Each calculated result becomes one DebitoTributo carrying value, base and deductions as
    // renúncia. Each deduction becomes an exemption entry linked to that tributo.
    calculoCadastro.getResultados()
        .forEach(tributoCalculado -> {
          DebitoTributo tributo = new DebitoTributo();

          DebitoTributoId tributoId = new DebitoTributoId();
          tributoId.setTributo(tributoCalculado.getCalculoTributo().getTributo().getTributo());
          tributo.setId(tributoId);

          tributo.setValorTributo(tributoCalculado.getValor());
          tributo.setValorBaseCalculo(tributoCalculado.getValorBaseCalculo());
          tributo.setValorRenuncia(tributoCalculado.getValorDeducoes());
          tributo.setDebito(debito);

          tributoCalculado.getDeducoes().forEach(deducao -> {
            DebitoTributoIsencaoId debitoTributoIsencaoId = new DebitoTributoIsencaoId();
            debitoTributoIsencaoId.setIsencao(deducao.getIsencao());
            DebitoTributoIsencao isencao = new DebitoTributoIsencao();
            isencao.setId(debitoTributoIsencaoId);
            isencao.setValorIsencao(deducao.getValor());
            isencao.setTributo(tributo);
            tributo.getIsencoes().add(isencao);

          });

          debito.getTributos().add(tributo);
        });

    // Runs after all tributes are added, since choosing the group may read the debit's total
    // value.
    DividaGrupoVencimento grupoVencimento = getGrupoVencimentoCalculo(debito, calculoTabelaValores);

    debito.setParcelas(generateDebitoParcela(debito, situacaoParcela, grupoVencimento.getParcelas()));

    // The order of these steps matters. The minimum-debit exemption is applied first, then the
    // first-parcel date and the parcel tributes (zero values always allowed here), then situations
    // are recomputed, then the minimum parcel value and minimum parcel count are enforced.
    debito.verifyAndApplyValorMinimoDebito(parametroIsencaoValorMinimoDebito);

    debito.setDataPrimeiraParcela();

    debito.generateDebitoParcelaTributo(Boolean.TRUE);

    verifySituacaoParcelaDebitoIsento(debito);

    debito.verifyAndApplyValorMinimoParcela();

    debito.verifyNumeroMinimoParcela();

    // A single observation with sequence 1 records the source calculation id.
    DebitoObservacaoId idObservacao = new DebitoObservacaoId();
    idObservacao.setSequencia(1L);
    DebitoObservacao observacao = new DebitoObservacao();
    observacao.setId(idObservacao);
    observacao.setDataInclusao(LocalDate.now());
    observacao.setUsuario(SecurityUtils.getUserAise());
    observacao.setObservacao(String
        .format("Débito gerado a partir do cálculo %d.", calculoCadastro.getCalculo().getId()));
    observacao.setDebito(debito);
    debito.getObservacoes().add(observacao);

    // Child ids and the parcel count are set last, after the parcel list is final.
    debito.setChildrenId();
    debito.setNumeroParcela();

    return debitoService.save(debito);
  }

  /**
   * Delegates the whole operation for the given calculation id to DebitoService inside a
   * transaction.
   */
  @Transactional
  public void constituirDebitosCalculo(Long idCalculo) {
    debitoService.constituirDebitosCalculo(idCalculo);
  }

}
