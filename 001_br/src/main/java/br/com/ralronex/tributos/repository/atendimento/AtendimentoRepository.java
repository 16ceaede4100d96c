/*
 * Gathers figures about attendance sessions and a cadastro's open agreement parcels. Narrow JPQL
 * queries return start times, start and end pairs, or Object[] rows, and default methods do the
 * rest in Java. That work is counting starts per day, averaging finished durations, and copying
 * parcel rows by position into DebitoEmAbertoDTO with an open-situation list built from the
 * TipoSituacaoParcela enum.
 */
package br.com.ralronex.tributos.repository.atendimento;

import br.com.ralronex.core.repository.support.CrudRepository;
import br.com.ralronex.tributos.domain.TipoSituacaoParcela;
import br.com.ralronex.tributos.domain.atendimento.Atendimento;
import br.com.ralronex.tributos.dto.DebitoEmAbertoDTO;
import br.com.ralronex.tributos.dto.SituacaoLegal;
import br.com.ralronex.tributos.dto.atendimento.AtendimentoChartDTO;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface AtendimentoRepository extends CrudRepository<Atendimento, Long> {

    /**
     * The attendant's sessions still open (no end time).
     */
    @Query("select a from Atendimento a where a.atendenteCpfCnpj = :atendenteCpfCnpj and a.horarioFim is null")
    List<Atendimento> findAtendimentoEmAbertoByAtendenteCpfCnpj(@Param("atendenteCpfCnpj") String atendenteCpfCnpj);

    /**
     * Only the start times are fetched. Between is inclusive at both ends, so a session starting
     * exactly at fim is counted.
     */
    @Query("select a.horarioInicio from Atendimento a where a.horarioInicio between :inicio and :fim")
    List<LocalDateTime> findHorariosInicioNoPeriodo(@Param("inicio") LocalDateTime inicio, @Param("fim") LocalDateTime fim);

    /**
     * Number of sessions started on each day of the period that had any, in date order.
     */
    default List<AtendimentoChartDTO> findAtendimentosNoPeriodo(LocalDateTime inicio, LocalDateTime fim) {
        // Groups the starts by calendar day into a TreeMap, so days come out in ascending order
        // and days without sessions get no entry. For example, starts at 09:00 and 15:30 on one
        // day and 10:00 the next give two DTOs with counts 2 and 1.
        Map<LocalDate, Long> porDia = findHorariosInicioNoPeriodo(inicio, fim).stream()
                .collect(Collectors.groupingBy(LocalDateTime::toLocalDate, TreeMap::new, Collectors.counting()));
        // Each map entry becomes one chart point of day and count; an empty period gives an empty
        // list.
        return porDia.entrySet().stream()
                .map(dia -> new AtendimentoChartDTO(dia.getKey(), dia.getValue()))
                .collect(Collectors.toList());
    }

    /**
     * Returns every finished session with no period filter, so the average below covers all
     * recorded history.
     */
    @Query("select a.horarioInicio, a.horarioFim from Atendimento a "
            + "where a.horarioInicio is not null and a.horarioFim is not null")
    List<Object[]> findHorariosAtendimentosFinalizados();

    /**
     * Average length of the finished sessions, in whole minutes; 0 when none has finished.
     */
    default Long getTempoMedioAtendimento() {
        // The whole result is loaded into memory, because the average is computed in Java rather
        // than by the database.
        List<Object[]> horarios = findHorariosAtendimentosFinalizados();
        // Guards the division below against zero sessions.
        if (horarios.isEmpty()) {
            return 0L;
        }
        // Adds up whole seconds per session. Duration.getSeconds drops the fractional part, and an
        // end earlier than its start adds a negative amount.
        long totalSegundos = horarios.stream()
                .mapToLong(horario -> Duration.between((LocalDateTime) horario[0], (LocalDateTime) horario[1]).getSeconds())
                .sum();
        // Divides as double and rounds half up. For example, sessions of 10 and 25 minutes total
        // 2100 seconds, which is 35 minutes, or 17.5 per session, rounded to 18.
        return Math.round(totalSegundos / 60.0 / horarios.size());
    }

    /**
     * Fifteen columns in a fixed order that the mapping below reads by index. Only débitos with a
     * non-null idParcelamento and parcels whose situação type is in the list are kept. Rows are
     * ordered by débito, parcela and tributo.
     */
    @Query("select dpt.entidade, dpt.exercicio, dpt.tipoCadastro, dpt.cadastroGeral, dpt.divida, dpt.subDivida, "
            + "       dpt.parcela, dpt.tributo, dpt.valor, parcela.dataVencimento, parcela.situacaoLegal, "
            + "       debito.id, dpt.id, debito.idParcelamento, debito.dataLancamento "
            + "from DebitoParcelaTributo dpt "
            + "join dpt.debitoParcela parcela "
            + "join parcela.situacaoDebito situacao "
            + "join parcela.debito debito "
            + "join debito.cadastroGeral cadastro "
            + "where cadastro.id = :idCadastro "
            + "and debito.idParcelamento is not null "
            + "and situacao.tipoSituacaoParcela in :tiposAbertos "
            + "order by debito.id, dpt.parcela, dpt.tributo")
    List<Object[]> findParcelasParcelamentoEmAberto(@Param("idCadastro") Long idCadastro,
                                                    @Param("tiposAbertos") List<TipoSituacaoParcela> tiposAbertos);

    /**
     * The open parcela-tributos of the debts that agreements generated for the cadastro, with
     * their principal and due date.
     */
    default List<DebitoEmAbertoDTO> findTotalParcelamentosEmAberto(Long idCadastro) {
        // The open types come from each enum constant's isAberto, so marking a new constant open
        // changes the filter without touching the query.
        List<TipoSituacaoParcela> tiposAbertos = Arrays.stream(TipoSituacaoParcela.values())
                .filter(TipoSituacaoParcela::isAberto)
                .collect(Collectors.toList());
        // Each Object[] row becomes one DTO, and row order follows the query's ordering.
        return findParcelasParcelamentoEmAberto(idCadastro, tiposAbertos).stream()
                .map(linha -> {
                    DebitoEmAbertoDTO dto = new DebitoEmAbertoDTO();
                    dto.setEntidade((Long) linha[0]);
                    dto.setExercicio((Long) linha[1]);
                    dto.setTipoCadastro((Long) linha[2]);
                    dto.setCadastroGeral((Long) linha[3]);
                    dto.setDivida((Long) linha[4]);
                    dto.setSubDivida((Long) linha[5]);
                    dto.setParcela((Long) linha[6]);
                    dto.setTributo((String) linha[7]);
                    // A null valor is reported as BigDecimal.ZERO; other null columns, such as the
                    // due date or parcelamento id, stay null in the DTO.
                    dto.setValorPrincipal(Objects.isNull(linha[8]) ? BigDecimal.ZERO : (BigDecimal) linha[8]);
                    dto.setDataVencimento((LocalDate) linha[9]);
                    // The DTO keeps the SituacaoLegal code rather than the enum itself; a parcel
                    // with no situação legal gets null.
                    dto.setSituacaoLegal(Objects.isNull(linha[10]) ? null : ((SituacaoLegal) linha[10]).getCodigo());
                    dto.setIdDebito((Long) linha[11]);
                    dto.setIdDebitoParcelaReceita((Long) linha[12]);
                    dto.setIdParcelamento((Long) linha[13]);
                    // Index 14 is the débito's launch date, the last of the fifteen selected
                    // columns.
                    dto.setDataLancamento((LocalDate) linha[14]);
                    return dto;
                })
                .collect(Collectors.toList());
    }
}
