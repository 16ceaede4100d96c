/*
 * Builds the register book (Livro) for inscribing debts and fills it with numbered records
 * (LivroRegistro). A caller creates or loads the book, calculates interest, fine and correction on
 * the parcel/tax DTOs, and turns those DTOs into records grouped per debit or per parcel. The
 * record-building methods fill a caller-supplied map from each record to its DTOs.
 * alterarSituacaoParcela later reads that map to mark the debit parcels and write observations.
 * atualizarValorPai then copies totals read back from the repository onto the book and saves it.
 */
package br.com.ralronex.tributos.service;

import br.com.ralronex.core.enumerable.common.ModuloEnum;
import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.core.utils.DateUtils;
import br.com.ralronex.tributos.domain.DebitoParcelaId;
import br.com.ralronex.tributos.domain.DebitoParcelaTributo;
import br.com.ralronex.tributos.domain.Divida;
import br.com.ralronex.tributos.domain.FormaPagamento;
import br.com.ralronex.tributos.domain.Livro;
import br.com.ralronex.tributos.domain.LivroId;
import br.com.ralronex.tributos.domain.LivroParcelaTributo;
import br.com.ralronex.tributos.domain.LivroRegistro;
import br.com.ralronex.tributos.domain.ParametroEntidadeExercicio;
import br.com.ralronex.tributos.domain.ParametroEntidadeExercicioEnum;
import br.com.ralronex.tributos.domain.Pessoa;
import br.com.ralronex.tributos.domain.TipoEventoSituacaoParcelaEnum;
import br.com.ralronex.tributos.dto.DebitoIdDTO;
import br.com.ralronex.tributos.dto.ListasNecessariasCalculaAcrescimoDTO;
import br.com.ralronex.tributos.dto.SituacaoLegal;
import br.com.ralronex.tributos.dto.acrescimo.AcrescimoDTO;
import br.com.ralronex.tributos.dto.dividaativa.FiltroGeraLivroDTO;
import br.com.ralronex.tributos.dto.dividaativa.GeraLivroDebitoParcelaTributoDTO;
import br.com.ralronex.tributos.dto.dividaativa.LivroExistenteSequenciadoresDTO;
import br.com.ralronex.tributos.dto.dividaativa.TotalizadorLivroDTO;
import br.com.ralronex.tributos.repository.GeraLivroRepository;
import br.com.ralronex.tributos.security.SecurityUtils;
import br.com.ralronex.tributos.service.acrescimo.calculo.CalculoAcrescimoService;
import br.com.ralronex.tributos.util.UsuarioUtils;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;

import org.springframework.stereotype.Service;

/**
 * Spring service whose collaborators all arrive through the constructor; it holds no mutable state
 * of its own between calls.
 */
@Service
public class GeraLivroDividaAtivaBatchService {
    private final LivroService livroService;
    private final GeraLivroRepository geraLivroRepository;
    private final EntityManager entityManager;
    private final CalculoAcrescimoService calculoAcrescimoService;
    private final GeraLivroDividaAtivaEnglobadoService geraLivroDividaAtivaEnglobadoService;
    private final DebitoObservacaoService debitoObservacaoService;
    private final ParametroEntidadeExercicioService parametroEntidadeExercicioService;
    private final SituacaoParcelaService situacaoParcelaService;
    private final DividaService dividaService;

    public GeraLivroDividaAtivaBatchService(LivroService livroService, GeraLivroRepository geraLivroRepository, EntityManager entityManager, CalculoAcrescimoService calculoAcrescimoService, GeraLivroDividaAtivaEnglobadoService geraLivroDividaAtivaEnglobadoService, DebitoObservacaoService debitoObservacaoService, ParametroEntidadeExercicioService parametroEntidadeExercicioService, SituacaoParcelaService situacaoParcelaService, DividaService dividaService) {
        this.livroService = livroService;
        this.geraLivroRepository = geraLivroRepository;
        this.entityManager = entityManager;
        this.calculoAcrescimoService = calculoAcrescimoService;
        this.geraLivroDividaAtivaEnglobadoService = geraLivroDividaAtivaEnglobadoService;
        this.debitoObservacaoService = debitoObservacaoService;
        this.parametroEntidadeExercicioService = parametroEntidadeExercicioService;
        this.situacaoParcelaService = situacaoParcelaService;
        this.dividaService = dividaService;
    }

    /**
     * The book is either built new, unsaved, from the filter or loaded as an existing one (see
     * getLivro), and in both cases it is saved once with a null second argument. Today's date
     * becomes the inclusion date of a new book.
     */
    public Livro createLivroFromFiltro(FiltroGeraLivroDTO filtro, Boolean englobaDebitos) {
        LocalDate dataReferencia = LocalDate.now();
        final var livro = getLivro(filtro, englobaDebitos, dataReferencia);
        return this.livroService.save(livro, null);
    }

    /**
     * Mutates each DTO in place, so the caller's list carries the computed values afterwards.
     * formaPagamentoPadrao must be non-null because its id is read for every element, and
     * englobaDebitos is unboxed, so it must not be null either.
     */
    public void calculaAcrescimo(List<GeraLivroDebitoParcelaTributoDTO> parcelaTributos, Boolean englobaDebitos, LocalDate dataReferencia, FormaPagamento formaPagamentoPadrao, ListasNecessariasCalculaAcrescimoDTO lncaDTO) {

        parcelaTributos.forEach(parcelaTributo -> {
            // getReference returns a JPA proxy without a query; the Divida row is only loaded when
            // getTipoDivida is read after the calculation.
            final Divida divida = entityManager.getReference(Divida.class, parcelaTributo.getIdDivida());
            final AcrescimoDTO acrescimos = AcrescimoDTO.of(parcelaTributo, divida, formaPagamentoPadrao.getId());
            acrescimos.setDataReferencia(dataReferencia);

            acrescimos.setCalculaValorDesconto(false);

            // The check reads the DTO's tipoDivida as it arrived, before the value is overwritten
            // with the Divida's code further down. When debits are consolidated, all non-"H"
            // parcels are charged from the earliest due date of the group instead of their own.
            if (englobaDebitos && !isDividaIssHomologado(parcelaTributo)) {
                acrescimos.setDataVencimento(parcelaTributo.getMinDataVencimentoParcela());
            }

            // lncaDTO may be null; it is passed as an empty Optional in that case.
            this.calculoAcrescimoService.calculaAcrescimos(acrescimos, Optional.ofNullable(lncaDTO));
            parcelaTributo.setTipoDivida(divida.getTipoDivida().getCodigo());
            parcelaTributo.setValor(acrescimos.getValor());
            parcelaTributo.setValorJuros(acrescimos.getValorJuros());
            parcelaTributo.setValorMulta(acrescimos.getValorMulta());
            parcelaTributo.setValorCorrecao(acrescimos.getValorCorrecao());
        });
    }

    /**
     * For each record, the DTOs are grouped by parcel number and only the first DTO of each group
     * is used. The group's tax rows repeat the same parcel key fields, so one update per parcel is
     * enough. Each parcel gets the record, legal situation DIVIDA_ATIVA, and the situation that
     * follows its current one under the BAIXA_INSCRICAO_DIVIDA_ATIVA event.
     */
    public void alterarSituacaoParcela(Map<LivroRegistro, List<GeraLivroDebitoParcelaTributoDTO>> parcelasPorLivroRegistroToUpdate) {
        parcelasPorLivroRegistroToUpdate.forEach((livroRegistro, listaDebitoParcelaTributoPorDebito) -> {
            final Map<Long, List<GeraLivroDebitoParcelaTributoDTO>> parcelasToUpdate = listaDebitoParcelaTributoPorDebito.stream().collect(Collectors.groupingBy(GeraLivroDebitoParcelaTributoDTO::getParcela));
            final Map<DebitoIdDTO, String> observacoes = new HashMap<>();
            final Set<DebitoParcelaId> parcelasEnglobadas = new HashSet<>();
            parcelasToUpdate.forEach((parcelaToUpdate, listaDebitoParcelaTributoPorParcela) ->
                    listaDebitoParcelaTributoPorParcela.stream().findFirst().ifPresent(parcela -> {
                        // True only when a new subdivida was assigned and differs from the current
                        // one. For example, subDivida 0 with novaSubDivida 3 gives true, while
                        // novaSubDivida null gives false.
                        Boolean englobouParcelas = Objects.nonNull(parcela.getNovaSubDivida()) && !parcela.getSubDivida().equals(parcela.getNovaSubDivida());

                        geraLivroRepository.updateDebitoParcela(
                                DebitoParcelaId.builder()
                                        .entidade(parcela.getEntidade())
                                        .exercicio(parcela.getExercicio())
                                        .tipoCadastro(parcela.getTipoCadastro())
                                        .cadastroGeral(parcela.getCadastroGeral())
                                        .divida(parcela.getDivida())
                                        .subDivida(parcela.getSubDivida())
                                        .parcela(parcela.getParcela())
                                        .build(),
                                livroRegistro, SituacaoLegal.DIVIDA_ATIVA.getValue(),
                                situacaoParcelaService.getNovaSituacaoParcela(
                                        TipoEventoSituacaoParcelaEnum.BAIXA_INSCRICAO_DIVIDA_ATIVA,
                                        situacaoParcelaService.findSituacaoParcelaById(parcela.getSituacaoDebito())
                                ).getId(),
                                englobouParcelas
                        );

                        // The observation key leaves out the parcel, so every parcel of the same
                        // debit maps to one observation entry.
                        final var debitoId = DebitoIdDTO.of(
                                parcela.getIdDebito(),
                                parcela.getEntidade(),
                                parcela.getExercicio(),
                                parcela.getTipoCadastro(),
                                parcela.getCadastroGeral(),
                                parcela.getDivida(),
                                parcela.getSubDivida()
                        );

                        String observacao = String.format("Inscrito em Dívida em: %s, pelo usuário: %s",
                                DateUtils.formatDateBr(LocalDate.now()),
                                SecurityUtils.getUserAise()
                        );

                        // Key of the consolidated parcel (new subdivida, parcel 1). It is used
                        // only to give the subdivida-specific text once per consolidated parcel
                        // within this record.
                        DebitoParcelaId parcelaDebitoEnglobado = DebitoParcelaId.builder()
                                .entidade(parcela.getEntidade())
                                .exercicio(parcela.getExercicio())
                                .tipoCadastro(parcela.getTipoCadastro())
                                .cadastroGeral(parcela.getCadastroGeral())
                                .divida(parcela.getDivida())
                                .subDivida(parcela.getNovaSubDivida())
                                .parcela(1L)
                                .build();
                        // Only the first parcel seen for a given new subdivida gets the longer
                        // text. Because putIfAbsent keeps the first text stored per debit, later
                        // parcels of the same debit never replace it.
                        if (englobouParcelas && !parcelasEnglobadas.contains(parcelaDebitoEnglobado)) {
                            parcelasEnglobadas.add(parcelaDebitoEnglobado);
                            observacao = String.format("Inscrito em Dívida em: %s, pelo usuário: %s, nova subdivida %d",
                                    DateUtils.formatDateBr(LocalDate.now()),
                                    SecurityUtils.getUserAise(),
                                    parcela.getNovaSubDivida()
                            );
                        }
                        observacoes.putIfAbsent(debitoId, observacao);
                    })
            );

            // Observations are saved once per debit, after all parcels of the record have been
            // updated.
            observacoes.forEach(debitoObservacaoService::save);

        });
    }

    /**
     * Totals come from a repository query by book id, so they reflect only the records the
     * repository can see when this runs. The five totals are then copied onto the book and it is
     * saved again.
     */
    public void atualizarValorPai(Livro livro) {
        final TotalizadorLivroDTO totalizadores = this.geraLivroRepository.getTotalizadores(livro.getId());
        livro.setValorTotalOriginal(totalizadores.getValorOriginal());
        livro.setValorTotalJuros(totalizadores.getValorJuros());
        livro.setValorTotalMulta(totalizadores.getValorMulta());
        livro.setValorTotalCorrecao(totalizadores.getValorCorrecao());
        livro.setValorTotal(totalizadores.getValorTotal());
        this.livroService.save(livro, null);
    }

    private Livro getLivro(FiltroGeraLivroDTO filtro, Boolean englobaDebitos, LocalDate dataReferencia) {
        // getNovoLivro is unboxed; a new book is built here, otherwise an existing one is loaded
        // by the id in filtro.getLivro().
        if (filtro.getNovoLivro()) {
            // Records per sheet come from the tax-module parameter. If the parameter is absent,
            // EloValidationException is thrown; if its text is not numeric, Long.valueOf throws
            // NumberFormatException.
            final Long parametroNumeroRegistroFolha = parametroEntidadeExercicioService
                    .findByModuloAndParametro(ModuloEnum.MODULO_TRIBUTARIO, ParametroEntidadeExercicioEnum.NUMERO_REGISTRO_FOLHA)
                    .map(ParametroEntidadeExercicio::getValor)
                    .map(Long::valueOf)
                    .orElseThrow(() -> new EloValidationException("É necessário configurar o número de registros por folha."));
            final String usuario = UsuarioUtils.getUsuarioAise();

            // The book number inside the id is left null here; only entity and exercise come from
            // the filter.
            var livro = Livro.of(LivroId.of(filtro.getEntidade(), filtro.getExercicio(), null));
            livro.setDataInclusao(dataReferencia);
            livro.setDataVencimentoInicial(filtro.getDataVencimentoInicial());
            livro.setDataVencimentoFinal(filtro.getDataVencimentoFinal());
            livro.setFiltroExercicioDebito(filtro.getExercicioDebito());
            livro.setFiltroCadastroGeral(filtro.getCadastroGeral());
            livro.setFiltroDivida(filtro.getDivida());
            livro.setNumeroRegistroFolha(parametroNumeroRegistroFolha);
            livro.setUsuario(usuario);
            livro.setEnglobaParcelas(englobaDebitos);

            return livro;
        }

        return this.livroService.findOne(
                LivroId.of(filtro.getLivro().getEntidade(),
                        filtro.getLivro().getExercicio(),
                        filtro.getLivro().getLivro()
                )
        );
    }

    /**
     * Produces one record per debit id. The numbering counters start at the book's last sequence,
     * sheet and sheet position, and they keep advancing across all records of this call. Each
     * record and its DTOs go into parcelasToUpdate for the later situation update.
     */
    public List<LivroRegistro> getRegistrosByInscricaoPorDebito(Livro livro,
                                                                List<GeraLivroDebitoParcelaTributoDTO> parcelaTributos,
                                                                Map<LivroRegistro,
                                                                        List<GeraLivroDebitoParcelaTributoDTO>> parcelasToUpdate,
                                                                LivroExistenteSequenciadoresDTO sequenciadores,
                                                                FormaPagamento formaPagamentoPadrao,
                                                                Boolean englobaDebitos,
                                                                LocalDate dataInscricao) {
        final List<LivroRegistro> livroRegistros = new ArrayList<>();
        // AtomicLong serves as a mutable counter that the lambda below can advance, since captured
        // locals cannot be reassigned.
        final AtomicLong sequencia = new AtomicLong(sequenciadores.getLastSequencia());
        final AtomicLong numeroFolha = new AtomicLong(sequenciadores.getLastNumeroFolha());
        final AtomicLong sequenciaFolha = new AtomicLong(sequenciadores.getLastSequenciaFolha());
        // groupingBy gives no ordering guarantee, so the order in which debits receive sequence
        // numbers need not follow the input list.
        final Map<Long, List<GeraLivroDebitoParcelaTributoDTO>> debitos =
                parcelaTributos.stream().collect(Collectors.groupingBy(GeraLivroDebitoParcelaTributoDTO::getIdDebito));
        debitos.forEach((idDebito, listaDebitoParcelaTributoDoDebito) -> {
            final LivroRegistro livroRegistro = this.geraLivroRegistro(livro, numeroFolha, sequenciaFolha, sequencia,
                    listaDebitoParcelaTributoDoDebito, formaPagamentoPadrao, englobaDebitos, dataInscricao);
            parcelasToUpdate.put(livroRegistro, listaDebitoParcelaTributoDoDebito);
            livroRegistros.add(livroRegistro);
        });
        return livroRegistros;
    }

    /**
     * Produces one record per (debit, parcel) pair, using the same shared counters as the
     * per-debit variant. The payment form is passed as null and englobaDebitos as false, so these
     * records are never consolidated.
     */
    public List<LivroRegistro> getRegistrosByInscricaoPorParcela(Livro livro,
                                                                 List<GeraLivroDebitoParcelaTributoDTO> parcelaTributos,
                                                                 Map<LivroRegistro,
                                                                         List<GeraLivroDebitoParcelaTributoDTO>> parcelasToUpdate,
                                                                 LivroExistenteSequenciadoresDTO sequenciadores,
                                                                 LocalDate dataInscricao) {
        final List<LivroRegistro> livroRegistros = new ArrayList<>();
        final AtomicLong sequencia = new AtomicLong(sequenciadores.getLastSequencia());
        final AtomicLong numeroFolha = new AtomicLong(sequenciadores.getLastNumeroFolha());
        final AtomicLong sequenciaFolha = new AtomicLong(sequenciadores.getLastSequenciaFolha());

        // The outer map is keyed by debit id and the inner map by parcel number; each innermost
        // list holds that parcel's tax rows.
        final Map<Long, Map<Long, List<GeraLivroDebitoParcelaTributoDTO>>> parcelasMap = parcelaTributos.stream()
                .collect(Collectors.groupingBy(GeraLivroDebitoParcelaTributoDTO::getIdDebito,
                        Collectors.groupingBy(GeraLivroDebitoParcelaTributoDTO::getParcela)));

        parcelasMap.forEach((idDebito, parcelas) ->
                parcelas.forEach((parcela, listaDebitoParcelaTributo) -> {
                    final LivroRegistro livroRegistro = this.geraLivroRegistro(livro, numeroFolha, sequenciaFolha, sequencia,
                            listaDebitoParcelaTributo, null, false, dataInscricao);
                    parcelasToUpdate.put(livroRegistro, listaDebitoParcelaTributo);
                    livroRegistros.add(livroRegistro);
                })
        );

        return livroRegistros;
    }

    /**
     * Null-safe: a DTO with no tipoDivida simply counts as not "H".
     */
    private boolean isDividaIssHomologado(GeraLivroDebitoParcelaTributoDTO parcelaTributo) {
        return "H".equals(parcelaTributo.getTipoDivida());
    }

    /**
     * Numbering works like this: the sequence always advances by one, and when the current sheet
     * already holds numeroRegistroFolha entries, the sheet number advances and the position
     * restarts. For example, with last sequence 10, sheet 2, position 25 and 25 per sheet, the
     * record gets inscription 11, sheet 3, position 1. The counters belong to the caller and are
     * shared across calls within one build.
     */
    private LivroRegistro geraLivroRegistro(
            Livro livro,
            AtomicLong numeroFolha,
            AtomicLong sequenciaFolha,
            AtomicLong sequencia,
            List<GeraLivroDebitoParcelaTributoDTO> listaDebitoParcelaTributo,
            FormaPagamento formaPagamento, Boolean englobaDebitos, LocalDate dataInscricao) {

        LivroRegistro livroRegistro = LivroRegistro.of(livro, sequencia.incrementAndGet());

        // If numeroRegistroFolha were 0, this test would hold for every record, so each one would
        // start a new sheet at position 1.
        if (sequenciaFolha.get() >= livro.getNumeroRegistroFolha()) {
            numeroFolha.incrementAndGet();
            sequenciaFolha.set(0L);
        }

        livroRegistro.setNumeroFolha(numeroFolha.get());
        livroRegistro.setSequenciaFolha(sequenciaFolha.incrementAndGet());

        livroRegistro.setNumeroInscricao(sequencia.get());
        // Header data (person, name, cadastro, inscription date, legal basis) comes from the first
        // DTO only. An empty list leaves them unset and produces a record with no parcels and
        // empty totals.
        listaDebitoParcelaTributo.stream().findFirst().ifPresent(livroParcelaTributo -> {
            final Pessoa pessoa = entityManager.getReference(Pessoa.class, livroParcelaTributo.getPessoa());
            livroRegistro.setPessoa(pessoa);
            livroRegistro.setNomeContribuinte(livroParcelaTributo.getPessoaNome());
            livroRegistro.setTipoCadastro(livroParcelaTributo.getTipoCadastro());
            livroRegistro.setCadastroGeralId(livroParcelaTributo.getCadastroGeral());
            livroRegistro.setDataInscricao(dataInscricao);
            // When no Divida matches entity, exercise and divida, the legal basis is simply left
            // unset.
            final Divida divida = (Divida)
                    dividaService.findByEntidadeAndExercicioAndDivida(
                            livroParcelaTributo.getEntidade(),
                            livroParcelaTributo.getExercicio(),
                            livroParcelaTributo.getDivida()
                    ).orElse(null);

            if (Objects.nonNull(divida)) {
                livroRegistro.setFundamentoLegal(divida.getFundamentoLegal());
            }
        });

        // A single "H" row in the group is enough to keep the whole record from being
        // consolidated.
        boolean tipoDividaIssHomologado = listaDebitoParcelaTributo.stream().anyMatch(this::isDividaIssHomologado);
        if (englobaDebitos && !tipoDividaIssHomologado) {
            // The consolidation service returns the list to attach instead of the original rows,
            // and the loop below links whatever it returns.
            listaDebitoParcelaTributo = geraLivroDividaAtivaEnglobadoService
                    .geraDebitoEnglobadoAndRateia(livroRegistro, listaDebitoParcelaTributo, formaPagamento);
        }

        // Each DTO is linked to its DebitoParcelaTributo through a proxy reference, without
        // loading the row.
        listaDebitoParcelaTributo.forEach(livroParcelaTributo -> {
            final DebitoParcelaTributo debitoParcelaTributo = entityManager.getReference(DebitoParcelaTributo.class,
                    livroParcelaTributo.getIdDebitoParcelaTributo());

            livroRegistro.getParcelaTributos().add(
                    LivroParcelaTributo.of(livroRegistro, debitoParcelaTributo, livroParcelaTributo)
            );
        });

        // The record's values are summed from the parcel/tax links added above, so these setters
        // must run after that loop.
        livroRegistro.setValorOriginal(livroRegistro.getValorOriginalFromParcelas());
        livroRegistro.setValorPrincipal(livroRegistro.getValorPrincipalFromParcelas());
        livroRegistro.setValorJuros(livroRegistro.getValorJurosFromParcelas());
        livroRegistro.setValorMulta(livroRegistro.getValorMultaFromParcelas());
        livroRegistro.setValorCorrecao(livroRegistro.getValorCorrecaoFromParcelas());

        return livroRegistro;
    }
}
