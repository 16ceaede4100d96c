/*
 * Serves read queries and report setups for tax debts (Debito), and saves a debt together with its
 * parcel-tax rows. Most query methods hand their arguments to DebitoRepository and return its
 * DTOs. Some enrich the result with a Cartorio or Livro looked up by ids the DTO carries. The two
 * print methods build an ImprimirRelatorioDTO around a where-clause fragment on alias td, built
 * from DebitoParams. That fragment is copied into every subreport item, so the main report and its
 * subreports select the same debt. Writes happen only in the transactional save and
 * constituirDebitosCalculo.
 */
package br.com.ralronex.tributos.service;

import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.core.service.support.ReadOnlyService;
import br.com.ralronex.tributos.domain.Cartorio;
import br.com.ralronex.tributos.domain.Debito;
import br.com.ralronex.tributos.domain.Livro;
import br.com.ralronex.tributos.domain.LivroId;
import br.com.ralronex.tributos.dto.DebitoConsultaCancelamentoPorParcelaDTO;
import br.com.ralronex.tributos.dto.DebitoConsultaCreditoPorParcelaDTO;
import br.com.ralronex.tributos.dto.DebitoConsultaDTO;
import br.com.ralronex.tributos.dto.DebitoConsultaTributoPorParcelaDTO;
import br.com.ralronex.tributos.dto.DebitoDetalheParcelasDTO;
import br.com.ralronex.tributos.dto.DebitoDividaAtivaAvulsaDTO;
import br.com.ralronex.tributos.dto.DebitoGeracaoDividaAtivaAvulsaDTO;
import br.com.ralronex.tributos.dto.DebitoIdDTO;
import br.com.ralronex.tributos.dto.FiltroConsultaDebitoDTO;
import br.com.ralronex.tributos.dto.FiltroConsultaDebitoDividaAtivaAvulsaDTO;
import br.com.ralronex.tributos.dto.ImprimirRelatorioDTO;
import br.com.ralronex.tributos.dto.SubReportDTO;
import br.com.ralronex.tributos.dto.SubReportItemDTO;
import br.com.ralronex.tributos.dto.debito.DebitoSubdividaDTO;
import br.com.ralronex.tributos.dto.dividaativa.LivroDTO;
import br.com.ralronex.tributos.params.DebitoParams;
import br.com.ralronex.tributos.params.NextSubdividaValueParams;
import br.com.ralronex.tributos.report.loader.EspelhoCarneParamLoader;
import br.com.ralronex.tributos.report.loader.HistoricoDebitoParamLoader;
import br.com.ralronex.tributos.repository.CartorioRepository;
import br.com.ralronex.tributos.repository.DebitoParcelaTributoRepository;
import br.com.ralronex.tributos.repository.DebitoRepository;
import br.com.ralronex.tributos.repository.LivroRepository;
import br.com.ralronex.tributos.service.exception.DebitoNotFoundException;

import com.google.common.collect.Sets;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Extends ReadOnlyService for Debito keyed by Long; the writes this class itself performs are the
 * explicit save and constituirDebitosCalculo methods.
 */
@Service
public class DebitoService extends ReadOnlyService<Debito, Long> {

  private final DebitoParcelaTributoRepository debitoParcelaTributoRepository;
  private final DebitoRepository debitoRepository;
  private final HistoricoDebitoParamLoader historicoDebitoParamLoader;
  private final EspelhoCarneParamLoader espelhoCarneParamLoader;
  private final CartorioRepository cartorioRepository;
  private final LivroRepository livroRepository;

  /** Construtor da classe. */
  public DebitoService(
      DebitoParcelaTributoRepository debitoParcelaTributoRepository,
      DebitoRepository debitoRepository,
      HistoricoDebitoParamLoader historicoDebitoParamLoader,
      CartorioRepository cartorioRepository,
      LivroRepository livroRepository,
      EspelhoCarneParamLoader espelhoCarneParamLoader) {
    this.debitoParcelaTributoRepository = debitoParcelaTributoRepository;
    this.debitoRepository = debitoRepository;
    this.historicoDebitoParamLoader = historicoDebitoParamLoader;
    this.cartorioRepository = cartorioRepository;
    this.livroRepository = livroRepository;
    this.espelhoCarneParamLoader = espelhoCarneParamLoader;
  }

  /**
   * Assembles the consultation view with three repository reads for the same id: the header DTO
   * comes first, then its parcel list and its tax list are attached to it.
   */
  public DebitoConsultaDTO getDebitosConsulta(Long id) {
    DebitoConsultaDTO debitoConsultaDTO = debitoRepository.findDebitoConsulta(id);
    debitoConsultaDTO.setDebitoConsultaParcela(debitoRepository.findDebitosParcelasConsulta(id));
    debitoConsultaDTO.setDebitoConsultaTributo(debitoRepository.findDebitosTributosConsulta(id));
    return debitoConsultaDTO;
  }

  public DebitoDetalheParcelasDTO findDebitosParcelasByIdAndParcela(Long id, Long parcela) {

    DebitoDetalheParcelasDTO debitoDetalheParcelasDTO =
        this.debitoRepository.findDebitosParcelasByIdAndParcela(id, parcela);

    // The notary office is fetched only when the detail row carries its id; rows without one are
    // returned without any Cartorio lookup.
    if (Objects.nonNull(debitoDetalheParcelasDTO.getIdCartorio())) {
      Cartorio cartorio =
          this.cartorioRepository.findOne(debitoDetalheParcelasDTO.getIdCartorio());
      debitoDetalheParcelasDTO.setCartorio(cartorio);
    }

    // The register book is keyed by entity, book year and book number. Only the book number
    // decides whether the lookup happens, and the found Livro is converted to LivroDTO before
    // being attached.
    if (Objects.nonNull(debitoDetalheParcelasDTO.getNumeroLivro())) {

      LivroId livroId =
          LivroId.of(
              debitoDetalheParcelasDTO.getEntidade(),
              debitoDetalheParcelasDTO.getExercicioLivroId(),
              debitoDetalheParcelasDTO.getNumeroLivro());

      Livro livro = this.livroRepository.findOne(livroId);

      debitoDetalheParcelasDTO.setLivro(LivroDTO.of(livro));
    }

    return debitoDetalheParcelasDTO;
  }

  /**
   * Prepares report 188 for one debt's history. The filter pins entity, year, register type,
   * general register, guia and subdivision; the GuiaRecolhimento column is filled from
   * params.getDivida(). The finished filter string is then read back and passed to each subreport.
   */
  public ImprimirRelatorioDTO getImprimirHitoricoDebito(DebitoParams params) {

    ImprimirRelatorioDTO imprimirRelatorioDTO = new ImprimirRelatorioDTO();
    imprimirRelatorioDTO.setRelatorio(188);
    imprimirRelatorioDTO.setFiltro(
        String.format(
            " td.Entidade = %d and td.Exercicio = %d and td.TipoCadastro = %d and td.CadastroGeral = %d and td.GuiaRecolhimento = %d and td.SubDivida = %d ",
            params.getEntidade(),
            params.getExercicio(),
            params.getTipoCadastro(),
            params.getCadastroGeral(),
            params.getDivida(),
            params.getSubDivida()));
    imprimirRelatorioDTO.setListParametros(historicoDebitoParamLoader.load());
    imprimirRelatorioDTO.setSubReports(
        createSubreportImprimirHistoricoDebito(imprimirRelatorioDTO.getFiltro()));
    return imprimirRelatorioDTO;
  }

  /**
   * Each subreport receives the main filter unchanged. The items sit in a HashSet, so iteration
   * order is not the listed order, and equal items would collapse into one.
   */
  private SubReportDTO createSubreportImprimirHistoricoDebito(String filtro) {
    SubReportDTO subReportDTO = new SubReportDTO();
    subReportDTO.setItems(
        Sets.newHashSet(
            new SubReportItemDTO("PARCELAS", filtro),
            new SubReportItemDTO("RECEITAS", filtro),
            new SubReportItemDTO("CONTENCIOSO", filtro),
            new SubReportItemDTO("AUTOINFRACAO", filtro),
            new SubReportItemDTO("debcontauto_obs", filtro)));
    return subReportDTO;
  }

  /**
   * Same shape as the history report, but for report 248 and without the Entidade condition. Its
   * filter matches on year, register type, general register, guia (from getDivida) and subdivision
   * only.
   */
  public ImprimirRelatorioDTO getImprimirEspelhoCarne(DebitoParams params) {

    ImprimirRelatorioDTO imprimirRelatorioDTO = new ImprimirRelatorioDTO();
    imprimirRelatorioDTO.setRelatorio(248);
    imprimirRelatorioDTO.setFiltro(
        String.format(
            " td.Exercicio = %d and td.TipoCadastro = %d and td.CadastroGeral = %d and td.GuiaRecolhimento = %d and td.SubDivida = %d ",
            params.getExercicio(),
            params.getTipoCadastro(),
            params.getCadastroGeral(),
            params.getDivida(),
            params.getSubDivida()));
    imprimirRelatorioDTO.setListParametros(espelhoCarneParamLoader.load());
    imprimirRelatorioDTO.setSubReports(
        createSubreportImprimirEspelhoCarne(imprimirRelatorioDTO.getFiltro()));
    return imprimirRelatorioDTO;
  }

  /**
   * The three subreports share the main filter; as above, the HashSet gives them no fixed order.
   */
  private SubReportDTO createSubreportImprimirEspelhoCarne(String filtro) {
    SubReportDTO subReportDTO = new SubReportDTO();
    subReportDTO.setItems(
        Sets.newHashSet(
            new SubReportItemDTO("RECEITAS", filtro),
            new SubReportItemDTO("PARCELAS", filtro),
            new SubReportItemDTO("TotalCarne", filtro)));
    return subReportDTO;
  }

  /**
   * These parcel-level lookups for cancellations, credits and taxes delegate straight to
   * DebitoRepository with the debt and the parcel number.
   */
  public List<DebitoConsultaCancelamentoPorParcelaDTO> findCancelamentosPorParcela(
      Debito debito, Long parcela) {
    return this.debitoRepository.findCancelamentosPorParcela(debito, parcela);
  }

  public List<DebitoConsultaCreditoPorParcelaDTO> findCreditosPorParcela(
      Debito debito, Long parcela) {
    return this.debitoRepository.findCreditosPorParcelas(debito, parcela);
  }

  public List<DebitoConsultaTributoPorParcelaDTO> findTributosPorParcela(
      Debito debito, Long parcela) {
    return this.debitoRepository.findTributosPorParcelas(debito, parcela);
  }

  /**
   * Computes the next free subdivision for a register, year and debt group. The repository returns
   * the row with the highest SubDivida, and that value is incremented. With no row, or a null
   * SubDivida on the top row, the result is 0. Example: existing subdivisions 0, 1 and 3 give 4.
   */
  public Long getNextValueSubdivida(NextSubdividaValueParams params) {
    return this.debitoRepository
        .findTopByTipoCadastroAndCadastroGeralCadastroGeralAndExercicioAndDividaDividaOrderBySubDividaDesc(
            params.getTipoCadastro(),
            params.getCadastroGeral(),
            params.getExercicio(),
            params.getDivida())
        .map(Debito::getSubDivida)
        .map(subdivida -> subdivida + 1)
        .orElse(0L);
  }

  /**
   * Looks up a debt by its six-part key; the Optional is whatever the repository returns for that
   * key.
   */
  public Optional<Debito> findByCompositeKey(
      Long entidade,
      Long exercicio,
      Long tipoCadastro,
      Long cadastroGeral,
      Long divida,
      Long subDivida) {
    return debitoRepository.findByCompositeKey(
        entidade, exercicio, tipoCadastro, cadastroGeral, divida, subDivida);
  }

  /**
   * Saves the debt first, then the parcel-tax rows. Those rows are taken from the argument, not
   * from the returned entity. Both steps run in one transaction, so an unchecked exception in the
   * second step also rolls back the first.
   */
  @Transactional
  public Debito save(Debito debito) {
    Debito entity = debitoRepository.save(debito);
    debitoParcelaTributoRepository.saveAll(debito.getAllDebitoParcelaTributo());
    return entity;
  }

  public List<DebitoIdDTO> findDebitosIdRelacionadosPagamento(
      Long entidade, Long exercicioPagamento, Long pagamento) {
    return debitoRepository.findDebitosIdRelacionadosPagamento(
        entidade, exercicioPagamento, pagamento);
  }

  /**
   * Returns the count of constituted debts matching the filter and treats an empty result as a
   * validation error. A count of 0 or below throws EloValidationException instead of being
   * returned.
   */
  public Long totalDebitosConstituidos(FiltroConsultaDebitoDTO filtro) {
    Long total = debitoRepository.totalDebitosConstituidos(filtro);
    if (total > 0L) {
      return total;
    }
    throw new EloValidationException("O filtro informado não encontrou nenhum registro.");
  }

  /**
   * Runs inside a transaction, so the repository work for the calculation id is committed or
   * rolled back together.
   */
  @Transactional
  public void constituirDebitosCalculo(Long idCalculo) {
    debitoRepository.constituirDebitosCalculo(idCalculo);
  }

  public List<DebitoDividaAtivaAvulsaDTO> findDebitosDividaAtivaAvulsa(
      FiltroConsultaDebitoDividaAtivaAvulsaDTO filtro) {
    return debitoRepository.findDebitosDividaAtivaAvulsa(filtro);
  }

  public List<DebitoGeracaoDividaAtivaAvulsaDTO> findDebitogeracaoCDAAvulsa(
      DebitoDividaAtivaAvulsaDTO debito, Long entidade) {
    return debitoRepository.findDebitogeracaoCDAAvulsa(debito, entidade);
  }

  /**
   * Lists the debts that share the loaded debt's register type, general register number, year and
   * guia, mapped to DebitoSubdividaDTO. An unknown id throws DebitoNotFoundException before the
   * second query runs.
   */
  public List<DebitoSubdividaDTO> getDebitoSubdividas(Long id) {
    Debito debito =
        debitoRepository.findById(id).orElseThrow(() -> new DebitoNotFoundException(id));
    List<Debito> debitoList =
        debitoRepository
            .findByTipoCadastroAndCadastroGeralCadastroGeralAndExercicioAndGuiaRecolhimento(
                debito.getTipoCadastro(),
                debito.getCadastroGeral().getCadastroGeral(),
                debito.getExercicio(),
                debito.getGuiaRecolhimento());
    return debitoList.stream().map(DebitoSubdividaDTO::from).collect(Collectors.toList());
  }
}
