/*
 * Holds one debt's identifying fields, total and payment-form groupings, and converts the key and
 * registration fields into a Carne entity.
 */
package br.com.ralronex.tributos.dto;

import br.com.ralronex.tributos.domain.Carne;
import br.com.ralronex.tributos.domain.CarneId;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class DebitoCarneDTO {

    private Long entidade;
    private Long exercicio;
    private Long tipoCadastro;
    private Long cadastroGeral;
    private Long divida;
    private Long subDivida;
    private Long idDebito;
    private BigDecimal valorTotal;
    private String descricaoDivida;
    /**
     * Starts as an empty list, so a DTO built with the no-arg constructor has no null groupings
     * until a setter replaces it.
     */
    List<DebitoAgrupadoPorFormaPagamentoDTO> formasPagamento = new ArrayList<>();

    /**
     * Copies only entidade and exercicio into the composite key, plus tipoCadastro and
     * cadastroGeral; the debt, value, description and groupings are not carried over.
     */
    public Carne toEntity() {
        CarneId id = new CarneId();
        id.setEntidade(getEntidade());
        id.setExercicio(getExercicio());
        Carne entity = new Carne();
        entity.setId(id);
        entity.setTipoCadastro(getTipoCadastro());
        entity.setCadastroGeral(getCadastroGeral());
        return entity;
    }
}
