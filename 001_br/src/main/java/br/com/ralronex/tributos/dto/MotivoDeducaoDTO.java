/*
 * Plain Lombok data holder for a deduction reason, with its entity, exercise and deduction type.
 */
package br.com.ralronex.tributos.dto;

import br.com.ralronex.tributos.domain.TipoDeducao;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class MotivoDeducaoDTO {

    private Long id;
    private Long entidade;
    private String descricao;
    private Long exercicio;
    private TipoDeducao tipoDeducao;

}
