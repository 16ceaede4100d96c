/*
 * Holds the persisted outcome of running a tax calculation for one cadastro: one CalculoResultado
 * per calculated tributo or avaliação, the inconsistencies found, the saved alíquota, and the
 * carnê emitted for it. The static factories turn a CadastroCalculoRoot into an entity in a fixed
 * order. They build a CadastroGeral stub, copy the inconsistencies, and convert the top-level
 * results. Next they merge the per-segment child results into one result per config, then add
 * exemption deductions. recalcularResultado reruns the same pipeline on an existing instance. The
 * validate methods, run after that, only append inconsistencies and never throw; the carnê methods
 * guard their own state and throw EloValidationException.
 */
package br.com.ralronex.tributos.calculo.domain;

import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.core.metamodel.annotation.MetaModelIgnore;
import br.com.ralronex.tributos.calculo.dto.CadastroCalculoDTO;
import br.com.ralronex.tributos.calculo.dto.CadastroCalculoRoot;
import br.com.ralronex.tributos.calculo.dto.CadastroImobiliarioCalculoDTO;
import br.com.ralronex.tributos.calculo.dto.CadastroIsencaoDTO;
import br.com.ralronex.tributos.calculo.dto.CalculoResultadoDTO;
import br.com.ralronex.tributos.calculo.dto.VariavelDTO;
import br.com.ralronex.tributos.domain.CadastroGeral;
import br.com.ralronex.tributos.domain.Debito;
import br.com.ralronex.tributos.domain.Divida;
import br.com.ralronex.tributos.domain.ParametroEntidadeExercicioEnum;
import br.com.ralronex.tributos.domain.TipoCadastro;
import br.com.ralronex.tributos.domain.Tributo;
import br.com.ralronex.tributos.domain.calculo.CalculoConfigBase;
import br.com.ralronex.tributos.domain.calculo.CalculoScriptBase;
import br.com.ralronex.tributos.domain.calculo.CalculoTributo;
import br.com.ralronex.tributos.domain.camposdinamicos.Campo;
import br.com.ralronex.tributos.dto.CarneDTO;
import br.com.ralronex.tributos.dto.ClassificacaoTipoTributo;
import br.com.ralronex.tributos.enums.SituacaoGeracaoCarne;
import br.com.ralronex.tributos.util.CalculoUtils;
import br.com.ralronex.tributos.util.CalculoValoresConstants;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

/**
 * Results and inconsistencies are owned children that point back to this entity through
 * calculoCadastro, so each one added must have that back-reference set. Equality and hashing use
 * only id, so two unsaved instances, both with a null id, compare equal.
 */
@Getter
@Setter
@NoArgsConstructor
@Entity
@EqualsAndHashCode(of = "id")
@ToString(of = "id")
@Table(name = "calculocadastro")
public class CalculoCadastro implements EloEntity<Long> {

    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "seq_calculocadastro")
    @SequenceGenerator(name = "seq_calculocadastro", sequenceName = "seq_calculocadastro")
    private Long id;

    /**
     * The back-reference fields excluded here keep JSON serialization from looping back into this
     * entity's parent.
     */
    @ManyToOne
    @JoinColumn(name = "calculo")
    @JsonIgnoreProperties({"cadastros", "divida"})
    private Calculo calculo;

    @ManyToOne(fetch = FetchType.LAZY)
    @JsonIgnoreProperties({"avaliacoes"})
    private CadastroGeral cadastro;

    @ManyToOne
    @JoinColumn(name = "iddivida")
    private Divida divida;

    /**
     * With orphanRemoval, clearing this list, as clearOldResultados does, deletes the removed rows
     * on flush; the same holds for inconsistencias.
     */
    @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true, mappedBy = "calculoCadastro")
    private List<CalculoResultado> resultados = new ArrayList<>();

    @OneToMany(mappedBy = "calculoCadastro", cascade = CascadeType.ALL, orphanRemoval = true)
    private List<CalculoInconsistencia> inconsistencias = new ArrayList<>();

    /**
     * Set only by validaAliquota in from(root, divida) and recalcularResultado. In every other path
     * it stays zero.
     */
    private BigDecimal aliquota = BigDecimal.ZERO;

    /**
     * Hidden from JSON and the meta-model, and loaded lazily, so reading it outside an open
     * session may fail.
     */
    @JsonIgnore
    @MetaModelIgnore
    @OneToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idDebito", referencedColumnName = "idDebito")
    private Debito debito;

    /**
     * entidadeCarne, exercicioCarne and numeroCarne are written together by vincularCarne and
     * cleared together by limparCarne; a null numeroCarne is what both methods read as "no carnê
     * generated".
     */
    @Column(name = "entidade")
    private Long entidadeCarne;

    @Column(name = "exercicio")
    private Long exercicioCarne;

    @Column(name = "carne")
    private Long numeroCarne;

    @Column(name = "erroemissaoboleto")
    private String erroEmissaoBoleto;

    /**
     * New instances start as PENDENTE; nothing in this class changes the value afterwards.
     */
    @Column(name = "situacaocarne")
    @Enumerated(EnumType.STRING)
    private SituacaoGeracaoCarne situacaoCarne = SituacaoGeracaoCarne.PENDENTE;

    /**
     * Sums the gross valor of every result, with a null list giving zero; for example, results of
     * 120.00 and 30.00 give 150.00.
     */
    public BigDecimal getValorCalculado() {
        return Optional.ofNullable(resultados)
                .map(resultado -> resultado
                        .stream()
                        .map(CalculoResultado::getValor)
                        .reduce(BigDecimal.ZERO, BigDecimal::add))
                .orElse(BigDecimal.ZERO);
    }

    /**
     * Sums each result's total deductions in the same null-safe way, so exemptions and reductions
     * added by calculaIsencoes show up here.
     */
    public BigDecimal getValorDeducoes() {
        return Optional.ofNullable(resultados)
                .map(resultado -> resultado
                        .stream()
                        .map(CalculoResultado::getValorDeducoes)
                        .reduce(BigDecimal.ZERO, BigDecimal::add))
                .orElse(BigDecimal.ZERO);
    }

    /**
     * Net amount: for example, a gross 150.00 with 150.00 of exemption deductions gives 0.00. The
     * net can go below zero when deductions exceed the gross.
     */
    public BigDecimal getValorTotal() {
        return getValorCalculado().subtract(getValorDeducoes());
    }

    /**
     * A result counts for a dívida only when its tributo belongs to that dívida's id and
     * ignoradoPorCondicaoCalculo is exactly FALSE; a null flag fails the check just as TRUE does.
     */
    private static Boolean considerarResultado(CalculoTributo tributo, Divida divida, CalculoResultadoDTO value) {
        return tributo.getDivida().getId().equals(divida.getId())
                && Boolean.FALSE.equals(value.ignoradoPorCondicaoCalculo());
    }

    /**
     * Builds the entity for a single dívida. Inconsistencies are kept only when their idDivida
     * matches, and top-level and segment results are both filtered through considerarResultado.
     * The alíquota is then checked before the exemptions run, and the dívida is set last.
     */
    public static CalculoCadastro from(CadastroCalculoRoot root, Divida divida) {
        CalculoCadastro calculoCadastro = new CalculoCadastro();

        // The CadastroGeral is a fresh stub carrying only id, tipo and cadastroGeral, not a loaded
        // entity.
        CadastroGeral cadastro = new CadastroGeral();
        cadastro.setId(root.getId());
        cadastro.setTipoCadastro(TipoCadastro.fromValue(root.getTipoCadastro()));
        cadastro.setCadastroGeral(root.getCadastroGeral());
        calculoCadastro.setCadastro(cadastro);

        // The comparison is divida.getId().equals(...), so an inconsistency with a null idDivida
        // is dropped rather than raising an error.
        calculoCadastro.setInconsistencias(
                root.getInconsistencias().stream()
                        .filter(inconsistenciaCalculoDTO -> divida.getId().equals(inconsistenciaCalculoDTO.getIdDivida()))
                        .map(dto -> CalculoInconsistencia.from(calculoCadastro, dto))
                        .collect(Collectors.toList()));

        root.getResultado().forEach((tributo, value) -> {
            if (Boolean.TRUE.equals(considerarResultado(tributo, divida, value))) {
                CalculoResultado calculoResultado = CalculoResultado.from(calculoCadastro, tributo, value);
                // Top-level results pass a null segment id, so their lines are distinguishable
                // from segment lines.
                adicionaScriptLinha(null, tributo, value, calculoResultado);
                calculoCadastro.resultados.add(calculoResultado);
            }
        });

        // This overload receives the dívida, so segment results get the same filtering as the
        // top-level ones.
        Map<CalculoTributo, CalculoResultado> tributosPorSegmento = mergeTributosSegmentos(root, calculoCadastro, divida);
        calculoCadastro.getResultados().addAll(tributosPorSegmento.values());
        // Re-points every result, including the merged segment ones, at this instance so the
        // mappedBy side links them when saved.
        calculoCadastro.getResultados().forEach(resultado -> resultado.setCalculoCadastro(calculoCadastro));
        // The alíquota must be checked after the segment merge, because a merged segment result
        // can also carry an alíquota.
        validaAliquota(calculoCadastro);

        // Exemptions run last, since they deduct from the final merged valor of each result.
        calculaIsencoes(root, calculoCadastro);

        calculoCadastro.setDivida(divida);

        return calculoCadastro;
    }

    private static void validaAliquota(CalculoCadastro calculoCadastro) {
        List<CalculoResultado> resultadosComAliquota =
                calculoCadastro.getResultados()
                        .stream()
                        .filter(resultado -> resultado.getCalculoTributo().getSalvaAliquotaCalculo()
                                && resultado.getAliquota().compareTo(BigDecimal.ZERO) > 0)
                        .collect(Collectors.toList());

        if (resultadosComAliquota.size() > 1) {
            String tributosComAliquota = resultadosComAliquota.stream()
                    .map(resultado -> resultado.getCalculoTributo().getTributo().getTributo())
                    .collect(Collectors.joining(", "));

            CalculoInconsistencia inconsistencia = new CalculoInconsistencia();
            inconsistencia.setDescricao(String.format(
                    "Sistema encontrou %d alíquotas para o calculo. Por favor, corrija a formula/condição de cálculo e recalcule novamente!. Tributos com alíquota marcada: [%s]",
                    resultadosComAliquota.size(), tributosComAliquota));
            calculoCadastro.addInconsistencia(inconsistencia);

            return;
        }

        if (resultadosComAliquota.size() == 1) {
            calculoCadastro.setAliquota(resultadosComAliquota.get(0).getAliquota());
        }
    }

    /**
     * Converter CadastroCalculoRoot em CalculoCadastro.
     *
     * @param root CadastroCalculoRoot
     * @return o objeto CalculoCadastro
     */
    public static CalculoCadastro from(CadastroCalculoRoot root) {
        // Unlike the dívida overload, every inconsistency and every result is kept, with no
        // filtering by dívida or by calculation condition; the alíquota is not checked either.
        CalculoCadastro calculoCadastro = new CalculoCadastro();

        CadastroGeral cadastro = new CadastroGeral();
        cadastro.setId(root.getId());
        cadastro.setTipoCadastro(TipoCadastro.fromValue(root.getTipoCadastro()));
        cadastro.setCadastroGeral(root.getCadastroGeral());
        calculoCadastro.setCadastro(cadastro);

        calculoCadastro.setInconsistencias(root.getInconsistencias().stream()
                .map(dto -> CalculoInconsistencia.from(calculoCadastro, dto)).collect(Collectors.toList()));

        root.getResultado().forEach((tributo, value) -> {
            CalculoResultado calculoResultado = CalculoResultado.from(calculoCadastro, tributo, value);
            adicionaScriptLinha(null, tributo, value, calculoResultado);
            calculoCadastro.resultados.add(calculoResultado);
        });

        // The generic merge only turns a key into a CalculoTributo when it is one, otherwise it
        // passes null to the result factory.
        final Map<CalculoConfigBase, CalculoResultado> tributosPorSegmento =
                mergeTributosSegmentos(root, calculoCadastro,
                        CadastroCalculoDTO::getResultado);

        calculoCadastro.getResultados().addAll(tributosPorSegmento.values());
        calculoCadastro.getResultados().forEach(resultado -> resultado.setCalculoCadastro(calculoCadastro));
        calculaIsencoes(root, calculoCadastro);

        // The dívida is taken from the first result's tributo; with no results the dívida stays
        // null, which the validate methods later read directly.
        if (calculoCadastro.getResultados().size() > 0) {
            calculoCadastro.setDivida(calculoCadastro.getResultados().get(0).getCalculoTributo().getDivida());
        }

        return calculoCadastro;
    }

    /**
     * Converter CadastroCalculoRoot em CalculoCadastro para avaliações.
     *
     * @param root CadastroCalculoRoot
     * @return o objeto CalculoCadastro
     */
    public static CalculoCadastro fromAvaliacao(CadastroCalculoRoot root) {
        // Same pipeline over getResultadoAvaliacao instead of getResultado, and it uses the
        // CalculoResultado factory that takes no tributo. It applies no exemptions and sets no
        // dívida, and the back-reference is not re-applied after the merge.
        CalculoCadastro calculoCadastro = new CalculoCadastro();

        CadastroGeral cadastro = new CadastroGeral();
        cadastro.setId(root.getId());
        cadastro.setCadastroGeral(root.getCadastroGeral());
        cadastro.setTipoCadastro(TipoCadastro.fromValue(root.getTipoCadastro()));
        calculoCadastro.setCadastro(cadastro);

        calculoCadastro.setInconsistencias(root.getInconsistencias().stream()
                .map(dto -> CalculoInconsistencia.from(calculoCadastro, dto)).collect(Collectors.toList()));

        root.getResultadoAvaliacao().forEach((avaliacao, value) -> {
            CalculoResultado calculoResultado = CalculoResultado.from(calculoCadastro, value);
            adicionaScriptLinha(null, avaliacao, value, calculoResultado);
            calculoCadastro.resultados.add(calculoResultado);
        });

        final Map<CalculoConfigBase, CalculoResultado> resultadoPorSegmento = mergeTributosSegmentos(root,
                calculoCadastro,
                CadastroCalculoDTO::getResultadoAvaliacao);

        calculoCadastro.getResultados().addAll(resultadoPorSegmento.values());

        return calculoCadastro;
    }

    /**
     * Replaces the computed content of an already existing entity while keeping its identity,
     * cadastro, dívida and carnê fields.
     */
    public void recalcularResultado(CadastroCalculoRoot root) {
        // Clearing comes first so that results and inconsistencies from the previous run are
        // removed, and through orphanRemoval deleted, instead of being doubled.
        clearOldResultados();

        // Unlike from(root, divida), the new inconsistencies are not filtered by dívida.
        getInconsistencias()
                .addAll(root.getInconsistencias()
                        .stream()
                        .map(dto -> CalculoInconsistencia.from(this, dto))
                        .collect(Collectors.toList()));

        // Top-level results are filtered like the segment results below, only when the divida
        // field is set. The aliquota is reset and checked again.
        root.getResultado().forEach((tributo, value) -> {
            if (Objects.isNull(divida) || Boolean.TRUE.equals(considerarResultado(tributo, divida, value))) {
                CalculoResultado calculoResultado = CalculoResultado.from(this, tributo, value);
                adicionaScriptLinha(null, tributo, value, calculoResultado);
                getResultados().add(calculoResultado);
            }
        });

        // With a null dívida this merge keeps every segment result, matching the top-level rule
        // above.
        final Map<CalculoTributo, CalculoResultado> tributosPorSegmento = mergeTributosSegmentos(root, this, divida);

        getResultados().addAll(tributosPorSegmento.values());

        // The reset is needed because validaAliquota only writes when exactly one alíquota is
        // found; without it a value from the previous run would survive a run with zero or several
        // alíquotas.
        setAliquota(BigDecimal.ZERO);
        validaAliquota(this);

        calculaIsencoes(root, this);
    }

    /**
     * Inconsistencies lose their back-reference before the clear, so a detached instance no longer
     * points at this entity; results are simply removed.
     */
    private void clearOldResultados() {
        getInconsistencias().forEach(inconsistencia -> inconsistencia.setCalculoCadastro(null));
        getInconsistencias().clear();

        getResultados().clear();
    }

    /**
     * Every exemption is tested against every result, so deductions stack. One exemption can add
     * both a full exemption and a reduction to the same result, and two matching exemptions add
     * two deductions each.
     */
    private static void calculaIsencoes(CadastroCalculoRoot root, CalculoCadastro calculoCadastro) {
        root.getIsencoes().forEach(isencao ->
                calculoCadastro.getResultados().forEach(calculoResultado -> {

                    final Tributo tributo = calculoResultado.getCalculoTributo().getTributo();

                    // A full exemption deducts the whole current valor, which brings that result's
                    // net to zero.
                    if (aplicaIsencao(isencao, tributo)) {
                        final CalculoResultadoDeducao deducaoIsencao = CalculoResultadoDeducao.from(calculoResultado,
                                isencao, calculoResultado.getValor());
                        calculoResultado.getDeducoes().add(deducaoIsencao);
                    }

                    if (aplicaReducao(isencao, tributo)) {
                        // Percentage reduction, valor × percent / 100, rounded HALF_DOWN at the
                        // scale of the product. For example, 200.00 × 15 = 3000.00, and 3000.00 /
                        // 100 = 30.00.
                        final BigDecimal valorReducao = calculoResultado
                                .getValor()
                                .multiply(percentualReducao(isencao, tributo))
                                .divide(BigDecimal.valueOf(100), RoundingMode.HALF_DOWN);

                        // A zero reduction, either from a zero percent or a zero valor, adds no
                        // deduction row.
                        if (BigDecimal.ZERO.compareTo(valorReducao) != 0) {
                            final CalculoResultadoDeducao deducaoReducao =
                                    CalculoResultadoDeducao.from(calculoResultado, isencao, valorReducao);
                            calculoResultado.getDeducoes().add(deducaoReducao);
                        }
                    }
                })
        );
    }

    /**
     * Checks the categories in order imposto, taxa, contribuição, receita não tributável, and
     * returns true at the first one where the exemption flag and the tributo's classification both
     * match.
     */
    private static boolean aplicaIsencao(CadastroIsencaoDTO isencao, Tributo tributo) {
        final ClassificacaoTipoTributo classificacao = tributo.getTipoTributo().getClassificacaoTipoTributo();

        if (isencao.getIsentoImposto() && classificacao.isImposto()) {
            return Boolean.TRUE;
        }

        if (isencao.getIsentoTaxa() && classificacao.isTaxa()) {
            return Boolean.TRUE;
        }

        if (isencao.getIsentoContribuicao() && classificacao.isContribuicao()) {
            return Boolean.TRUE;
        }

        if (isencao.getIsentoReceitasNaoTributaveis() && classificacao.isReceitaNaoTributavel()) {
            return Boolean.TRUE;
        }

        return Boolean.FALSE;
    }

    /**
     * Same category order as aplicaIsencao, but reads the reduction flags; percentualReducao must
     * keep this order so it picks the percent for the same category that made this return true.
     */
    private static boolean aplicaReducao(CadastroIsencaoDTO isencao, Tributo tributo) {
        final ClassificacaoTipoTributo classificacao = tributo.getTipoTributo().getClassificacaoTipoTributo();

        if (isencao.getReducaoImposto() && classificacao.isImposto()) {
            return Boolean.TRUE;
        }

        if (isencao.getReducaoTaxa() && classificacao.isTaxa()) {
            return Boolean.TRUE;
        }

        if (isencao.getReducaoContribuicao() && classificacao.isContribuicao()) {
            return Boolean.TRUE;
        }

        if (isencao.getReducaoReceitasNaoTributaveis() && classificacao.isReceitaNaoTributavel()) {
            return Boolean.TRUE;
        }

        return Boolean.FALSE;
    }

    /**
     * Returns the percent of the first matching category, or zero when none matches;
     * calculaIsencoes calls it only after aplicaReducao returned true.
     */
    private static BigDecimal percentualReducao(CadastroIsencaoDTO isencao, Tributo tributo) {
        final ClassificacaoTipoTributo classificacao = tributo.getTipoTributo().getClassificacaoTipoTributo();

        if (isencao.getReducaoImposto() && classificacao.isImposto()) {
            return isencao.getValorReducaoImposto();
        }

        if (isencao.getReducaoTaxa() && classificacao.isTaxa()) {
            return isencao.getValorReducaoTaxa();
        }

        if (isencao.getReducaoContribuicao() && classificacao.isContribuicao()) {
            return isencao.getValorReducaoContribuicao();
        }

        if (isencao.getReducaoReceitasNaoTributaveis() && classificacao.isReceitaNaoTributavel()) {
            return isencao.getValorReducaoReceitasNaoTrib();
        }

        return BigDecimal.ZERO;
    }

    /**
     * Adds one CalculoLinha per entry of the DTO's cache, tagging it with the segment id, null for
     * top-level results.
     */
    private static void adicionaScriptLinha(final Long idSegmento, final CalculoConfigBase tributo,
                                            final CalculoResultadoDTO calculoResultadoDTO,
                                            final CalculoResultado calculoResultado) {
        calculoResultadoDTO.getCache().forEach((identificador, valor) -> {
            // Links the line to the dynamic field of the script whose identificador equals the
            // cache key; with no matching script the field is null.
            Campo campoDinamico = tributo.getScript().stream()
                    .filter(s -> s.getIdentificador().compareTo(identificador) == 0)
                    .findFirst().map(CalculoScriptBase::getCampoDinamico).orElse(null);

            // A missing trace map and a missing key both end up as a new empty list, so a line
            // never gets a null trace.
            final List<VariavelDTO> traces = Optional.ofNullable(calculoResultadoDTO.getTrace())
                    .map(trace -> trace.get(identificador))
                    .orElse(new ArrayList<>());

            calculoResultado.getLinhas()
                    .add(CalculoLinha.from(idSegmento, calculoResultado, identificador, valor, campoDinamico, traces));
        });
    }

    /**
     * When no result exists yet for this key it creates one from the segment DTO; otherwise it
     * adds the segment's numbers into the existing result. For example, segment values 100.0 then
     * 50.0 give a valor of 150.0.
     */
    private static CalculoResultado createOrAccumulateResultado(final CalculoCadastro calculoCadastro,
                                                                final CalculoTributo tributo,
                                                                final CalculoResultadoDTO segmentoCalculoResultado,
                                                                final CalculoResultado resultado) {
        return Optional.ofNullable(resultado).map(calculoResultado -> {
            calculoResultado.setValor(calculoResultado.getValor()
                    .add(BigDecimal.valueOf(segmentoCalculoResultado.getValor())));

            // Base and venal values are added only when the segment supplies them; a null segment
            // value leaves the existing total untouched.
            Optional.ofNullable(segmentoCalculoResultado.getValorBase())
                    .map(BigDecimal::valueOf)
                    .map(valorBase -> valorBase.add(calculoResultado.getValorBaseCalculo()))
                    .ifPresent(calculoResultado::setValorBaseCalculo);

            Optional.ofNullable(segmentoCalculoResultado.getValorVenalTerritorial())
                    .map(BigDecimal::valueOf)
                    .map(valorVenalTerritorial -> valorVenalTerritorial.add(calculoResultado.getValorVenalTerritorial()))
                    .ifPresent(calculoResultado::setValorVenalTerritorial);

            Optional.ofNullable(segmentoCalculoResultado.getValorVenalPredial())
                    .map(BigDecimal::valueOf)
                    .map(valorVenalPredial -> valorVenalPredial.add(calculoResultado.getValorVenalPredial()))
                    .ifPresent(calculoResultado::setValorVenalPredial);

            return calculoResultado;
        }).orElseGet(() -> CalculoResultado.from(calculoCadastro, tributo, segmentoCalculoResultado));
    }

    /**
     * Collapses the results of all child segments into one result per config key, through compute,
     * so the first segment creates the entry and the later ones accumulate into it. Each segment
     * still adds its own script lines tagged with its segment id.
     */
    private static Map<CalculoConfigBase, CalculoResultado> mergeTributosSegmentos(final CadastroCalculoRoot root,
                                                                                   final CalculoCadastro calculoCadastro,
                                                                                   final Function<CadastroCalculoDTO, Map<? extends CalculoConfigBase, CalculoResultadoDTO>>
                                                                                           resultadoGetter) {
        final Map<CalculoConfigBase, CalculoResultado> tributosPorSegmento = new HashMap<>();

        root.getChildren().forEach(segmento -> resultadoGetter.apply(segmento).forEach((tributo, value) ->
                tributosPorSegmento.compute(tributo, (t, r) -> {
                    final CalculoTributo chaveAgrupamento = tributo instanceof CalculoTributo ?
                            (CalculoTributo) tributo : null;

                    final CalculoResultado retorno =
                            createOrAccumulateResultado(calculoCadastro, chaveAgrupamento, value, r);

                    // Every child segment is cast to CadastroImobiliarioCalculoDTO, so a child of
                    // any other type throws ClassCastException.
                    final Long idSegmento = ((CadastroImobiliarioCalculoDTO) segmento)
                            .getSegmento()
                            .getIdsegmento();

                    adicionaScriptLinha(idSegmento, tributo, value, retorno);

                    return retorno;
                })));
        return tributosPorSegmento;
    }

    /**
     * Typed variant for tributos that can also filter by dívida; unlike the generic one, each key
     * is a CalculoTributo, so it is passed straight to the factory.
     */
    private static Map<CalculoTributo, CalculoResultado> mergeTributosSegmentos(final CadastroCalculoRoot root,
                                                                                final CalculoCadastro calculoCadastro,
                                                                                final Divida divida) {
        final Map<CalculoTributo, CalculoResultado> tributosPorSegmento = new HashMap<>();
        root.getChildren().forEach(segmento -> {
            segmento.getResultado().forEach((tributo, value) -> {
                // sem dívida informada, todos os resultados dos segmentos são considerados
                if (!Objects.isNull(divida) && Boolean.FALSE.equals(considerarResultado(tributo, divida, value))) {
                    return;
                }
                // The key is the CalculoTributo itself, so the same tributo computed in two
                // segments ends as a single summed result whose lines come from both segments.
                tributosPorSegmento.compute(tributo, (t, r) -> {
                    final CalculoResultado retorno = createOrAccumulateResultado(calculoCadastro, tributo, value, r);
                    final Long idSegmento = ((CadastroImobiliarioCalculoDTO) segmento)
                            .getSegmento()
                            .getIdsegmento();
                    adicionaScriptLinha(idSegmento, tributo, value, retorno);
                    return retorno;
                });
            });
        });
        return tributosPorSegmento;
    }

    /**
     * True as soon as any inconsistency exists, whether it came from the root DTO or from a
     * validation here.
     */
    public Boolean hasInconsistencia() {
        return getInconsistencias().size() > 0;
    }

    /**
     * Needs the dívida to be set. A zero total adds nothing, a negative one is reported, and a
     * total under the minimum débito is reported only when no exemption parameter is given. After
     * a minimum-débito hit the parcel checks are skipped.
     */
    public void validateValorMinimoDebitoAndParcela(String parametroIsencaoValorMinimo) {
        // Uses each result's own net getValorTotal, so exemption and reduction deductions are
        // already taken out.
        BigDecimal valorTotalDebito = resultados.stream().map(CalculoResultado::getValorTotal)
                .reduce(BigDecimal.ZERO, BigDecimal::add);

        if (valorTotalDebito.compareTo(BigDecimal.ZERO) == 0) {
            return;
        }

        if (valorTotalDebito.compareTo(BigDecimal.ZERO) < 0) {
            CalculoInconsistencia inconsistencia = new CalculoInconsistencia();
            inconsistencia.setDescricao(String.format(
                    "Débito com valor negativo %.2f, verifique a configuração de isenção do cadastro.",
                    valorTotalDebito));
            addInconsistencia(inconsistencia);
            return;
        }

        // For example, with a minimum débito of 10.00 and a total of 8.00, a non-blank parameter
        // means the low value is treated as exempt and nothing is recorded.
        if (divida.getValorMinimoDebito().compareTo(valorTotalDebito) > 0) {
            if (StringUtils.isBlank(parametroIsencaoValorMinimo)) {
                CalculoInconsistencia inconsistencia = new CalculoInconsistencia();
                inconsistencia.setDescricao(String.format(
                        "Não há configuração de isenção para o valor mínimo do débito. Parâmetro %s não encontrado para o exercício %d.",
                        ParametroEntidadeExercicioEnum.ISENCAO_VALORMINIMO_DEBITO.getValue(), divida.getExercicio()));
                addInconsistencia(inconsistencia);
            }

            return;
        }

        if (divida.getValorMinimoParcela().compareTo(valorTotalDebito) > 0) {
            CalculoInconsistencia inconsistencia = new CalculoInconsistencia();
            inconsistencia.setDescricao(
                    String.format("Valor calculado %.2f para a dívida %d - %s é menor que o valor mínimo da parcela %.2f.",
                            valorTotalDebito, divida.getDivida(), divida.getDescricao(), divida.getValorMinimoParcela()));
            addInconsistencia(inconsistencia);
            return;
        }

        // When a minimum number of parcels is set, the total is split and truncated into that many
        // parcels. Each parcel must still reach the minimum parcel value: a total of 100.00 over 3
        // parcels is about 33.33 each, which fails against a 40.00 minimum.
        if (divida.getNumeroMinimoParcela() > 0) {
            BigDecimal valorParcelaConsiderandoQuantidadeMinima = CalculoUtils.divideETruncaValor(valorTotalDebito,
                    divida.getNumeroMinimoParcela().intValue(), CalculoValoresConstants.QUANTIDADE_CASAS_DECIMAIS);

            if (divida.getValorMinimoParcela().compareTo(valorParcelaConsiderandoQuantidadeMinima) > 0) {
                CalculoInconsistencia inconsistencia = new CalculoInconsistencia();
                inconsistencia.setDescricao(String.format(
                        "Valor calculado %.2f para a dívida %d - %s não atende a restrição de quantidade mínima %d e valor mínimo %.2f de parcela.",
                        valorTotalDebito, divida.getDivida(), divida.getDescricao(), divida.getNumeroMinimoParcela(),
                        divida.getValorMinimoParcela()));
                addInconsistencia(inconsistencia);
            }
        }
    }


    /**
     * Reports an inconsistency when the dívida has no vencimento group equal to the given id,
     * comparing with Objects.equals so a null id matches only a null group. The message needs
     * calculo to be set.
     */
    public void validateIdentificadorGrupoVencimento(Long grupoVencimento) {
        if (divida.getGruposVencimento().isEmpty() || divida.getGruposVencimento().stream()
                .noneMatch(gv -> Objects.equals(gv.getGrupoVencimento(), grupoVencimento))) {
            CalculoInconsistencia inconsistencia = new CalculoInconsistencia();
            inconsistencia.setDescricao(String.format(
                    "Não foi encontrado Grupo de Vencimento %d vinculado a Divida %d para o Ano de %d. Favor conferir o parâmetro utilizado e o cadastro do Grupo de Vencimento da Divida %d.",
                    grupoVencimento, divida.getDivida(), calculo.getExercicio(), divida.getDivida()));
            addInconsistencia(inconsistencia);
        }
    }

    /**
     * True when the run produced anything, results or inconsistencies; an entity with neither is
     * treated as not calculated.
     */
    public Boolean calculou() {
        return inconsistencias.size() > 0 || resultados.size() > 0;
    }

    /**
     * The already-generated check runs before the null check, so a null DTO still throws when a
     * carnê exists and is a no-op otherwise.
     */
    public void vincularCarne(CarneDTO carneDTO) {
        if (Objects.nonNull(getNumeroCarne())) {
            throw new EloValidationException(
                    String.format("Carnê %d/%d já gerado para este item.", getNumeroCarne(), getExercicioCarne()));
        }

        if (Objects.isNull(carneDTO)) {
            return;
        }

        setEntidadeCarne(carneDTO.getEntidade());
        setExercicioCarne(carneDTO.getExercicio());
        setNumeroCarne(carneDTO.getNumeroCarne());
    }

    /**
     * The counterpart of vincularCarne: it only clears an existing carnê, and clearing twice
     * throws.
     */
    public void limparCarne() {
        if (Objects.isNull(getNumeroCarne())) {
            throw new EloValidationException("Este item não possui carnê gerado para que possa ser excluído.");
        }

        setEntidadeCarne(null);
        setExercicioCarne(null);
        setNumeroCarne(null);
    }

    /**
     * Sets the back-reference as well as adding to the list, so the owning side of the mappedBy
     * relation is linked when the inconsistency is saved.
     */
    private void addInconsistencia(CalculoInconsistencia inconsistencia) {
        getInconsistencias().add(inconsistencia);
        inconsistencia.setCalculoCadastro(this);
    }

}
