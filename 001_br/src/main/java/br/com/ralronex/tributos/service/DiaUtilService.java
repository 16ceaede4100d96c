package br.com.ralronex.tributos.service;

import br.com.ralronex.tributos.domain.Feriado;
import br.com.ralronex.tributos.domain.MultaDiasCorrecao;
import br.com.ralronex.tributos.repository.FeriadoRepository;
import br.com.ralronex.tributos.util.DateUtils;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

@Service
public class DiaUtilService {
    private final FeriadoRepository feriadoRepository;

    /**
     * Saturday and Sunday are never business days, whatever holidays are registered.
     */
    private static final Set<DayOfWeek> weekend = EnumSet.of(DayOfWeek.SATURDAY, DayOfWeek.SUNDAY);

    DiaUtilService(final FeriadoRepository feriadoRepository) {
        this.feriadoRepository = feriadoRepository;
    }

    /**
     * Retorna V para dia útil ou F para dia Fim de semana ou feriado
     *
     * @param data
     * @return Boolean
     */
    public Boolean diaUtil(LocalDate data) {
        // Queries the holiday repository for each date checked, so loops over long ranges make one
        // query per day.
        return !weekend.contains(data.getDayOfWeek()) && !feriadoRepository.existsByData(data);
    }

    /**
     * Checks against the caller's holiday list instead of the repository. Only holidays in that
     * list count.
     */
    public Boolean diaUtil(LocalDate data, List<Feriado> feriados) {
        return !weekend.contains(data.getDayOfWeek()) &&
                feriados.stream().noneMatch(feriado -> feriado.getData().equals(data));
    }

    /**
     * Retorna o próximo dia útil levando em consideração fins de semana e feriados
     *
     * @param data
     * @return LocalDate
     */
    public LocalDate diaUtilProximo(LocalDate data) {
        return this.incrementaDiasUteis(data, 1l);
    }

    public LocalDate diaUtilProximo(LocalDate data, List<Feriado> feriados) {
        return this.incrementaDiasUteis(data, 1l,feriados);
    }

    /**
     * Retorna o próximo dia útil anterior levando em consideração fins de semana e feriados
     *
     * @param data
     * @return
     */
    public LocalDate diaUtilAnterior(LocalDate data) {
        return this.incrementaDiasUteis(data, -1l);
    }

    /**
     * Incrementa o total de dias úteis a partir de uma data levando em consideração fins de sem e feriados
     *
     * @param data
     * @param dias
     * @return LocalDate
     */
    public LocalDate incrementaDiasUteis(LocalDate data, Long dias) {
        // The start date itself is never counted. Each step moves one day, and only business days
        // reduce the remainder. For example, a Friday plus 1 gives the next Monday when there is
        // no holiday. Zero returns the date unchanged, even if it is not a business day.
        Long totalDias = dias;
        while (totalDias != 0) {
            // A negative count walks backwards in the same way.
            data = totalDias >= 0 ? data.plusDays(1l) : data.minusDays(1l);
            if (diaUtil(data)) {
                totalDias = totalDias >= 0 ? totalDias - 1 : totalDias + 1;
            }
        }
        return data;
    }

    public LocalDate incrementaDiasUteis(LocalDate data, Long dias, List<Feriado> feriados) {
        Long totalDias = dias;
        while (totalDias != 0) {
            data = totalDias >= 0 ? data.plusDays(1l) : data.minusDays(1l);
            if (diaUtil(data, feriados)) {
                totalDias = totalDias >= 0 ? totalDias - 1 : totalDias + 1;
            }
        }
        return data;
    }

    /**
     * Contabiliza o total de dias úteis entre duas datas levando em consideração fins de sem e feriados
     *
     * @param dataInicial
     * @param dataFinal
     * @return Long
     */
    public Long countDiasUteis(LocalDate dataInicial, LocalDate dataFinal) {
        Long totalDias = 0l;
        // Both ends are included. Monday to Friday of one week with no holiday gives 5, and a
        // start after the end gives 0.
        for (LocalDate data = dataInicial; data.compareTo(dataFinal) <= 0; data = data.plusDays(1l)) {
            if (diaUtil(data)) {
                totalDias++;
            }
        }
        return totalDias;
    }

    public Long countDiasUteis(LocalDate dataInicial, LocalDate dataFinal, List<Feriado> feriados) {
        Long totalDias = 0l;
        for (LocalDate data = dataInicial; data.compareTo(dataFinal) <= 0; data = data.plusDays(1l)) {
            if (diaUtil(data, feriados)) {
                totalDias++;
            }
        }
        return totalDias;
    }

    /**
     * Contabiliza o total de dias de atraso entre duas datas levando em consideração fins de sem e feriados
     *
     * @param dataInicial
     * @param dataFinal
     * @return Long
     */
    public Long countDiasAtraso(LocalDate dataInicial, LocalDate dataFinal, MultaDiasCorrecao tipoMulta) {
        Assert.notNull(tipoMulta, "O tipo de multa não pode ser nulo.");
        // A start on or after the end means no delay, so neither counting branch runs.
        if (!dataInicial.isBefore(dataFinal)) {
            return 0l;
        }
        // CORRIDO counts calendar days through DateUtils.daysBetween. Any other type counts
        // business days with both ends included, so Friday to the next Monday gives 2 when there
        // is no holiday.
        return MultaDiasCorrecao.CORRIDO.equals(tipoMulta) ?
                DateUtils.daysBetween(dataInicial, dataFinal) : countDiasUteis(dataInicial, dataFinal);
    }

    public Long countDiasAtraso(LocalDate dataInicial, LocalDate dataFinal, MultaDiasCorrecao tipoMulta, List<Feriado> feriados) {
        Assert.notNull(tipoMulta, "O tipo de multa não pode ser nulo.");
        if (!dataInicial.isBefore(dataFinal)) {
            return 0l;
        }
        // Same rule as the overload above, but holidays come from the given list.
        return MultaDiasCorrecao.CORRIDO.equals(tipoMulta) ?
                DateUtils.daysBetween(dataInicial, dataFinal) : countDiasUteis(dataInicial, dataFinal,feriados);
    }
}
