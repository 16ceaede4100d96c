package br.com.ralronex.tributos.dto.atendimento;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Dashboard block of the attendance: whether the cadastro has an active petition.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AtendimentoPeticaoDashDTO {
    private Boolean possuiPeticaoAtiva = Boolean.FALSE;
}
