package br.com.ralronex.tributos.dto;

import java.util.HashSet;
import java.util.Set;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Sub-relatórios enviados com o relatório principal, cada um com o filtro que recebe.
 */
@Data
@NoArgsConstructor
public class SubReportDTO {

    private Set<SubReportItemDTO> items = new HashSet<>();

}
