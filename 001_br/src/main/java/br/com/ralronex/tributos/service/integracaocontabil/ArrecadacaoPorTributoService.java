/*
 * Summarises collection amounts per tributo. Both public methods validate the filter dates, load
 * rows from the repository, group them by tributo, sum each group with reduceValorArrecadacao and
 * sort the groups using the Pageable's sort. imprimir returns every group in one page, while
 * getArrecadacaoPorTributo also sums all rows into overall totals and returns only the requested
 * page of groups. The net value is recomputed from the summed components, not taken from the rows.
 */
package br.com.ralronex.tributos.service.integracaocontabil;

import br.com.ralronex.tributos.dto.FiltroArrecadacaoPorTributoDTO;
import br.com.ralronex.tributos.dto.integracaocontabil.ArrecadacaoPorTributoResumoDTO;
import br.com.ralronex.tributos.dto.integracaocontabil.ArrecadacaoPorTributoValoresDTO;
import br.com.ralronex.tributos.repository.integracaocontabil.ArrecadacaoPorTributoRepository;

import com.google.common.base.Stopwatch;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class ArrecadacaoPorTributoService {
    private final ArrecadacaoPorTributoRepository arrecadacaoPorTributoRepository;

    public ArrecadacaoPorTributoService(ArrecadacaoPorTributoRepository arrecadacaoPorTributoRepository) {
        this.arrecadacaoPorTributoRepository = arrecadacaoPorTributoRepository;
    }

    /**
     * Returns all groups (isPrint true); pageable is used only for sorting and the page metadata.
     */
    public Page<ArrecadacaoPorTributoValoresDTO> imprimir(FiltroArrecadacaoPorTributoDTO filtro, Pageable pageable) {
        filtro.validaDatas();
        Stopwatch stopwatch = Stopwatch.createStarted();
        log.debug("Imprimir - resumo arrecadação por tributo...");
        List<ArrecadacaoPorTributoValoresDTO> listTributoValores = arrecadacaoPorTributoRepository.queryArrecadacaoPorTributo(filtro);
        log.debug("Imprimir - resumo arrecadação por tributo levou {}", stopwatch.stop());
        return getValoresArrecadacaoPorTributo(listTributoValores, pageable, true);
    }

    public ArrecadacaoPorTributoResumoDTO getArrecadacaoPorTributo(FiltroArrecadacaoPorTributoDTO filtro, Pageable pageable) {
        ArrecadacaoPorTributoResumoDTO resumo = new ArrecadacaoPorTributoResumoDTO();
        filtro.validaDatas();
        Stopwatch stopwatch = Stopwatch.createStarted();
        log.debug("Consultando resumo arrecadação por tributo...");
        List<ArrecadacaoPorTributoValoresDTO> listTributoValores = arrecadacaoPorTributoRepository.queryArrecadacaoPorTributo(filtro);
        log.debug("Consultando resumo arrecadação por tributo levou {}", stopwatch.stop());
        // Overall totals reduce the raw rows directly, with no tributo, so they do not depend on
        // grouping or paging.
        ArrecadacaoPorTributoValoresDTO valoresAcumulados = reduceValorArrecadacao(Optional.empty(), listTributoValores);
        resumo.setTotalPrincipal(valoresAcumulados.getValorPrincipal());
        resumo.setTotalJuros(valoresAcumulados.getValorJuros());
        resumo.setTotalMulta(valoresAcumulados.getValorMulta());
        resumo.setTotalCorrecao(valoresAcumulados.getValorCorrecao());
        resumo.setTotalDesconto(valoresAcumulados.getValorDesconto());
        resumo.setTotalLiquido(valoresAcumulados.getValorLiquido());
        resumo.setValoresPaginados(getValoresArrecadacaoPorTributo(listTributoValores, pageable, false));
        return resumo;

    }

    /**
     * groupingBy yields groups in no defined order; only sortGroupedValues gives them a stable
     * order.
     */
    private Page<ArrecadacaoPorTributoValoresDTO> getValoresArrecadacaoPorTributo(List<ArrecadacaoPorTributoValoresDTO> list, Pageable pageable, boolean isPrint) {
        List<ArrecadacaoPorTributoValoresDTO> valoresAgrupados = new ArrayList<>();

        list.stream()
                .collect(Collectors.groupingBy(ArrecadacaoPorTributoValoresDTO::getTributo))
                .forEach((tributo, valoresDoTributo) ->
                        valoresAgrupados.add(reduceValorArrecadacao(Optional.of(tributo), valoresDoTributo))
                );

        // Spring's Sort text such as "valorJuros: DESC" becomes "valorJuros DESC", and "UNSORTED"
        // becomes empty so sorting is skipped.
        String pageableSort = pageable.getSort().toString().replace(":", "").replaceAll("(?i)unsorted", "");
        sortGroupedValues(valoresAgrupados, pageableSort);
        if (isPrint) {
            // The page total equals the number of groups, since the list is not sliced.
            return new PageImpl<>(valoresAgrupados, pageable, valoresAgrupados.size());
        }
        // Slices the sorted groups by offset and size, e.g. offset 20 and size 10 over 25 groups
        // give groups 21 to 25 with total 25.
        List<ArrecadacaoPorTributoValoresDTO> valores = valoresAgrupados.stream()
                .skip(pageable.getOffset())
                .limit(pageable.getPageSize())
                .collect(Collectors.toList());
        return new PageImpl<>(valores, pageable, valoresAgrupados.size());
    }

    private void sortGroupedValues(List<ArrecadacaoPorTributoValoresDTO> valoresAgrupados, String pageableSort) {
        Map<String, Comparator<ArrecadacaoPorTributoValoresDTO>> comparatorMap = new HashMap<>();
        comparatorMap.put("tributo", Comparator.comparing(ArrecadacaoPorTributoValoresDTO::getTributo));
        comparatorMap.put("valorprincipal", Comparator.comparing(ArrecadacaoPorTributoValoresDTO::getValorPrincipal));
        comparatorMap.put("valorjuros", Comparator.comparing(ArrecadacaoPorTributoValoresDTO::getValorJuros));
        comparatorMap.put("valormulta", Comparator.comparing(ArrecadacaoPorTributoValoresDTO::getValorMulta));
        comparatorMap.put("valorcorrecao", Comparator.comparing(ArrecadacaoPorTributoValoresDTO::getValorCorrecao));
        comparatorMap.put("valordesconto", Comparator.comparing(ArrecadacaoPorTributoValoresDTO::getValorDesconto));
        comparatorMap.put("valorliquido", Comparator.comparing(ArrecadacaoPorTributoValoresDTO::getValorLiquido));
        // Map keys are lowercase and the field is lowercased before lookup. An unknown field leaves the list
        // in grouping order.
        if (!pageableSort.isEmpty()) {
            // The first token is the property and the second is the direction.
            String[] split = pageableSort.split(" ");
            String field = split[0].toLowerCase(Locale.ROOT);
            String direction = split[1];

            Comparator<ArrecadacaoPorTributoValoresDTO> comparator = comparatorMap.get(field);
            Stopwatch stopwatch = Stopwatch.createStarted();
            log.debug("Ordenando resumo arrecadação por tributo...");
            if (comparator != null) {
                // Only the exact text "DESC" reverses the order; anything else sorts ascending.
                if ("DESC".equals(direction)) {
                    comparator = comparator.reversed();
                }

                valoresAgrupados.sort(comparator);
            }
            log.debug("Ordenando resumo arrecadação por tributo levou {}", stopwatch.stop());
        }
    }

    /**
     * Folds the items into a new DTO and sets tributo when given. Each step adds the item's five
     * components to the running sums and recomputes valorLiquido as principal + juros + multa +
     * correcao - desconto, so the items' own valorLiquido is ignored, e.g. 100 + 5 + 2 + 3 - 10 =
     * 100. An empty list returns the fresh DTO with nothing added.
     */
    private ArrecadacaoPorTributoValoresDTO reduceValorArrecadacao(Optional<String> tributo, List<ArrecadacaoPorTributoValoresDTO> valores) {
        return valores.stream()
                .reduce(new ArrecadacaoPorTributoValoresDTO(), (acc, item) -> {
                    tributo.ifPresent(acc::setTributo);
                    acc.setValorPrincipal(acc.getValorPrincipal().add(item.getValorPrincipal()));
                    acc.setValorJuros(acc.getValorJuros().add(item.getValorJuros()));
                    acc.setValorMulta(acc.getValorMulta().add(item.getValorMulta()));
                    acc.setValorCorrecao(acc.getValorCorrecao().add(item.getValorCorrecao()));
                    acc.setValorDesconto(acc.getValorDesconto().add(item.getValorDesconto()));
                    acc.setValorLiquido(acc.getValorPrincipal().add(acc.getValorJuros())
                            .add(acc.getValorMulta())
                            .add(acc.getValorCorrecao())
                            .subtract(acc.getValorDesconto()));
                    return acc;
                });
    }
}
