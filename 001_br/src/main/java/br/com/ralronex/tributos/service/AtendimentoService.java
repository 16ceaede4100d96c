/*
 * Runs the service-desk side of a tax system: it opens, reassigns and closes an attendance session
 * for the logged-in user, and it collects the debt, installment and search data the attendant sees
 * for a cadastro geral. Each debt query follows the same path. mountFiltro builds an SQL filter
 * fragment, DebitoEmAbertoService loads the rows, CalculoAcrescimoService adds surcharges using
 * the default payment form, and the rows are grouped by installment. The debt extract is also
 * sorted and paged in memory, and it can be printed to PDF through a Jasper report. Cadastro
 * searches build Hibernate Search boolean queries that always exclude logically deleted records,
 * and they share one builder that returns facets plus a page of address rows flagged for overdue
 * debt. Opening, closing and reassigning an attendance each write a history entry after the entity
 * is saved.
 */
package br.com.ralronex.tributos.service;

import br.com.ralronex.fluent.ReportDatasource;
import br.com.ralronex.fluent.dataset.loader.DatasetLoader;
import br.com.ralronex.fluent.dataset.loader.DatasetLoaders;
import br.com.ralronex.fluent.param.Param;
import br.com.ralronex.report.EloReportFactory;
import br.com.ralronex.report.file.ReportFileResolverFactory;
import br.com.ralronex.tributos.domain.ArquivoJasper;
import br.com.ralronex.tributos.domain.CadastroGeral;
import br.com.ralronex.tributos.domain.FormaPagamento;
import br.com.ralronex.tributos.domain.ParametroGeralEnum;
import br.com.ralronex.tributos.domain.TipoCadastro;
import br.com.ralronex.tributos.domain.TipoExtratoDebitoEnum;
import br.com.ralronex.tributos.domain.atendimento.Atendimento;
import br.com.ralronex.tributos.domain.atendimento.AtendimentoHistorico;
import br.com.ralronex.tributos.domain.inscricaocadastral.ConfiguracaoInscricaoCadastral;
import br.com.ralronex.tributos.dto.AdvancedSearchItemDTO;
import br.com.ralronex.tributos.dto.AdvancedSearchParamsDTO;
import br.com.ralronex.tributos.dto.AtendimentoPessoaDTO;
import br.com.ralronex.tributos.dto.CadastroGeralResumidoDTO;
import br.com.ralronex.tributos.dto.CadastroGeralSearchDTO;
import br.com.ralronex.tributos.dto.CadastroGeralSearchParamsDTO;
import br.com.ralronex.tributos.dto.DebitoEmAbertoDTO;
import br.com.ralronex.tributos.dto.EnderecoCadastroGeralDTO;
import br.com.ralronex.tributos.dto.ExtratoDebitoDTO;
import br.com.ralronex.tributos.dto.FiltroExtratoDebitoDTO;
import br.com.ralronex.tributos.dto.SelectedFacetDTO;
import br.com.ralronex.tributos.dto.TotalExtratoDebitoDTO;
import br.com.ralronex.tributos.dto.ValueBlockDashDTO;
import br.com.ralronex.tributos.dto.acrescimo.CalculaAcrescimoBaseDTO;
import br.com.ralronex.tributos.dto.atendimento.AtendimentoChartDTO;
import br.com.ralronex.tributos.dto.atendimento.AtendimentoDTO;
import br.com.ralronex.tributos.dto.atendimento.AtendimentoHistoricoDTO;
import br.com.ralronex.tributos.dto.atendimento.AtendimentoInformacaoDashDebitoDTO;
import br.com.ralronex.tributos.dto.atendimento.AtendimentoPeticaoDashDTO;
import br.com.ralronex.tributos.enums.TipoAcaoAtendimento;
import br.com.ralronex.tributos.enums.TipoArquivoJasper;
import br.com.ralronex.tributos.exception.AtendimentoException;
import br.com.ralronex.tributos.hibernatesearch.domain.HibernateSearchParams;
import br.com.ralronex.tributos.hibernatesearch.facet.FacetCadastroGeral;
import br.com.ralronex.tributos.report.loader.ExtratoDebitoParamLoader;
import br.com.ralronex.tributos.repository.DocumentoRepository;
import br.com.ralronex.tributos.repository.ProprietarioRepository;
import br.com.ralronex.tributos.repository.atendimento.AtendimentoRepository;
import br.com.ralronex.tributos.security.SecurityUtils;
import br.com.ralronex.tributos.service.acrescimo.calculo.CalculoAcrescimoService;
import br.com.ralronex.tributos.util.CalculoValoresConstants;
import br.com.ralronex.tributos.util.DateUtils;
import br.com.ralronex.tributos.util.FileUtils;
import br.com.ralronex.tributos.utils.TenantUtils;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.lucene.search.Query;
import org.hibernate.search.jpa.FullTextQuery;
import org.hibernate.search.query.dsl.BooleanJunction;
import org.hibernate.search.query.dsl.MustJunction;
import org.openl.util.StringUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

/**
 * Lombok's Slf4j supplies the static log field used throughout, and RequiredArgsConstructor turns
 * every final field below into a constructor parameter for Spring to inject.
 */
@Slf4j
@RequiredArgsConstructor
@Service
public class AtendimentoService {

    private final AtendimentoRepository atendimentoRepository;
    private final ProprietarioRepository proprietarioRepository;
    private final FormaPagamentoService formaPagamentoService;
    private final CalculoAcrescimoService calculoAcrescimoService;
    private final AtendimentoHistoricoService atendimentoHistoricoService;
    private final ValidaEmissaoBoletoService validaEmissaoBoletoService;
    private final DebitoEmAbertoService debitoEmAbertoService;
    private final CadastroGeralService cadastroGeralService;
    private final HibernateSearchService hibernateSearchService;
    private final ReportFileResolverFactory reportFileResolverFactory;
    private final ExtratoDebitoParamLoader extratoDebitoParamLoader;
    private final ConfiguracaoInscricaoCadastralService configuracaoInscricaoCadastralService;
    private final ParametroGeralService parametroGeralService;
    private final ArquivoJasperService arquivoJasperService;
    private final DocumentoRepository documentoRepository;
    private final ObjectMapper objectMapper;
    private final HistoricoAtendimentoService historicoAtendimentoService;

    /**
     * Builds a raw SQL WHERE fragment by string formatting, so both aliases must match the ones
     * used by the query that receives it. For columnName "TD", tipo 1 and cadastro 42 with the
     * parameter off, the result is " TD.TIPOCADASTRO = 1 and TD.CADASTROGERAL = 42 " followed by "
     * and TD.CONSTITUIDO='S' ".
     */
    private String mountFiltro(String columnName, String aliasDebitoParcela, Long tipoCadastro, Long cadastroGeral) {
        String filtroAtual = String.format(" %s.TIPOCADASTRO = %d and %s.CADASTROGERAL = %d ", columnName, tipoCadastro, columnName, cadastroGeral);
        // When the general parameter is on, debts that are not yet constituted are also kept, but
        // only while their due date is today or later. CONSTITUIDO is read from the debt alias and
        // DATAVENCIMENTO from the installment alias.
        if (parametroGeralService.getParamValueAsBoolean(ParametroGeralEnum.VISUALIZA_DEBITO_NAO_CONSTITUIDO)) {
            filtroAtual = String.format(" %s and ( %s.CONSTITUIDO='S' or ( %s.CONSTITUIDO='N' and %s.DATAVENCIMENTO >= '%s'))", filtroAtual, columnName,
                    columnName, aliasDebitoParcela, DateUtils.localDateToString(LocalDate.now()));
        } else {
            filtroAtual = String.format(" %s and %s.CONSTITUIDO='S' ", filtroAtual, columnName);
        }
        return filtroAtual;
    }

    /**
     * Returns open debts with surcharges, grouped by installment, for one register. The
     * tipoCadastro and cadastroGeral pair identifies the register inside the SQL filter.
     */
    public List<DebitoEmAbertoDTO> findDebitosEmAberto(Long tipoCadastro, Long cadastroGeral) {
        log.trace("Iniciou a busca de débitos em aberto do atendimento para o cadastro {}-{}", tipoCadastro, cadastroGeral);

        // The default payment form is looked up first because its id drives the surcharge
        // calculation further down.
        FormaPagamento formaPagamentoPadrao = formaPagamentoService.findFormaPagamentoPadrao(Optional.empty());
        log.trace("Buscou forma da pagamento padrão");

        List<DebitoEmAbertoDTO> debitos = debitoEmAbertoService
                .loadDebitoEmAberto(mountFiltro("TRIBDEBITO", "TRIBDEBITOPARCELA", tipoCadastro, cadastroGeral), Boolean.FALSE);
        log.trace("Carregou débitos");

        List<DebitoEmAbertoDTO> debitosComAcrescimo = calculoAcrescimoService.calculaAcrescimos(debitos, formaPagamentoPadrao.getId());
        log.trace("Calculou acréscimos");

        // Called only for its effect on the calculated list; nothing it returns is kept here. The
        // false flag is passed through unchanged.
        validaEmissaoBoletoService.podeEmitirBoleto(debitosComAcrescimo, false);
        log.trace("Validou emissão de boleto");

        return CalculaAcrescimoBaseDTO.agruparPorParcela(debitosComAcrescimo);
    }

    /**
     * Same pipeline as findDebitosEmAberto but without the boleto validation step. It feeds only
     * the dashboard total in getValorTotalDebito.
     */
    private List<DebitoEmAbertoDTO> findTotalDebitosEmAberto(Long tipoCadastro, Long cadastroGeral) {

        FormaPagamento formaPagamentoPadrao = formaPagamentoService.findFormaPagamentoPadrao(Optional.empty());
        List<DebitoEmAbertoDTO> debitos = calculoAcrescimoService.calculaAcrescimos(debitoEmAbertoService
                .loadDebitoEmAberto(mountFiltro("TRIBDEBITO", "TRIBDEBITOPARCELA", tipoCadastro, cadastroGeral), Boolean.FALSE),
                formaPagamentoPadrao.getId());

        return CalculaAcrescimoBaseDTO.agruparPorParcela(debitos);
    }

    /**
     * Uses the short aliases TD and TDP because the extract query names its tables that way.
     * Surcharges are applied before gerarTotalizador splits the totals by extract type.
     */
    public Map<TipoExtratoDebitoEnum, TotalExtratoDebitoDTO> findTotaisExtratoDebitos(Long tipoCadastro, Long cadastroGeral) {
        FormaPagamento formaPagamentoPadrao = formaPagamentoService.findFormaPagamentoPadrao(Optional.empty());
        log.trace("Buscou forma da pagamento padrão");

        List<ExtratoDebitoDTO> extratoDebitos = debitoEmAbertoService
                .loadExtratoDebitosByIdCadastro(mountFiltro("TD", "TDP", tipoCadastro, cadastroGeral));
        log.trace("Carregou extrato de débitos");

        List<ExtratoDebitoDTO> debitosComAcrescimo = calculoAcrescimoService.calculaAcrescimos(extratoDebitos, formaPagamentoPadrao.getId());
        log.trace("Calculou acréscimos");

        return ExtratoDebitoDTO.gerarTotalizador(debitosComAcrescimo);
    }

    /**
     * Paging happens in memory. Every grouped installment is loaded and sorted, then the requested
     * window is cut out. With page 2 and size 20, the offset is 40, so items 41 to 60 are
     * returned, and the total count is the full list size.
     */
    public Page<ExtratoDebitoDTO> findExtratoDebitos(FiltroExtratoDebitoDTO filtro, Pageable pageable) {
        List<ExtratoDebitoDTO> parcelasAgrupadas = getExtratoAgrupadoParcela(filtro);
        Optional<String> sort = pageable.getSort().stream().findFirst().map(Sort.Order::getProperty);
        Comparator<ExtratoDebitoDTO> comparator = getComparing(pageable);

        // Only the first sort order is honoured. A descending request reverses whichever
        // comparator was chosen, including the default exercicio-then-divida order when the
        // property is not recognised.
        if (sort.isPresent()) {
            Sort.Order order = pageable.getSort().getOrderFor(sort.get());
            if (order.getDirection().isDescending()) {
                comparator = comparator.reversed();
            }
        }

        List<ExtratoDebitoDTO> parcelasAgrupadasPaged = parcelasAgrupadas.stream().sorted(comparator).skip(pageable.getOffset())
                .limit(pageable.getPageSize()).collect(Collectors.toList());
        return new PageImpl<ExtratoDebitoDTO>(parcelasAgrupadasPaged, pageable, parcelasAgrupadas.size());
    }

    /**
     * Maps the first sort property to a comparator. Any other property name, or no sort at all,
     * falls through to the default order of exercicio then divida.
     */
    private Comparator<ExtratoDebitoDTO> getComparing(Pageable pageable) {
        Optional<String> sort = pageable.getSort().stream().findFirst().map(Sort.Order::getProperty);
        if (sort.isPresent()) {
            if (sort.get().equals("parcela")) {
                return Comparator.comparing(CalculaAcrescimoBaseDTO::getParcela);
            }

            if (sort.get().equals("situacao")) {
                return Comparator.comparing(CalculaAcrescimoBaseDTO::getSituacao);
            }

            if (sort.get().equals("vencimento")) {
                return Comparator.comparing(CalculaAcrescimoBaseDTO::getDataVencimento);
            }

            if (sort.get().equals("movimento")) {
                return Comparator.comparing(ExtratoDebitoDTO::getDataMovimento);
            }

            if (sort.get().equals("valorTotal")) {
                return Comparator.comparing(CalculaAcrescimoBaseDTO::getValorTotal);
            }

            if (sort.get().equals("valorPago")) {
                return Comparator.comparing(ExtratoDebitoDTO::getValorPago);
            }
        }

        return Comparator.comparing(ExtratoDebitoDTO::getExercicio).thenComparing(ExtratoDebitoDTO::getDivida);
    }

    /**
     * Shared by the paged extract and the PDF print, so both see the same surcharge-adjusted rows
     * grouped by installment.
     */
    private List<ExtratoDebitoDTO> getExtratoAgrupadoParcela(FiltroExtratoDebitoDTO filtro) {
        log.trace("Iniciou extrato agrupado por parcela");

        FormaPagamento formaPagamentoPadrao = formaPagamentoService.findFormaPagamentoPadrao(Optional.empty());
        log.trace("Buscou forma de pagamento padrão");

        List<ExtratoDebitoDTO> extratoDebitos = debitoEmAbertoService.loadExtratoDebitosByFiltro(filtro);
        log.trace("Buscou os débitos forma de pagamento padrão. {} itens encontrados", extratoDebitos.size());

        List<ExtratoDebitoDTO> debitos = calculoAcrescimoService.calculaAcrescimos(extratoDebitos, formaPagamentoPadrao.getId());
        log.trace("Calculou acréscimos");

        List<ExtratoDebitoDTO> result = CalculaAcrescimoBaseDTO.agruparPorParcela(debitos);
        log.trace("Agrupou as parcelas");

        return result;
    }

    /**
     * Wraps the upper-cased term in % on both sides so the repository can do a contains-style
     * match. For example, "silva" becomes "%SILVA%".
     */
    public Page<AtendimentoPessoaDTO> searchPessoa(String search, Pageable pageable) {
        StringBuilder searchBuilder = new StringBuilder().append("%").append(search.toUpperCase()).append("%");
        return proprietarioRepository.findPessoa(searchBuilder.toString(), pageable);
    }

    /**
     * Sums principal, interest, fine and monetary correction, subtracts the sum of the four
     * matching discounts, then rounds HALF_UP to the configured scale. With two decimals, 105.055
     * minus 5 gives 100.055, which becomes 100.06. An empty list yields zero and isVencido false.
     */
    public AtendimentoInformacaoDashDebitoDTO getValorTotalDebito(Long tipoCadastro, Long cadastroGeral) {
        List<DebitoEmAbertoDTO> valoresDebitos = findTotalDebitosEmAberto(tipoCadastro, cadastroGeral);
        final BigDecimal valorTotal = valoresDebitos.stream()
                .map(v -> v.getValorPrincipal().add(v.getValorJuros()).add(v.getValorMulta()).add(v.getValorCorrecao()))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        final BigDecimal valorTotalDesconto = valoresDebitos.stream().map(v ->
                v.getValorDescontoPrincipal().add(v.getValorDescontoJuros()).add(v.getValorDescontoMulta()).add(v.getValorDescontoCorrecao()))
                .reduce(BigDecimal.ZERO, BigDecimal::add);

        final BigDecimal valorTotalDebito = valorTotal.subtract(valorTotalDesconto)
                .setScale(CalculoValoresConstants.QUANTIDADE_CASAS_DECIMAIS, RoundingMode.HALF_UP);
        final Boolean isVencido = valoresDebitos.stream().anyMatch(DebitoEmAbertoDTO::getVencido);
        return new AtendimentoInformacaoDashDebitoDTO(valorTotalDebito, isVencido);
    }

    /**
     * Unlike getValorTotalDebito, this adds only the principal of the open installment-plan rows
     * returned by the repository, with no surcharge calculation. The overdue flag is true if any
     * row is overdue.
     */
    public AtendimentoInformacaoDashDebitoDTO getValorTotalParcelamentos(Long idCadastro) {
        List<DebitoEmAbertoDTO> valoresDebitosParcelamento = atendimentoRepository.findTotalParcelamentosEmAberto(idCadastro);
        final BigDecimal valorTotalParcelamentos = valoresDebitosParcelamento.stream().map(CalculaAcrescimoBaseDTO::getValorPrincipal)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        final Boolean isVencido = valoresDebitosParcelamento.stream().anyMatch(DebitoEmAbertoDTO::getVencido);
        return new AtendimentoInformacaoDashDebitoDTO(valorTotalParcelamentos, isVencido);
    }

    /**
     * Fails with 404 when the attendance does not exist and with 400 when it already has an end
     * time, so an attendance can be finished only once.
     */
    public void finalizarAtendimento(final Long idAtendimento) {
        final Atendimento atendimento = atendimentoRepository.findById(idAtendimento)
                .orElseThrow(() -> new AtendimentoException(HttpStatus.NOT_FOUND, String.format("Atendimento %s não encontrado", idAtendimento)));
        if (atendimento.getHorarioFim() != null) {
            throw new AtendimentoException(HttpStatus.BAD_REQUEST, "Não é possível finalizar um atendimento com situação já finalizada");
        }
        atendimento.setHorarioFim(LocalDateTime.now());
        // The entity is saved before the history entry is written, so a failure while writing
        // history leaves the attendance already closed.
        atendimentoRepository.save(atendimento);
        historicoAtendimentoService.createHistoricoAtendimento("Atendimento Finalizado", TipoAcaoAtendimento.FECHAMENTO);
        log.info("Atendimento {} finalizado as {}", idAtendimento, atendimento.getHorarioFim());
    }

    /**
     * Refuses to save while the current user has any open attendance, so each user holds at most
     * one open session through this path. Start time and attendant are filled in only for a new
     * attendance, where the id is null.
     */
    public AtendimentoDTO save(final AtendimentoDTO atendimentoDTO) {
        final String preferredUsername = getUsuarioPreferredUsernameCurrent();
        final Optional<AtendimentoDTO> loaded = loadAtendimentoUser(preferredUsername);
        if (loaded.isPresent()) {
            log.error("Usuário {} já possui atendimento aberto", preferredUsername);
            throw new AtendimentoException(HttpStatus.BAD_REQUEST,
                    "Usuário não pode assumir mais um atendimento até finalizar os antigos");
        }
        if (atendimentoDTO.getId() == null) {
            atendimentoDTO.setHorarioInicio(LocalDateTime.now());
            atendimentoDTO.setAtendenteCpfCnpj(preferredUsername);
            log.info("Atendimento iniciado as {} por {}", atendimentoDTO.getHorarioInicio(), preferredUsername);
        }

        // Fails with 404 before anything is persisted when the referenced register does not exist.
        final CadastroGeral cadastroGeral = getCadastroGeralById(atendimentoDTO.getCadastroGeral().getIdCadastro());
        final Atendimento atendimento = atendimentoDTO.toEntity(cadastroGeral);

        final Atendimento saved = atendimentoRepository.save(atendimento);
        // A start-of-attendance history entry is written from the saved entity, so it carries the
        // generated id.
        historicoAtendimentoService.createHistoricoInicioAtendimento(saved);
        return AtendimentoDTO.from(saved);
    }


    public Boolean exists(Long idAtendimento) {
        return atendimentoRepository.existsById(idAtendimento);
    }

    public Optional<Atendimento> findOne(final Long idAtendimento) {
        return atendimentoRepository.findById(idAtendimento);
    }

    /**
     * Reassigns an attendance to another register. Either the attendance or the new register being
     * missing ends with a 404 before any change is made.
     */
    public Atendimento trocaCadastro(final Long idAtendimento, final Long idCadastro) {
        log.info("Trocando cadastro geral do atendimento {}...", idAtendimento);
        final Atendimento atendimentoFound = atendimentoRepository.findById(idAtendimento)
                .orElseThrow(() -> new AtendimentoException(HttpStatus.NOT_FOUND, String.format("Atendimento %s não encontrado", idAtendimento)));
        final CadastroGeral cadastroGeral = getCadastroGeralById(idCadastro);
        // Logged before setCadastroGeral runs, so the first id shown is still the previous
        // register.
        log.info("Trocado cadastro geral do {} para {} do atendimento {}", atendimentoFound.getCadastroGeral().getId(), idCadastro, idAtendimento);
        atendimentoFound.setCadastroGeral(cadastroGeral);

        final Atendimento saved = atendimentoRepository.save(atendimentoFound);
        // A snapshot history row is built from the saved entity after the register switch.
        atendimentoHistoricoService.save(new AtendimentoHistorico(saved));
        return saved;
    }

    private CadastroGeral getCadastroGeralById(final Long idCadastro) {
        return cadastroGeralService.findById(idCadastro)
                .orElseThrow(() -> new AtendimentoException(HttpStatus.NOT_FOUND, String.format("Cadastro Geral %s não encontrado", idCadastro)));
    }

    public List<AtendimentoHistoricoDTO> loadHistoricos(Long cadastroGeral) {
        return atendimentoHistoricoService.findByAtendimentoId(cadastroGeral);
    }

    /**
     * If the repository returns several open attendances for the user, the one with the earliest
     * start time wins. An empty result gives Optional.empty, which save treats as free to open a
     * new one.
     */
    public Optional<AtendimentoDTO> loadAtendimentoUser(final String preferredUsername) {
        return atendimentoRepository.findAtendimentoEmAbertoByAtendenteCpfCnpj(preferredUsername)
                .stream()
                .sorted(Comparator.comparing(Atendimento::getHorarioInicio))
                .findFirst()
                .map(AtendimentoDTO::from);
    }

    /**
     * Turns a missing username from the security context into a 400 error instead of letting a
     * null reach queries or saved entities.
     */
    private String getUsuarioPreferredUsernameCurrent() {
        final String preferredUsernameCurrent = SecurityUtils.getPreferredUsername();
        if (preferredUsernameCurrent == null) {
            throw new AtendimentoException(HttpStatus.BAD_REQUEST, "Não foi encontrado o usuário do acesso atual");
        }
        return preferredUsernameCurrent;
    }

    /**
     * The range runs from midnight 15 days ago through the last instant of today, which covers 16
     * calendar days. If today is day 20 of a month, it starts at 00:00 on day 5.
     */
    public List<AtendimentoChartDTO> findAtendimentosNosUltimosDias() {
        final LocalDate now = LocalDate.now();
        final LocalDateTime inicio = now.minusDays(15).atStartOfDay();
        final LocalDateTime fim = LocalDateTime.of(now, LocalTime.MAX);
        return atendimentoRepository.findAtendimentosNoPeriodo(inicio, fim);
    }

    public ValueBlockDashDTO getTempoMedioAtendimento() {
        return new ValueBlockDashDTO(atendimentoRepository.getTempoMedioAtendimento());
    }

    /**
     * Free-text search across register, owner and address fields, restricted to records that are
     * not logically deleted.
     */
    public CadastroGeralSearchDTO searchCadastros(final CadastroGeralSearchParamsDTO searchParams, final Pageable pageable) {
        List<String> searchFields = Arrays.asList("cep", "pessoa.nome", "pessoa.cnpjCpf", "proprietarios.pessoa.nome", "proprietarios.pessoa.cnpjCpf",
                "enderecoFormatado", "cadastroGeral");
        // Only the first selected facet is checked. The property type values "Imobiliário" and
        // "Rural" also allow the registration number field to be searched.
        if (!searchParams.getFacets().isEmpty()) {
            final String facetValue = searchParams.getFacets().get(0).getFacetValue();
            if (facetValue.equals("Imobiliário") || facetValue.equals("Rural")) {
                // Arrays.asList returns a fixed-size list whose add throws
                // UnsupportedOperationException, so it is copied before matricula is appended.
                searchFields = new ArrayList<>(searchFields);
                searchFields.add("matricula");
            }
        }

        final HibernateSearchParams hibernateSearchParams = new HibernateSearchParams(cadastroGeralService.getEm(),
                hibernateSearchService.getTipoCadastroByFacets(searchParams.getFacets()), pageable, searchParams.getSearch(), searchFields,
                Collections.singletonList(FacetCadastroGeral.TIPO_CADASTRO));

        final MustJunction mustJunction = hibernateSearchParams.getQueryBuilder().bool()
                .must(hibernateSearchParams.createQueryWithSpecificField(FacetCadastroGeral.EXCLUSAO_LOGICA.getName(), Boolean.FALSE.toString()))
                .must(hibernateSearchParams.createQueryFromSearchFields());
        // The type-description filter is added only when the facets resolve to the CadastroGeral
        // entity itself; for other entity types the facet choice is already expressed by the
        // entity type.
        if (hibernateSearchParams.getEntityType().equals(CadastroGeral.class)) {
            searchParams.getFacetValue(FacetCadastroGeral.TIPO_CADASTRO.getName())
                    .ifPresent(value -> mustJunction
                            .must(hibernateSearchParams.createQueryWithSpecificField("tipoCadastroDescricao", value)));
        }
        final Query query = mustJunction.createQuery();

        final FullTextQuery fullTextQuery = hibernateSearchService.searchEntities(hibernateSearchParams, query, searchParams.getFacets());
        return geraCadastroGeralSearchDTO(fullTextQuery, hibernateSearchParams, searchParams.getFacets());
    }

    /**
     * Each field item becomes its own must clause, so all given field values have to match
     * together. The free-text search is empty because matching comes only from these per-field
     * clauses.
     */
    public CadastroGeralSearchDTO advancedSearchCadastros(final AdvancedSearchParamsDTO searchParams, final Pageable pageable) {
        final HibernateSearchParams hibernateSearchParams = new HibernateSearchParams(cadastroGeralService.getEm(),
                hibernateSearchService.getTipoCadastroByFacets(searchParams.getFacets()), pageable, "",
                searchParams.getFields().stream().map(AdvancedSearchItemDTO::getName).collect(Collectors.toList()),
                Collections.singletonList(FacetCadastroGeral.TIPO_CADASTRO));

        final Optional<SelectedFacetDTO> tipoCadastroFacet = searchParams.getFacets().stream()
                .filter(facet -> FacetCadastroGeral.TIPO_CADASTRO.getName().equals(facet.getFacetName())).findAny();

        final BooleanJunction<?> bool = hibernateSearchParams.getQueryBuilder().bool();
        bool.must(hibernateSearchParams.createQueryWithSpecificField(FacetCadastroGeral.EXCLUSAO_LOGICA.getName(), Boolean.FALSE.toString()));
        // Here the type facet is always applied to the TIPO_CADASTRO field, whatever entity type
        // the facets resolved to.
        tipoCadastroFacet.ifPresent(selectedFacetDTO -> bool
                .must(hibernateSearchParams.createQueryWithSpecificField(FacetCadastroGeral.TIPO_CADASTRO.getName(), selectedFacetDTO.getFacetValue())));
        searchParams.getFields().forEach(item -> bool.must(hibernateSearchParams.createQueryWithSpecificField(item.getName(), item.getValue())));

        final Query query = bool.createQuery();
        final FullTextQuery fullTextQuery = hibernateSearchService.searchEntities(hibernateSearchParams, query, searchParams.getFacets());
        return geraCadastroGeralSearchDTO(fullTextQuery, hibernateSearchParams, searchParams.getFacets());
    }

    /**
     * The person id is searched as text in both the direct person field and the owners' person
     * field, so registers where the person is an owner are found as well.
     */
    public CadastroGeralSearchDTO searchCadastrosByPessoa(final Long idPessoa, final Pageable pageable, final List<SelectedFacetDTO> facets) {
        final List<String> searchFields = Arrays.asList("pessoa.idPessoa", "proprietarios.pessoa.idPessoa");
        final HibernateSearchParams hibernateSearchQueryFields = new HibernateSearchParams(cadastroGeralService.getEm(), CadastroGeral.class,
                pageable, idPessoa.toString(), searchFields, Collections.singletonList(FacetCadastroGeral.TIPO_CADASTRO));

        final Query query = hibernateSearchQueryFields.getQueryBuilder().bool()
                .must(hibernateSearchQueryFields.createQueryWithSpecificField(FacetCadastroGeral.EXCLUSAO_LOGICA.getName(), Boolean.FALSE.toString()))
                .must(hibernateSearchQueryFields.createQueryFromSearchFields()).createQuery();

        final FullTextQuery fullTextQuery = hibernateSearchService.searchEntities(hibernateSearchQueryFields, query, facets);
        return geraCadastroGeralSearchDTO(fullTextQuery, hibernateSearchQueryFields, facets);
    }

    /**
     * A blank search term falls back to the person-only search. Otherwise the results must satisfy
     * three conditions together: not deleted, the term found in register number or formatted
     * address, and the person id found as holder or owner.
     */
    public CadastroGeralSearchDTO searchCadastrosByPessoaAndCadastroOrEndereco(final Long idPessoa, final String search, final Pageable pageable,
            final List<SelectedFacetDTO> facets) {
        if (StringUtils.isBlank(search)) {
            return searchCadastrosByPessoa(idPessoa, pageable, facets);
        }

        List<String> searchFields = Arrays.asList("cadastroGeral", "enderecoFormatado");
        final HibernateSearchParams hibernateSearchQueryFields = new HibernateSearchParams(cadastroGeralService.getEm(), CadastroGeral.class,
                pageable, search, searchFields, Collections.singletonList(FacetCadastroGeral.TIPO_CADASTRO));

        final List<String> searchFieldsPessoa = Arrays.asList("pessoa.idPessoa", "proprietarios.pessoa.idPessoa");
        // This second parameter object exists only to build the person-id clause. Paging, facets
        // and the query builder all come from the first one.
        final HibernateSearchParams hibernateSearchQueryFieldsPessoa = new HibernateSearchParams(cadastroGeralService.getEm(), CadastroGeral.class,
                pageable, idPessoa.toString(), searchFieldsPessoa, Collections.singletonList(FacetCadastroGeral.TIPO_CADASTRO));

        final Query query = hibernateSearchQueryFields.getQueryBuilder().bool()
                .must(hibernateSearchQueryFields.createQueryWithSpecificField(FacetCadastroGeral.EXCLUSAO_LOGICA.getName(), Boolean.FALSE.toString()))
                .must(hibernateSearchQueryFields.createQueryFromSearchFields())
                .must(hibernateSearchQueryFieldsPessoa.createQueryFromSearchFields()).createQuery();

        final FullTextQuery fullTextQuery = hibernateSearchService.searchEntities(hibernateSearchQueryFields, query, facets);
        return geraCadastroGeralSearchDTO(fullTextQuery, hibernateSearchQueryFields, facets);
    }

    /**
     * The cast is unchecked because getResultList returns a raw list. The index is expected to
     * yield CadastroGeral entities here.
     */
    @SuppressWarnings("unchecked")
    private CadastroGeralSearchDTO geraCadastroGeralSearchDTO(final FullTextQuery fullTextQuery, final HibernateSearchParams hibernateSearchParams,
            final List<SelectedFacetDTO> selectedFacetsDTO) {
        final CadastroGeralSearchDTO dto = new CadastroGeralSearchDTO();
        dto.setFacets(hibernateSearchService.getFacetsDisponiveis(fullTextQuery.getFacetManager(), hibernateSearchParams.getFacets(), selectedFacetsDTO));

        // Calls hasDebitoVencido once for each row on the page, so every result triggers its own
        // overdue-debt lookup.
        final List<EnderecoCadastroGeralDTO> enderecosCadastroGeralDTO = ((List<CadastroGeral>) fullTextQuery.getResultList()).stream().map(cadastroGeral -> {
            EnderecoCadastroGeralDTO enderecoCadastroGeralDTO = cadastroGeral.toEnderecoCadastroGeralDTO();
            enderecoCadastroGeralDTO.setVencido(cadastroGeralService.hasDebitoVencido(enderecoCadastroGeralDTO.getIdCadastro()));
            return enderecoCadastroGeralDTO;
        }).collect(Collectors.toList());

        // The page total comes from the index hit count reported by getResultSize, not from the
        // size of the current page.
        dto.setCadastros(new PageImpl<>(enderecosCadastroGeralDTO, hibernateSearchParams.getPageable(), fullTextQuery.getResultSize()));
        return dto;

    }

    /**
     * When every register of the person is requested, the filter's register list is replaced by
     * all registers found from its first entry, so that list must not be empty in that case.
     */
    public byte[] imprimirExtratoDebitos(FiltroExtratoDebitoDTO filtro) throws IOException {
        if (filtro.getTodosCadastros()) {
            filtro.setCadastros(cadastroGeralService.findCadastrosPessoa(filtro.getCadastros().get(0)));
        }

        List<ExtratoDebitoDTO> parcelasAgrupadas = getExtratoAgrupadoParcela(filtro);

        ConfiguracaoInscricaoCadastral configuracaoInscricaoCadastral = configuracaoInscricaoCadastralService.getConfiguracao();

        // Each grouped row gets its cadastral registration formatted with the configured mask from
        // its six location parts before the rows go into the report dataset.
        parcelasAgrupadas.forEach(parcela -> parcela.setInscricaoCadastralComMascara(configuracaoInscricaoCadastral
                .formatarInscricaoCadastral(parcela.getQuadricula(), parcela.getDistrito(), parcela.getSetor(), parcela.getQuadra(),
                        parcela.getLoteInscricaoCadastral(), parcela.getUnidade())));

        DatasetLoader<ExtratoDebitoDTO> mainDatasetLoader = DatasetLoaders.fromRecords(parcelasAgrupadas, ExtratoDebitoDTO.class);

        // The IMOBILIARIO and MOBILIARIO report flags are true only when exactly one register is
        // printed and it is of that type. With two or more registers, both flags are false.
        boolean tipoImpressaoImobiliario =
                filtro.getCadastros().size() == 1 && TipoCadastro.IMOBILIARIO.equals(filtro.getCadastros().get(0).getTipoCadastro());

        boolean tipoImpressaoMobiliario =
                filtro.getCadastros().size() == 1 && TipoCadastro.MOBILIARIO.equals(filtro.getCadastros().get(0).getTipoCadastro());

        final ReportDatasource datasource = ReportDatasource.builder().add("main", mainDatasetLoader)
                .params(extratoDebitoParamLoader)
                .param(Param.of("USUARIO", SecurityUtils.getUserAise()))
                .param(Param.of("IMOBILIARIO", tipoImpressaoImobiliario))
                .param(Param.of("MOBILIARIO", tipoImpressaoMobiliario))
                .build();

        final ArquivoJasper arquivoJasper = arquivoJasperService.buscarArquivoJasperPorTipo(TipoArquivoJasper.EXTRATO_DEBITOS);
        // The path is resolved before the null check because geraCaminhoArquivoJasper creates the
        // temporary file only for a stored template and otherwise returns the default name.
        final String filePath = geraCaminhoArquivoJasper(arquivoJasper);

        if (Objects.nonNull(arquivoJasper)) {

            // A stored template is read from its temporary file with a plain resolver. The finally
            // block deletes that file whether or not the PDF export succeeds.
            try {
                final byte[] pdf = EloReportFactory.jasper()
                        .reportFile(new ReportFileResolverFactory("").fromFile(filePath))
                        .setReportDatasource(datasource)
                        .setObjectMapper(objectMapper)
                        .build()
                        .exportToPdf();
                return pdf;
            } finally {
                Files.deleteIfExists(Paths.get(filePath));
            }
        }

        // Without a stored template, the default report name is resolved through the injected
        // resolver factory.
        return EloReportFactory.jasper()
                .reportFile(reportFileResolverFactory.fromFile(filePath))
                .setReportDatasource(datasource)
                .setObjectMapper(objectMapper)
                .build()
                .exportToPdf();

    }

    // A custom template is written to a temporary file; otherwise the bundled default report is used
    private String geraCaminhoArquivoJasper(final ArquivoJasper arquivoJasper) throws IOException {
        final String path = "extrato-debitos.jrxml";
        if (Objects.nonNull(arquivoJasper)) {
            // The temporary file name starts with the tenant identifier and a hyphen. For tenant
            // "t1" and stored file name "extrato", the prefix is "t1-extrato" with the ".jrxml"
            // suffix.
            final String fileName = TenantUtils.getIdentificadorTenant().concat("-").concat(arquivoJasper.getNomeArquivo());
            final File tempFile = FileUtils.createTempFile(fileName, ".jrxml", arquivoJasper.getArquivo());

            return tempFile.getPath();
        }
        return path;
    }

    /**
     * Converts the numeric register type into the enum with fromValue, then reports whether an
     * active petition document exists for that register.
     */
    public AtendimentoPeticaoDashDTO consultaPeticaoAtivo(final Long tipoCadastro, final Long cadastroGeral) {
        return new AtendimentoPeticaoDashDTO(documentoRepository.existsDocumentoPeticaoAtivoByTipoCadastroAndCadastroGeral(
                TipoCadastro.fromValue(tipoCadastro), cadastroGeral));
    }

}
