package br.com.ralronex.tributos.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Nome do sub-relatório e o filtro SQL aplicado a ele.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SubReportItemDTO {

    private String nome;
    private String filtro;

}
