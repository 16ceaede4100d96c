/*
 * Validates and loads answers to configurable fields attached to a feature such as land, segment
 * or street. validaRespostas builds the full set of expected answers from the feature's field
 * groups and fills in the submitted values. It then enforces mandatory fields and each field's
 * cross-field rules against another field's answer, stopping at the first broken rule.
 * getRespostasAgrupadas loads stored answers for one record through a feature-specific repository
 * query and groups them by field group.
 */
package br.com.ralronex.tributos.service.camposdinamicos;

import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.core.service.support.ReadOnlyService;
import br.com.ralronex.tributos.domain.camposdinamicos.FuncionalidadeCampo;
import br.com.ralronex.tributos.domain.camposdinamicos.GrupoCampo;
import br.com.ralronex.tributos.domain.camposdinamicos.Resposta;
import br.com.ralronex.tributos.dto.camposdinamicos.GrupoRespostasDTO;
import br.com.ralronex.tributos.dto.camposdinamicos.RespostaDTO;
import br.com.ralronex.tributos.repository.camposdinamicos.GrupoCampoRepository;
import br.com.ralronex.tributos.repository.camposdinamicos.RespostaRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class RespostaService extends ReadOnlyService<Resposta, Long> {

    private final GrupoCampoRepository grupoCampoRepository;
    private final RespostaRepository respostaRepository;

    public RespostaService(final GrupoCampoRepository grupoCampoRepository, final RespostaRepository respostaRepository) {
        this.grupoCampoRepository = grupoCampoRepository;
        this.respostaRepository = respostaRepository;
    }

    public void validaRespostas(final List<? extends Resposta> lista, FuncionalidadeCampo funcionalidade) {
        // The expected answers come from the feature's configured groups, so only fields
        // configured for the feature are checked. Submitted answers for other fields are dropped.
        List<Resposta> respostas = getRespostasAgrupadasVazias(funcionalidade).stream()
                .flatMap(grupoRespostasDTO -> grupoRespostasDTO.getRespostas().stream())
                .collect(Collectors.toList());

        // Keyed by exact field identifier. When the same field is submitted twice, the merge
        // function keeps the first occurrence and ignores the rest.
        final Map<String, ? extends Resposta> respostasInformadas = lista.stream()
                .collect(Collectors.toMap(resposta -> resposta.getCampo().getIdentificador(), Function.identity(), (resposta1, resposta2) -> resposta1));

        // Expected answers with no matching submission keep whatever value and alternative the
        // group DTO gave them.
        respostas.forEach(resposta -> {
            final Resposta respostaInformada = respostasInformadas.get(resposta.getCampo().getIdentificador());
            if (Objects.nonNull(respostaInformada)) {
                resposta.setValor(respostaInformada.getValor());
                resposta.setAlternativa(respostaInformada.getAlternativa());
            }
        });

        respostas.forEach(resposta -> {
            // A field counts as answered when its text value is not blank or it has a chosen
            // alternative. Example: a value of "  " with no alternative counts as unanswered, so a
            // mandatory field fails here before its cross-field rules run.
            if (Boolean.TRUE.equals(resposta.getCampo().getObrigatorio())
                    && StringUtils.isBlank(resposta.getValor())
                    && Objects.isNull(resposta.getAlternativa())) {
                throw new EloValidationException(String.format("O campo '%s' é obrigatório", resposta.getCampo().getDescricao()));
            }

            resposta.getCampo().getValidacoes().forEach(validacao -> {
                // Unlike the submitted-answer map, the dependent field is matched by identifier
                // ignoring case. If no expected answer matches, the rule itself is treated as
                // invalid and validation fails even if all answers are fine.
                final Resposta respostaParaValidacao = respostas.stream().filter(r -> r.getCampo().getIdentificador().equalsIgnoreCase(validacao.getCampoDependente())).findFirst()
                        .orElseThrow(() -> new EloValidationException(String.format("O Campo dependente '%s' não foi localizado.", validacao.getCampoDependente())));

                // Each case compares the "answered" state of this field with that of the dependent
                // field, as defined above. Rule types not listed here are ignored.
                switch (validacao.getTipo()) {
                    case OBRIGATORIO_SE_PRESENTE:
                        // Fails when this field is unanswered while the dependent field is
                        // answered.
                        if (StringUtils.isBlank(resposta.getValor())
                                && Objects.isNull(resposta.getAlternativa())
                                && (!StringUtils.isBlank(respostaParaValidacao.getValor())
                                || Objects.nonNull(respostaParaValidacao.getAlternativa()))
                        ) {

                            throw new EloValidationException(String.format("O campo '%s' deve estar respondido se o campo '%s' estiver.",
                                    resposta.getCampo().getDescricao(), respostaParaValidacao.getCampo().getDescricao()));
                        }
                        break;
                    case OBRIGATORIO_SE_AUSENTE:
                        // Fails when neither this field nor the dependent field is answered, so at
                        // least one of the two must be filled.
                        if (StringUtils.isBlank(resposta.getValor())
                                && Objects.isNull(resposta.getAlternativa())
                                && (StringUtils.isBlank(respostaParaValidacao.getValor())
                                && Objects.isNull(respostaParaValidacao.getAlternativa()))
                        ) {

                            throw new EloValidationException(String.format("O campo '%s' deve estar respondido se o campo '%s' não estiver.",
                                    resposta.getCampo().getDescricao(), respostaParaValidacao.getCampo().getDescricao()));
                        }
                        break;
                    case PROIBIDO_SE_PRESENTE:
                        // Fails when both fields are answered, so they are mutually exclusive.
                        if ((!StringUtils.isBlank(resposta.getValor())
                                || Objects.nonNull(resposta.getAlternativa()))
                                && ((!StringUtils.isBlank(respostaParaValidacao.getValor())
                                || Objects.nonNull(respostaParaValidacao.getAlternativa())))
                        ) {
                            throw new EloValidationException(String.format("O campo '%s' não deve estar respondido se o campo '%s' estiver.",
                                    resposta.getCampo().getDescricao(), respostaParaValidacao.getCampo().getDescricao()));
                        }
                        break;
                    case PROIBIDO_SE_AUSENTE:
                        // Fails when this field is answered but the dependent field is not.
                        if ((!StringUtils.isBlank(resposta.getValor())
                                || Objects.nonNull(resposta.getAlternativa()))
                                && ((StringUtils.isBlank(respostaParaValidacao.getValor())
                                && Objects.isNull(respostaParaValidacao.getAlternativa())))
                        ) {
                            throw new EloValidationException(String.format("O campo '%s' não deve estar respondido se o campo '%s' não estiver.",
                                    resposta.getCampo().getDescricao(), respostaParaValidacao.getCampo().getDescricao()));
                        }
                        break;
                    case OBRIGATORIO_SE_IGUAL:
                        // The rule value matches either the dependent's text, ignoring case, or
                        // its alternative's code as a string. Example: a rule value "2" with a
                        // dependent alternative whose code is 2 makes this field mandatory.
                        if (StringUtils.isBlank(resposta.getValor())
                                && Objects.isNull(resposta.getAlternativa())
                                && ((!StringUtils.isBlank(respostaParaValidacao.getValor())
                                && validacao.getValor().equalsIgnoreCase(respostaParaValidacao.getValor()))
                                || (Objects.nonNull(respostaParaValidacao.getAlternativa())
                                && validacao.getValor().equalsIgnoreCase(respostaParaValidacao.getAlternativa().getCodigo().toString())))
                        ) {

                            throw new EloValidationException(String.format("O campo '%s' é obrigatório se o campo '%s' for igual a '%s'.",
                                    resposta.getCampo().getDescricao(),
                                    respostaParaValidacao.getCampo().getDescricao(),
                                    validacao.getValor()));
                        }
                        break;
                    case PROIBIDO_SE_IGUAL:
                        // Uses the same match on the dependent field as the mandatory-if-equal
                        // rule, but fails when this field is answered while the match holds.
                        if ((!StringUtils.isBlank(resposta.getValor())
                                || Objects.nonNull(resposta.getAlternativa()))
                                && ((!StringUtils.isBlank(respostaParaValidacao.getValor())
                                && validacao.getValor().equalsIgnoreCase(respostaParaValidacao.getValor())
                        ) || (
                                (Objects.nonNull(respostaParaValidacao.getAlternativa())
                                        && validacao.getValor().equalsIgnoreCase(respostaParaValidacao.getAlternativa().getCodigo().toString()))))

                        ) {

                            throw new EloValidationException(String.format("O campo '%s' é proibido se o campo '%s' for igual a '%s'.",
                                    resposta.getCampo().getDescricao(),
                                    respostaParaValidacao.getCampo().getDescricao(),
                                    validacao.getValor()));
                        }
                        break;
                    default:
                        break;
                }
            });
        });
    }

    public List<GrupoRespostasDTO> getRespostasAgrupadasVazias(final FuncionalidadeCampo funcionalidade) {
        // Each group of the feature becomes one DTO via GrupoRespostasDTO.from, in the order the
        // repository returns the groups.
        final List<GrupoCampo> grupos = grupoCampoRepository.findByFuncionalidade(funcionalidade);
        return grupos.stream().map(GrupoRespostasDTO::from).collect(Collectors.toList());
    }

    public List<GrupoRespostasDTO> getRespostasAgrupadas(final FuncionalidadeCampo funcionalidade, final Long referencia) {

        final List<RespostaDTO> todasRespostas;

        // Each supported feature has its own repository query keyed by the referenced record's id.
        switch (funcionalidade) {
            case TERRENO:
                todasRespostas = respostaRepository.getRespostasFromTerreno(referencia);
                break;
            case SEGMENTO:
                todasRespostas = respostaRepository.getRespostasFromSegmento(referencia);
                break;
            case LOGRADOURO:
                todasRespostas = respostaRepository.getRespostasFromLogradouro(referencia);
                break;
            case AVULSO:
                todasRespostas = respostaRepository.getRespostasFromAvulso(referencia);
                break;
            case MOBILIARIO:
                todasRespostas = respostaRepository.getRespostasFromMobiliario(referencia);
                break;
            case RURAL:
                todasRespostas = respostaRepository.getRespostasFromRural(referencia);
                break;
            default:
                // Any other feature yields an empty list, so the method returns no groups rather
                // than failing.
                todasRespostas = new ArrayList<>();
                break;
        }


        List<GrupoRespostasDTO> respostasAgrupadas = new ArrayList<>();

        // Groups are keyed by each DTO's group value. groupingBy throws if that value is null and
        // gives no order guarantee, so the order of groups in the result is not fixed.
        todasRespostas.stream().collect(Collectors.groupingBy(RespostaDTO::getGrupoCampo)).forEach((grupoCampo, respostaDTOS) -> respostasAgrupadas.add(GrupoRespostasDTO.from(grupoCampo, respostaDTOS)));

        return respostasAgrupadas;
    }
}
