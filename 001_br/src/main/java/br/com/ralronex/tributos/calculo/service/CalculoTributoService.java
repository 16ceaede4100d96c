/*
 * Validates and serves tax calculation configurations (CalculoTributo) and builds the helper data
 * a calculation script editor needs. Saving runs through beforeSave, which rejects duplicated
 * identifiers, an existing configuration for the same exercise, debt and tribute, and dynamic
 * fields already used by another tribute, then links each script line to its parent. getAuxiliares
 * assembles functions read by reflection from CalculoContext, value tables of the exercise, fixed
 * fields read from the cadastro DTO classes and dynamic fields for the debt type. The service
 * holds only its injected collaborators and keeps no mutable state between calls.
 */
package br.com.ralronex.tributos.calculo.service;

import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.tributos.calculo.annotations.AutoCompleteDetail;
import br.com.ralronex.tributos.calculo.annotations.AutoCompleteParameter;
import br.com.ralronex.tributos.calculo.domain.Calculo;
import br.com.ralronex.tributos.calculo.domain.TabelaValorColuna;
import br.com.ralronex.tributos.calculo.dto.AuxiliaresCalculoDTO;
import br.com.ralronex.tributos.calculo.dto.CalculoContext;
import br.com.ralronex.tributos.calculo.dto.CampoDetalheDTO;
import br.com.ralronex.tributos.calculo.dto.FuncaoDetalheDTO;
import br.com.ralronex.tributos.calculo.dto.ImobiliarioDTO;
import br.com.ralronex.tributos.calculo.dto.ImobiliarioSegmentoDTO;
import br.com.ralronex.tributos.calculo.dto.ImobiliarioTestadaDTO;
import br.com.ralronex.tributos.calculo.dto.ImobiliarioTestadaGenericaDTO;
import br.com.ralronex.tributos.calculo.dto.MobiliarioAtividadeDTO;
import br.com.ralronex.tributos.calculo.dto.MobiliarioCnaeDTO;
import br.com.ralronex.tributos.calculo.dto.MobiliarioDTO;
import br.com.ralronex.tributos.calculo.dto.MobiliarioServicoDTO;
import br.com.ralronex.tributos.calculo.dto.RuralDTO;
import br.com.ralronex.tributos.calculo.exception.CalculoException;
import br.com.ralronex.tributos.calculo.repository.CalculoTributoRepository;
import br.com.ralronex.tributos.calculo.repository.CalculoTributoScriptRepository;
import br.com.ralronex.tributos.domain.Divida;
import br.com.ralronex.tributos.domain.TipoCadastro;
import br.com.ralronex.tributos.domain.TipoDivida;
import br.com.ralronex.tributos.domain.calculo.CalculoTributo;
import br.com.ralronex.tributos.domain.calculo.CalculoTributoScript;
import br.com.ralronex.tributos.domain.calculo.TipoCalculoConfig;
import br.com.ralronex.tributos.domain.camposdinamicos.Campo;
import br.com.ralronex.tributos.domain.camposdinamicos.FuncionalidadeCampo;
import br.com.ralronex.tributos.domain.camposdinamicos.TipoCampo;
import br.com.ralronex.tributos.repository.camposdinamicos.CampoRepository;
import br.com.ralronex.tributos.service.camposdinamicos.GrupoCampoService;

import com.google.common.annotations.VisibleForTesting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Hibernate;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Service;

/**
 * Serviço de CRUD para {@link CalculoTributo}
 *
 */
@Service
@SuppressWarnings("rawtypes")
public class CalculoTributoService extends CrudService<CalculoTributo, Long> {

    /**
     * Collaborators are injected through the constructor and held as final fields; the script
     * repository serves both save validation and the helper listing.
     */
    private final CalculoTributoRepository calculoTributoRepository;
    private final CalculoTributoScriptRepository calculoTributoScriptRepository;
    private final TabelaValorService tabelaValorService;
    private final GrupoCampoService grupoCampoService;
    private final CampoRepository campoRepository;

    public CalculoTributoService(CalculoTributoRepository calculoTributoRepository, CalculoTributoScriptRepository calculoTributoScriptRepository, TabelaValorService tabelaValorService, GrupoCampoService grupoCampoService, CampoRepository campoRepository) {
        this.calculoTributoRepository = calculoTributoRepository;
        this.calculoTributoScriptRepository = calculoTributoScriptRepository;
        this.tabelaValorService = tabelaValorService;
        this.grupoCampoService = grupoCampoService;
        this.campoRepository = campoRepository;
    }

    @Override
    protected void beforeSave(CalculoTributo entity, Authentication authentication) {
        // A present Optional from the entity means some identifier repeats; the save stops here,
        // before any repository query runs.
        var identificadorDuplicado = entity.getIdentificadorDuplicado();
        if (identificadorDuplicado.isPresent()) {
            throw new EloValidationException(String.format("Identificador %s está duplicado.", identificadorDuplicado.get()));
        }
        // The entity's own id is sent along with exercise, debt id and tribute id; any present
        // result aborts the save. The message formats the exercise and debt number with %d, so
        // both must be integral values.
        calculoTributoRepository.existsCalculoTributoComConflito(entity.getId(), entity.getExercicio(), entity.getDivida().getId(), entity.getTributo().getId()).ifPresent(calculoTributo -> {
            throw new EloValidationException(String.format("Já existe um registro para o exercício %d, dívida %d e tributo %s.", entity.getExercicio(), entity.getDivida().getDivida(), entity.getTributo().getTributo()));
        });

        // Dynamic field exclusivity is checked only after the identifier and conflict checks have
        // passed.
        validaCamposDinamicos(entity);

        // Each script line receives the back-reference to the entity being saved, so every line
        // points to its parent configuration.
        entity.getScript().forEach(linha -> linha.setCalculoTributo(entity));
    }

    /**
     * Os campos dinâmicos de um cálculo de tributo não podem ser utilizados em outros tributos
     */
    private void validaCamposDinamicos(CalculoTributo calculoTributo) {
        // Script lines without a dynamic field are skipped; duplicates stay, which does not affect
        // the anyMatch test below.
        List<Campo> camposDinamicosTributo = calculoTributo.getScript().stream()
                .filter(calculoTributoScript -> Objects.nonNull(calculoTributoScript.getCampoDinamico()))
                .map(CalculoTributoScript::getCampoDinamico)
                .collect(Collectors.toList());

        // Stored lines are loaded for the same debt type and cadastro type, then kept only if
        // their tribute differs from this entity's tribute and their field equals one of this
        // entity's fields. Example: this tribute uses field X and a stored line of tribute B also
        // uses X, so that line is reported. Stored lines of the same tribute are excluded, so
        // saving a configuration again with its own fields does not conflict.
        List<CalculoTributoScript> ocorrenciasOutrosTributos = getCamposDinamicosCalculoPorDivida(calculoTributo.getDivida().getTipoDivida(), calculoTributo.getDivida().getTipoCadastro()).stream()
                .filter(calculoTributoScript -> Objects.nonNull(calculoTributoScript.getCampoDinamico()))
                .filter(calculoTributoScript -> !calculoTributo.getTributo().getTributo().equals(calculoTributoScript.getTributo())
                                                && camposDinamicosTributo.stream().anyMatch(campo -> campo.equals(calculoTributoScript.getCampoDinamico())))
                .collect(Collectors.toList());

        // True when at least one conflict was found; the message puts a line break after the colon
        // and lists each conflict as tribute-identifier (field identifier), separated by commas.
        if (Boolean.FALSE.equals(ocorrenciasOutrosTributos.isEmpty())) {
            throw new EloValidationException(String.format(
                    "Existem campos dinâmicos selecionados em outros Tributos:%n%s",
                    ocorrenciasOutrosTributos.stream()
                            .map(calculoTributoScript -> String.format(
                                    "%s-%s (%s)",
                                    calculoTributoScript.getTributo(),
                                    calculoTributoScript.getIdentificador(),
                                    calculoTributoScript.getCampoDinamico().getIdentificador()))
                            .collect(Collectors.joining(", "))));
        }
    }

    public List<CalculoTributo> findByDividasAndExercicio(List<Divida> dividas, Long exercicio) {
        return calculoTributoRepository.findByDividaInAndExercicio(dividas, exercicio);
    }

    /**
     * The repository query takes debt ids, so the entities are reduced to their ids first.
     */
    public List<CalculoTributo> findByDividasAndExercicioJoinFetchScript(List<Divida> dividas, Long exercicio) {
        List<Long> idsDividas = dividas.stream().map(Divida::getId).collect(Collectors.toList());

        List<CalculoTributo> tributos = calculoTributoRepository.findByDividasAndExercicioJoinFetchScript(idsDividas, exercicio);
        // Every dynamic field on the loaded scripts is replaced by its unproxied Hibernate
        // instance with its field group initialized, so callers get loaded objects rather than
        // lazy proxies.
        tributos.forEach(calculoTributo -> {
            calculoTributo.getScript().forEach(calculoTributoScript -> {
                if (Objects.nonNull(calculoTributoScript.getCampoDinamico())) {
                    Campo campo = (Campo) Hibernate.unproxy(calculoTributoScript.getCampoDinamico());
                    Hibernate.initialize(campo.getGrupoCampo());
                    calculoTributoScript.setCampoDinamico(campo);
                }
            });
        });

        return tributos;
    }

    /**
     * Retorna os campos auxiliares para o cálculo do tributo, sendo composto pelos objetos fixos do sistemas (cadastros, segmento, testadas) e os campos dinâmicos disponíveis.
     * <br/>Também são listados as funções disponíveis em {@link CalculoContext} com a {@link AutoCompleteDetail} anotação
     */
    public AuxiliaresCalculoDTO getAuxiliares(Long exercicio, TipoDivida tipoDivida, TipoCadastro tipoCadastro) {
        // Functions and value tables are always filled; the three field lists are set only when a
        // debt type is given, otherwise they keep whatever the new DTO holds.
        AuxiliaresCalculoDTO result = new AuxiliaresCalculoDTO();
        result.setFuncoes(getFuncoesFromContext());
        result.setTabelasValor(getTabelasValor(exercicio));
        if (Objects.nonNull(tipoDivida)) {
            result.setCamposDinamicos(getCamposDinamicos(tipoDivida, tipoCadastro));
            result.setCamposFixos(getCamposFixos(tipoDivida, tipoCadastro));
            result.setCamposDinamicosOutrosTributos(getCamposDinamicosCalculoPorDivida(tipoDivida, tipoCadastro));
        }
        return result;
    }

    private List<CampoDetalheDTO> getCamposFixos(TipoDivida tipoDivida, TipoCadastro tipoCadastro) {
        List<CampoDetalheDTO> result = new ArrayList<>();
        // The three checks are independent ifs, so a cadastro type reporting more than one flag
        // collects every matching group, in the order written here. Imobiliário contributes four
        // DTO classes, mobiliário four and rural one.
        var tipoCadastroParaCampo = Calculo.getTipoCadastroByTipoDivida(tipoDivida, tipoCadastro);
        if (tipoCadastroParaCampo.isImobiliario()) {
            result.addAll(getCamposFixos(ImobiliarioDTO.class, CampoDetalheDTO.OrigemCampoDetalhe.CADASTRO));
            result.addAll(getCamposFixos(ImobiliarioSegmentoDTO.class, CampoDetalheDTO.OrigemCampoDetalhe.SEGMENTO));
            result.addAll(getCamposFixos(ImobiliarioTestadaDTO.class, CampoDetalheDTO.OrigemCampoDetalhe.TESTADA));
            result.addAll(getCamposFixos(ImobiliarioTestadaGenericaDTO.class, CampoDetalheDTO.OrigemCampoDetalhe.TESTADA_GENERICA));
        }
        if (tipoCadastroParaCampo.isMobiliario()) {
            result.addAll(getCamposFixos(MobiliarioDTO.class, CampoDetalheDTO.OrigemCampoDetalhe.CADASTRO));
            result.addAll(getCamposFixos(MobiliarioAtividadeDTO.class, CampoDetalheDTO.OrigemCampoDetalhe.ATIVIDADE));
            result.addAll(getCamposFixos(MobiliarioCnaeDTO.class, CampoDetalheDTO.OrigemCampoDetalhe.CNAE));
            result.addAll(getCamposFixos(MobiliarioServicoDTO.class, CampoDetalheDTO.OrigemCampoDetalhe.SERVICO));
        }
        if (tipoCadastroParaCampo.isRural()) {
            result.addAll(getCamposFixos(RuralDTO.class, CampoDetalheDTO.OrigemCampoDetalhe.CADASTRO));
        }

        return result;
    }

    @VisibleForTesting
    List<CampoDetalheDTO> getCamposFixos(Class classToExtract, CampoDetalheDTO.OrigemCampoDetalhe origem) {
        // getDeclaredFields returns only fields declared in that class, not inherited ones, and
        // only those annotated with AutoCompleteDetail become entries, labelled by the annotation.
        // All entries of one call share the same origin, so the sort orders them by field name;
        // lists merged by the caller are not sorted again.
        return Stream.of(classToExtract.getDeclaredFields())
                .filter(field -> field.isAnnotationPresent(AutoCompleteDetail.class))
                .map(field -> {
                    var annotation = field.getAnnotation(AutoCompleteDetail.class);
                    return new CampoDetalheDTO(
                            field.getName(),
                            annotation.label(),
                            origem,
                            parseClass(field.getType()));
                })
                .sorted(Comparator.comparing(CampoDetalheDTO::getOrigem)
                        .thenComparing(CampoDetalheDTO::getNome))
                .collect(Collectors.toList());
    }

    /**
     * Only the exact wrapper classes Long and Double map to numeric types; primitives and other
     * numeric classes fall through. Example: a field of type Integer is reported as TEXTO.
     */
    private TipoCampo parseClass(Class<?> type) {
        if (type.equals(Long.class)) {
            return TipoCampo.INTEIRO;
        } else if (type.equals(Double.class)) {
            return TipoCampo.DECIMAL;
        } else {
            return TipoCampo.TEXTO;
        }
    }

    private List<CampoDetalheDTO> getCamposDinamicos(TipoDivida tipoDivida, TipoCadastro tipoCadastro) {
        var tipoCadastroParaCampos = Calculo.getTipoCadastroByTipoDivida(tipoDivida, tipoCadastro);

        // Supported cadastro types and the field functionalities whose groups supply dynamic
        // fields; imobiliário draws on three functionalities, the others on one.
        Map<TipoCadastro, List<FuncionalidadeCampo>> funcionalidades = Map.of(
                TipoCadastro.IMOBILIARIO, Arrays.asList(FuncionalidadeCampo.TERRENO, FuncionalidadeCampo.SEGMENTO, FuncionalidadeCampo.LOGRADOURO),
                TipoCadastro.MOBILIARIO, Collections.singletonList(FuncionalidadeCampo.MOBILIARIO),
                TipoCadastro.RURAL, Collections.singletonList(FuncionalidadeCampo.RURAL));

        // A cadastro type missing from the map yields an empty list, which is rejected with a
        // validation error instead of returning no fields.
        var funcionalidadeCampo = funcionalidades.getOrDefault(tipoCadastroParaCampos, Collections.emptyList());
        if (funcionalidadeCampo.isEmpty()) {
            throw new EloValidationException(String.format("Não foi implementado campos dinâmicos para o tipo de cadastro %s", tipoCadastroParaCampos));
        }

        return grupoCampoService.getCampoDetalhesPorFuncionalidade(funcionalidadeCampo);
    }

    /**
     * Shared by save validation and getAuxiliares; only script lines that carry a dynamic field
     * are returned.
     */
    public List<CalculoTributoScript> getCamposDinamicosCalculoPorDivida(TipoDivida tipoDivida, TipoCadastro tipoCadastro) {
        return calculoTributoScriptRepository.findByCampoDinamicoNotNullAndTipoDividaAndTipoCadastro(tipoDivida, tipoCadastro);
    }

    /**
     * Lists fields flagged to store calculation results. A SEGMENTO configuration always uses
     * segment fields regardless of the debt type; otherwise the debt type alone picks the
     * functionality, and an unhandled cadastro type leaves the list empty.
     */
    public List<Campo> getCamposDinamicosCalculo(String search, TipoDivida tipoDivida, TipoCalculoConfig tipoCalculoConfig) {
        List<Campo> campos = new ArrayList<>();

        if (TipoCalculoConfig.SEGMENTO.equals(tipoCalculoConfig)) {
            campos.addAll(campoRepository.findAllByArmazenaResultadoCalculoTrueAndGrupoCampoFuncionalidadeIn(Collections.singletonList(FuncionalidadeCampo.SEGMENTO)));
        } else {
            switch (Calculo.getTipoCadastroByTipoDivida(tipoDivida)) {
                case IMOBILIARIO:
                    campos.addAll(campoRepository.findAllByArmazenaResultadoCalculoTrueAndGrupoCampoFuncionalidadeIn(Collections.singletonList(FuncionalidadeCampo.TERRENO)));
                    break;
                case MOBILIARIO:
                    campos.addAll(campoRepository.findAllByArmazenaResultadoCalculoTrueAndGrupoCampoFuncionalidadeIn(Collections.singletonList(FuncionalidadeCampo.MOBILIARIO)));
                    break;
                case RURAL:
                    campos.addAll(campoRepository.findAllByArmazenaResultadoCalculoTrueAndGrupoCampoFuncionalidadeIn(Collections.singletonList(FuncionalidadeCampo.RURAL)));
                    break;
                default:
                    break;
            }
        }

        // Blank search returns every field; otherwise a case-insensitive substring match on
        // identifier or description. Example: search "Area" matches identifier "area_total".
        if (StringUtils.isNotBlank(search)) {
            return campos.stream().filter(item -> item.getIdentificador().toLowerCase().contains(search.toLowerCase()) || item.getDescricao().toLowerCase().contains(search.toLowerCase())).collect(Collectors.toList());
        }

        return campos;
    }


    //-----------------------------------------------------------------------------
    // Métodos privados
    //-----------------------------------------------------------------------------

    private List<FuncaoDetalheDTO> getTabelasValor(Long exercicio) {
        // Each value table of the exercise becomes a callable function entry: parameter count is
        // the number of parameter columns and the parameter names are their descriptions. Example:
        // columns "Zona" and "Uso" give 2 parameters named "Zona, Uso". Entries are sorted by
        // table name.
        return tabelaValorService.findByExercicio(exercicio).stream()
                        .map(tabelaValor -> {
                            var detail = new FuncaoDetalheDTO();
                            detail.setNome(tabelaValor.getNome());
                            detail.setDescricao(tabelaValor.getDescricao());

                            List<TabelaValorColuna> colunasParametros = tabelaValor.getColunasParametros();
                            detail.setNumeroParametros(colunasParametros.size());
                            String nomeParametros = colunasParametros.stream().map(TabelaValorColuna::getDescricao).collect(Collectors.joining(", "));
                            detail.setNomeParametros(nomeParametros);

                            return detail;
                        })
                        .sorted(Comparator.comparing(FuncaoDetalheDTO::getNome))
                        .collect(Collectors.toList());

    }

    private List<FuncaoDetalheDTO> getFuncoesFromContext() {
        // Only methods declared directly in CalculoContext and annotated with AutoCompleteDetail
        // are listed. A single parameter lacking AutoCompleteParameter aborts the whole listing
        // with CalculoException, so every listed method must annotate all of its parameters.
        return Stream.of(CalculoContext.class.getDeclaredMethods())
                .filter(field -> field.isAnnotationPresent(AutoCompleteDetail.class))
                .map(method -> {
                    //Verificar se existe algum parâmetro sem a anotação
                    if (Stream.of(method.getParameters()).anyMatch(parameter -> !parameter.isAnnotationPresent(AutoCompleteParameter.class))) {
                        throw new CalculoException(String.format("O método %s possui parâmetros sem a anotação @AutoCompleteParameter", method.getName()));
                    }

                    var annotation = method.getAnnotation(AutoCompleteDetail.class);

                    var detail = new FuncaoDetalheDTO();
                    detail.setNome(method.getName());
                    detail.setDescricao(annotation.label());
                    detail.setNumeroParametros(method.getParameterCount());
                    // Parameter names come from the annotation values, not from reflection names,
                    // joined in declaration order. Example: parameters annotated "valor" and
                    // "taxa" give 2 parameters named "valor, taxa".
                    String nomeParametros = Stream.of(method.getParameters())
                            .map(parameter -> {
                                AutoCompleteParameter parameterAnnotation = parameter.getAnnotation(AutoCompleteParameter.class);
                                return parameterAnnotation.value();
                            }).collect(Collectors.joining(", "));
                    detail.setNomeParametros(nomeParametros);

                    return detail;
                })
                .sorted(Comparator.comparing(FuncaoDetalheDTO::getNome))
                .collect(Collectors.toList());
    }
}
