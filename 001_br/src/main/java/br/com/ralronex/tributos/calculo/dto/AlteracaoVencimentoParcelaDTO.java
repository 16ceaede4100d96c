/*
 * Builds due-date rows from boletos and returns them sorted for display. The single quota comes
 * first, followed by the parcels.
 */
package br.com.ralronex.tributos.calculo.dto;

import br.com.ralronex.tributos.domain.Bloqueto;

import java.time.LocalDate;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Data;

/**
 * Due date of one parcel of the calculation's carnês. The single quota is marked by cotaUnica
 * (its parcela is 0).
 */
@Data
public class AlteracaoVencimentoParcelaDTO {

    private Long parcela;
    private Boolean cotaUnica = Boolean.FALSE;
    private LocalDate vencimento;

    public static AlteracaoVencimentoParcelaDTO of(Bloqueto boleto) {
        AlteracaoVencimentoParcelaDTO dto = new AlteracaoVencimentoParcelaDTO();
        dto.setCotaUnica(boleto.isCotaUnica());
        // A parcel number comes from the first debit's parcel and is null when the boleto has no
        // debits.
        dto.setParcela(boleto.isCotaUnica() ? 0L : boleto.getDebitos().stream()
                .findFirst()
                .map(debito -> debito.getId().getDebitoParcelaTributo().getParcela())
                .orElse(null));
        dto.setVencimento(boleto.getDataVencimento());
        return dto;
    }

    /**
     * Single quota first, then the parcels in order.
     */
    public static List<AlteracaoVencimentoParcelaDTO> of(List<Bloqueto> boletos) {
        // The key !cotaUnica sorts false before true, so the single quota leads. For example,
        // parcels 2, single, 1 and null sort as single (0), 1, 2, null.
        return boletos.stream()
                .map(AlteracaoVencimentoParcelaDTO::of)
                .sorted(Comparator.comparing((AlteracaoVencimentoParcelaDTO dto) -> !dto.getCotaUnica())
                        .thenComparing(AlteracaoVencimentoParcelaDTO::getParcela, Comparator.nullsLast(Comparator.naturalOrder())))
                .collect(Collectors.toList());
    }
}
