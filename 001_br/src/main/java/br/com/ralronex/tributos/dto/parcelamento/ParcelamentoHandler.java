/*
 * Aggregates the per-revenue instalment values of simulated debts, keyed by revenue code and, for
 * agruparPorParcela, also by instalment number. LinkedHashMaps keep the results in first-seen
 * order. Both public methods share the private tributo helper, which creates a
 * ParcelamentoTributoDTO the first time a revenue appears and hands back the same one afterwards,
 * so ParcelamentoTributoDTO.add accumulates across debts.
 */
package br.com.ralronex.tributos.dto.parcelamento;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Groups the instalments per revenue of the simulated debts, by revenue or by instalment.
 */
public final class ParcelamentoHandler {

    private ParcelamentoHandler() {
    }

    /**
     * One entry per revenue with the values of every instalment of every debt summed.
     */
    public static List<ParcelamentoTributoDTO> agruparPorTributo(List<AiseDebitoParcelamentoDTO> debitos) {
        Map<String, ParcelamentoTributoDTO> tributos = new LinkedHashMap<>();
        // Example: two debts, each with instalments 1 and 2 of revenue A, give a single A entry
        // that sums all four instalments.
        debitos.forEach(debito -> debito.getParcelaReceita().forEach(parcela -> tributo(tributos, parcela).add(parcela)));
        return new ArrayList<>(tributos.values());
    }

    /**
     * One entry per instalment number, each with its values per revenue summed over the debts.
     */
    public static List<ParcelaParcelamentoDTO> agruparPorParcela(List<AiseDebitoParcelamentoDTO> debitos) {
        Map<Long, ParcelaParcelamentoDTO> parcelas = new LinkedHashMap<>();
        Map<Long, Map<String, ParcelamentoTributoDTO>> tributosPorParcela = new LinkedHashMap<>();
        debitos.forEach(debito -> debito.getParcelaReceita().forEach(parcela -> {
            ParcelaParcelamentoDTO dto = parcelas.computeIfAbsent(parcela.getParcela(), numero -> {
                ParcelaParcelamentoDTO nova = new ParcelaParcelamentoDTO();
                nova.setParcela(numero);
                return nova;
            });
            // Keeps the earliest due date seen for this number across debts; a null incoming date
            // never replaces one already set.
            if (Objects.isNull(dto.getDataVencimento())
                    || (Objects.nonNull(parcela.getDataVencimento()) && parcela.getDataVencimento().isBefore(dto.getDataVencimento()))) {
                dto.setDataVencimento(parcela.getDataVencimento());
            }
            tributo(tributosPorParcela.computeIfAbsent(parcela.getParcela(), numero -> new LinkedHashMap<>()), parcela).add(parcela);
        }));
        // Runs only after every debt is read, so each instalment gets its complete per-revenue
        // sums; every key in parcelas also exists in tributosPorParcela.
        parcelas.forEach((numero, dto) -> dto.setParcelaReceita(new ArrayList<>(tributosPorParcela.get(numero).values())));
        return new ArrayList<>(parcelas.values());
    }

    private static ParcelamentoTributoDTO tributo(Map<String, ParcelamentoTributoDTO> tributos, AiseParcelaReceitaParcelamentoDTO parcela) {
        return tributos.computeIfAbsent(parcela.getReceita(), receita -> {
            ParcelamentoTributoDTO dto = new ParcelamentoTributoDTO();
            dto.setReceita(receita);
            dto.setReceitaDescricao(parcela.getReceitaDescricao());
            dto.setClassificacaoTributo(parcela.getClassificacaoTributo());
            return dto;
        });
    }
}
