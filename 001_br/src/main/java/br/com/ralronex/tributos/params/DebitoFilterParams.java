/*
 * Holds debit search filters as a Lombok data bean with generated accessors, equality and
 * toString.
 */
package br.com.ralronex.tributos.params;

import lombok.Data;

@Data
public class DebitoFilterParams {
    private Long entidade;
    private String exercicio;
    private Long tipoCadastro;
    private String cadastroGeral;
    private String divida;
    private String subDivida;
    private String parcela;
    private String tributo;
}
