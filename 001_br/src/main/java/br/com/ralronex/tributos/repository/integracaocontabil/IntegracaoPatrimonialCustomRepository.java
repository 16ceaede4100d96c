package br.com.ralronex.tributos.repository.integracaocontabil;

import br.com.ralronex.tributos.dto.integracaocontabil.ItemIntegracaoPatrimonialDTO;
import br.com.ralronex.tributos.dto.integracaocontabil.TotalizadorIntegracaoPatrimonialDTO;

import java.time.LocalDate;
import java.util.List;

/**
 * The patrimonial movements of given days, one row per parcela-tributo and value part, and the
 * totals of a search. Implemented in IntegracaoPatrimonialRepositoryImpl.
 */
public interface IntegracaoPatrimonialCustomRepository {

    List<ItemIntegracaoPatrimonialDTO> findInscricoesDiversas(List<LocalDate> datasMovimento);

    List<ItemIntegracaoPatrimonialDTO> findCancelamentos(List<LocalDate> datasMovimento);

    List<ItemIntegracaoPatrimonialDTO> findEstornoCancelamentos(List<LocalDate> datasMovimento);

    List<ItemIntegracaoPatrimonialDTO> findParcelamentos(List<LocalDate> datasMovimento);

    List<ItemIntegracaoPatrimonialDTO> findEstornosParcelamentos(List<LocalDate> datasMovimento);

    List<ItemIntegracaoPatrimonialDTO> findReabilitacoesParcelamentos(List<LocalDate> datasMovimento);

    TotalizadorIntegracaoPatrimonialDTO getTotalSearch(String search);
}
