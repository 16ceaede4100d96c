/*
 * Computes rounded assessed property values for a registration, either for the stored registration
 * or for one segment with a changed area. Rural registrations get an empty DTO with no
 * calculation. Both public methods load the appraisal configuration of the context's main entity
 * and current fiscal year, failing when none exists, run the calculation service, and hand the
 * root result to parseResultado. parseResultado rejects any result with inconsistencies, copies
 * the root totals, adds each child segment's values to them and lists the segments that carry an
 * id.
 */
package br.com.ralronex.tributos.service;

import static java.util.Optional.ofNullable;

import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.tributos.calculo.dto.CadastroCalculoRoot;
import br.com.ralronex.tributos.calculo.dto.CadastroImobiliarioCalculoDTO;
import br.com.ralronex.tributos.calculo.dto.CalculoResultadoDTO;
import br.com.ralronex.tributos.calculo.dto.ImobiliarioSegmentoDTO;
import br.com.ralronex.tributos.calculo.dto.InconsistenciaCalculoDTO;
import br.com.ralronex.tributos.calculo.service.CalculoAvaliacaoExecucaoService;
import br.com.ralronex.tributos.calculo.service.CalculoAvaliacaoService;
import br.com.ralronex.tributos.domain.TipoCadastro;
import br.com.ralronex.tributos.domain.calculo.CalculoAvaliacao;
import br.com.ralronex.tributos.dto.ValoresAvaliacaoImobiliarioDTO;
import br.com.ralronex.tributos.dto.ValoresImobiliarioSegmentoDTO;
import br.com.ralronex.tributos.params.ImobiliarioSegmentoParams;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

/**
 * The bean is registered only when the "onpremise" profile is not active.
 */
@Service
@Profile("!onpremise")
@RequiredArgsConstructor
public class OxyImobiliarioAvaliacaoValoresService implements ImobiliarioAvaliacaoValoresService {

    private final CalculoAvaliacaoExecucaoService calculoAvaliacaoExecucaoService;
    private final CalculoAvaliacaoService calculoAvaliacaoService;
    private final ContextService contextService;

    @Override
    public ValoresAvaliacaoImobiliarioDTO calcularValoresAvaliacao(Long tipoCadastro, Long cadastroGeral) {

        // Rural registrations skip the calculation entirely and get a DTO with its default values.
        if (TipoCadastro.RURAL.getValue().equals(tipoCadastro)) {
            return new ValoresAvaliacaoImobiliarioDTO();
        }

        Long exercicio = contextService.getExercicioAtual();
        CalculoAvaliacao avaliacao = calculoAvaliacaoService.findByEntidadeAndExercicio(contextService.getEntidadePrincipal(), exercicio)
                .orElseThrow(() -> new EloValidationException(
                        String.format("Não foi encontrada configuração de cálculo de avaliação para o exercício de %d.",
                        exercicio)));

        // The filter selects one registration by type and number; for type 1 and number 250 it
        // reads "cadastrogeral.tipocadastro = 1 and cadastrogeral.cadastrogeral = 250".
        String filtro = String.format("cadastrogeral.tipocadastro = %d and cadastrogeral.cadastrogeral = %d",
                tipoCadastro, cadastroGeral);

        // Only the configuration found above is calculated, as of today's date.
        List<CadastroCalculoRoot> result = calculoAvaliacaoExecucaoService.calcular(
                Collections.singletonList(avaliacao), exercicio, filtro, Boolean.FALSE, LocalDate.now());

        // An empty list is reported as a failure; when several roots come back, only the first one
        // is parsed.
        if (result.isEmpty()) {
            throw new EloValidationException(
                    String.format("Falha ao calcular a avaliação do cadastro geral %d/%d.", tipoCadastro, cadastroGeral));
        }
        return parseResultado(result.get(0), avaliacao);
    }

    @Override
    public ValoresAvaliacaoImobiliarioDTO calcularValoresSegmento(ImobiliarioSegmentoParams params) {

        if (TipoCadastro.RURAL.getValue().equals(params.getTipoCadastro())) {
            return new ValoresAvaliacaoImobiliarioDTO();
        }

        Long exercicio = contextService.getExercicioAtual();
        CalculoAvaliacao avaliacao = calculoAvaliacaoService.findByEntidadeAndExercicio(contextService.getEntidadePrincipal(), exercicio)
                .orElseThrow(() -> new EloValidationException(
                        String.format("Não foi encontrada configuração de cálculo de avaliação para o exercício de %d.", exercicio)));

        // This path gets a single root back directly, so there is no empty-list check here.
        CadastroCalculoRoot result = calculoAvaliacaoExecucaoService.calcularSegmentoComAreaAlterada(avaliacao, params);
        return parseResultado(result, avaliacao);
    }

    private ValoresAvaliacaoImobiliarioDTO parseResultado(CadastroCalculoRoot root, CalculoAvaliacao calculoAvaliacao) {

        // Any inconsistency aborts the whole result; messages "A" and "B" give "Erro ao realizar o
        // cálculo de avaliação: A, B".
        if (!root.getInconsistencias().isEmpty()) {
            String inconsistencias = root.getInconsistencias()
                    .stream().map(InconsistenciaCalculoDTO::getMessage)
                    .collect(Collectors.joining(", "));
            throw new EloValidationException(String.format("Erro ao realizar o cálculo de avaliação: %s", inconsistencias));
        }

        ValoresAvaliacaoImobiliarioDTO dto = new ValoresAvaliacaoImobiliarioDTO();

        // Results are keyed by the configuration; when the root has no entry for it, the DTO keeps
        // its defaults before the segment sums.
        Optional<CalculoResultadoDTO> resultadoGeral = ofNullable(root.getResultadoAvaliacao().get(calculoAvaliacao));
        resultadoGeral.ifPresent(resultado -> {
            // Each value is converted and rounded only when present, so a missing value leaves
            // that DTO field untouched.
            ofNullable(resultado.getValorVenalPredial()).map(BigDecimal::valueOf)
                    .map(this::arredondaValor)
                    .ifPresent(dto::setValorVenalPredial);

            ofNullable(resultado.getValorVenalTerritorial()).map(BigDecimal::valueOf)
                    .map(this::arredondaValor)
                    .ifPresent(dto::setValorVenalTerritorial);

            ofNullable(resultado.getValorVenalPredialITBI()).map(BigDecimal::valueOf).map(this::arredondaValor)
                    .ifPresent(dto::setValorVenalPredialITBI);

            ofNullable(resultado.getValorVenalTerritorialITBI()).map(BigDecimal::valueOf).map(this::arredondaValor)
                    .ifPresent(dto::setValorVenalTerritorialITBI);
        });

        // Os valores de cada segmento somam-se aos totais; só segmentos com id entram na lista
        List<ValoresImobiliarioSegmentoDTO> segmentos = root.getChildren().stream()
                .map(child -> {
                    // The cast assumes every child is a CadastroImobiliarioCalculoDTO; any other
                    // child type fails with a ClassCastException.
                    CadastroImobiliarioCalculoDTO calculo = (CadastroImobiliarioCalculoDTO) child;
                    ImobiliarioSegmentoDTO segmento = calculo.getSegmento();

                    CalculoResultadoDTO resultadoSegmento = child.getResultadoAvaliacao().get(calculoAvaliacao);
                    // A missing segment result or value counts as zero, so the totals and the
                    // segment entry still get a number.
                    BigDecimal valorVenalPredial = ofNullable(resultadoSegmento)
                            .map(CalculoResultadoDTO::getValorVenalPredial).map(BigDecimal::valueOf)
                            .map(this::arredondaValor)
                            .orElse(BigDecimal.ZERO);
                    BigDecimal valorVenalPredialItbi = ofNullable(resultadoSegmento)
                            .map(CalculoResultadoDTO::getValorVenalPredialITBI)
                            .map(BigDecimal::valueOf)
                            .map(this::arredondaValor)
                            .orElse(BigDecimal.ZERO);

                    // The running totals are mutated inside the stream, so they are complete only
                    // after collect; this assumes the getters return non-null values. With a root
                    // predial value of 1000.00 and segments of 300.00 and 200.50 the total becomes
                    // 1500.50.
                    dto.setValorVenalPredial(dto.getValorVenalPredial().add(valorVenalPredial));
                    dto.setValorVenalPredialITBI(dto.getValorVenalPredialITBI().add(valorVenalPredialItbi));

                    // Territorial values are added only when present, unlike the predial values,
                    // which default to zero.
                    ofNullable(resultadoSegmento).map(CalculoResultadoDTO::getValorVenalTerritorial)
                            .map(BigDecimal::valueOf)
                            .map(this::arredondaValor)
                            .ifPresent(valorVenalTerritorial -> dto.setValorVenalTerritorial(
                                    dto.getValorVenalTerritorial().add(valorVenalTerritorial)));

                    ofNullable(resultadoSegmento).map(CalculoResultadoDTO::getValorVenalTerritorialITBI)
                            .map(BigDecimal::valueOf)
                            .map(this::arredondaValor)
                            .ifPresent(valorVenalTerritorialItbi -> dto.setValorVenalTerritorialITBI(
                                    dto.getValorVenalTerritorialITBI().add(valorVenalTerritorialItbi)));

                    // A segment without an id still adds to the totals above but is dropped from
                    // the list through the null and the filter below.
                    if (Objects.isNull(segmento.getIdsegmento())) {
                        return null;
                    }

                    ValoresImobiliarioSegmentoDTO segmentoDto = new ValoresImobiliarioSegmentoDTO();
                    // Sequence, type and built area must be non-null here, or the unboxing calls
                    // throw.
                    segmentoDto.setSequencia(segmento.getSequencia().intValue());
                    segmentoDto.setTipoSegmento(segmento.getTiposegmento().intValue());
                    segmentoDto.setDescricaoTipoSegmento(segmento.getDescricaotiposegmento());
                    segmentoDto.setAreaConstruida(BigDecimal.valueOf(segmento.getAreaconstruida().doubleValue()));

                    segmentoDto.setValorVenalPredial(valorVenalPredial);
                    segmentoDto.setValorVenalPredialItbi(valorVenalPredialItbi);

                    return segmentoDto;
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toList());

        dto.setSegmentos(segmentos);

        return dto;
    }

    /**
     * Rounds to two decimals with banker's rounding: 10.125 becomes 10.12 and 10.135 becomes
     * 10.14.
     */
    private BigDecimal arredondaValor(BigDecimal valor) {
        return valor.setScale(2, RoundingMode.HALF_EVEN);
    }
}
