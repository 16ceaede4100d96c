package br.com.ralronex.tributos.dto.simam;

import java.time.LocalDate;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Who and when created the latest balance implantation: the CPF recorded as creator, the name of
 * the person with that CPF (null when none), the creation date and the reference date.
 */
@Data
@NoArgsConstructor
public class ImplantacaoSaldoInformationDTO {

    private String usuario;

    private String cpfUsuario;

    private LocalDate dataCriacao;

    private LocalDate dataReferencia;

}
