package br.com.ralronex.tributos.dto.atendimento;

import java.time.LocalDate;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Number of attendances started on one day, for the dashboard chart.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AtendimentoChartDTO {
    private LocalDate data;
    private Long quantidade;
}
