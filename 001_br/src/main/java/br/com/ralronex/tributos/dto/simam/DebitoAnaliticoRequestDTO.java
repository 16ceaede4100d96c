package br.com.ralronex.tributos.dto.simam;

import java.time.LocalDate;

import javax.validation.constraints.NotNull;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Request of the SIM-AM analytic check: the file (idArquivo 1 to 14, numbered as the summary
 * check), the period, an optional RSQL filter over the fields of DebitoAnaliticoSimAmDTO and
 * whether only debits whose file and integrated values differ are listed.
 */
@Data
@NoArgsConstructor
public class DebitoAnaliticoRequestDTO {

    @NotNull
    private Integer idArquivo;

    @NotNull
    private LocalDate dataInicial;

    @NotNull
    private LocalDate dataFinal;

    private String searchInfo;

    private boolean comDiferenca;

}
