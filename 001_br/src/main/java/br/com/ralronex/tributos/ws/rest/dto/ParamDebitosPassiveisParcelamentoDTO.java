/*
 * Holds the parameters for listing debts that may enter an installment plan; the correction date
 * is bound from text in yyyy-MM-dd form.
 */
package br.com.ralronex.tributos.ws.rest.dto;

import br.com.ralronex.tributos.domain.TipoCadastro;

import java.time.LocalDate;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.springframework.format.annotation.DateTimeFormat;

/**
 * Equality and hash code use only idParametroParcelamento, so instances that differ in
 * tipoCadastro, cadastroGeral or date still count as equal.
 */
@Data
@EqualsAndHashCode(of = "idParametroParcelamento")
public class ParamDebitosPassiveisParcelamentoDTO {

    private TipoCadastro tipoCadastro;
    private Long cadastroGeral;
    private Integer idParametroParcelamento;

    @DateTimeFormat(pattern = "yyyy-MM-dd")
    private LocalDate dataCorrecao;

}
