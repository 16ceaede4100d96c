/*
 * Validates a set of boleto and debt search criteria and turns them into a string of query
 * conditions, each prefixed with " and ". buildFiltro always runs validaFiltro first, so an
 * inconsistent or empty combination throws EloValidationException before any clause is built. Each
 * non-blank field then adds one clause in a fixed order, mostly through MultiValueFilter.
 */
package br.com.ralronex.tributos.dto;

import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.tributos.util.MultiValueFilter;

import java.util.Objects;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

@Getter
@Setter
@EqualsAndHashCode
@ToString
@NoArgsConstructor
public class FiltroBoletoDTO {

    private String  boleto;

    private String exercicioBoleto;

    private Long tipoCadastro;

    private String cadastroGeral;

    private String exercicioDebito;

    private String divida;

    private String subDivida;

    private String parcela;

    private String nossoNumeroCodBarrasLinhaDigitavel;


    /**
     * Every clause gets this prefix, so the returned string starts with " and " rather than with a
     * condition.
     */
    private String addAND(String clausula) {
        return " and " + clausula;
    }

    /**
     * Whitespace-only strings count as blank here, so a filter made only of spaces is rejected as
     * empty.
     */
    private void validaFiltro() {
        if(StringUtils.isBlank(boleto) && StringUtils.isBlank(exercicioBoleto) && Objects.isNull(tipoCadastro) && StringUtils.isBlank(cadastroGeral)
                && StringUtils.isBlank(exercicioDebito) && StringUtils.isBlank(divida) && StringUtils.isBlank(subDivida) && StringUtils.isBlank(parcela)
                && StringUtils.isBlank(nossoNumeroCodBarrasLinhaDigitavel))
            throw new EloValidationException("É necessário informar ao menos um filtro.");

        // Runs after the empty check, so at least one field is known to be set before the pairing
        // rules apply.
        validaFiltroCadastro();
        validaFiltroBoleto();
        validaFiltroDebito();
    }

    /**
     * The debt fields form a chain where each needs the one before it. For example, divida="5"
     * with a blank exercicioDebito fails the second check. Because of this chain, a set parcela
     * implies every field up to cadastroGeral, and validaFiltroCadastro then also requires
     * tipoCadastro.
     */
    private void validaFiltroDebito() {
        if(StringUtils.isBlank(cadastroGeral) && StringUtils.isNotBlank(exercicioDebito))
            throw new EloValidationException("Informe o tipo cadastro e cadastro do débito.");
        if(StringUtils.isBlank(exercicioDebito) && StringUtils.isNotBlank(divida))
            throw new EloValidationException("Informe o tipo cadastro, cadastro e exercício do débito.");
        if(StringUtils.isBlank(divida) && StringUtils.isNotBlank(subDivida))
            throw new EloValidationException("Informe o tipo cadastro, cadastro, exercício e divida do débito.");
        if(StringUtils.isBlank(subDivida) && StringUtils.isNotBlank(parcela))
            throw new EloValidationException("Informe a tipo cadastro, cadastro, exercício e divida, sub dívida e parcela do débito.");
    }

    /**
     * A boleto number alone is accepted, but an exercise year without a number is not.
     */
    private void validaFiltroBoleto() {
        if(StringUtils.isBlank(boleto) && StringUtils.isNotBlank(exercicioBoleto))
            throw new EloValidationException("Informe o número do boleto.");
    }

    /**
     * tipoCadastro and cadastroGeral must be both present or both absent.
     */
    private void validaFiltroCadastro() {
        if((Objects.isNull(tipoCadastro) && StringUtils.isNotBlank(cadastroGeral)) || (Objects.nonNull(tipoCadastro) && StringUtils.isBlank(cadastroGeral)))
            throw new EloValidationException("Filtro do cadastro está inválido.");
    }

    public String buildFiltro() {
        validaFiltro();

        StringBuilder filtro = new StringBuilder();

        if(StringUtils.isNotBlank(boleto))
            filtro.append(addAND(MultiValueFilter.generateFilters(boleto, "boleto.bloqueto")));
        if(StringUtils.isNotBlank(exercicioBoleto))
            filtro.append(addAND(MultiValueFilter.generateFilters(exercicioBoleto, "boleto.exercicioBloqueto")));
        if(Objects.nonNull(tipoCadastro))
            filtro.append(addAND(String.format("debitoParcela.id.tipoCadastro=%s", tipoCadastro)));
        if(StringUtils.isNotBlank(cadastroGeral))
            filtro.append(addAND(MultiValueFilter.generateFilters(cadastroGeral, "debitoParcela.id.cadastroGeral")));
        if(StringUtils.isNotBlank(exercicioDebito))
            filtro.append(addAND(MultiValueFilter.generateFilters(exercicioDebito, "debitoParcela.id.exercicio")));
        if(StringUtils.isNotBlank(divida))
            filtro.append(addAND(MultiValueFilter.generateFilters(divida, "debitoParcela.id.divida")));
        if(StringUtils.isNotBlank(subDivida))
            filtro.append(addAND(MultiValueFilter.generateFilters(subDivida, "debitoParcela.id.subDivida")));
        if(StringUtils.isNotBlank(parcela))
            filtro.append(addAND(MultiValueFilter.generateFilters(parcela, "debitoParcela.id.parcela")));
        if(StringUtils.isNotBlank(nossoNumeroCodBarrasLinhaDigitavel)) {
            // aspas simples duplicadas para o valor não sair do literal da consulta
            String valor = nossoNumeroCodBarrasLinhaDigitavel.replace("'", "''");
            // The one value is compared against the nossoNumero, the codigoBarras, and the five
            // campo fields joined together. Coalescing campo5 to an empty string lets a boleto
            // with no campo5 still match on the first four.
            filtro.append(addAND(String.format("(boleto.nossoNumero='%s' or boleto.codigoBarras='%s' or concat(boleto.campo1, boleto.campo2, boleto.campo3, boleto.campo4, coalesce(boleto.campo5,''))='%s')",
                valor, valor, valor)));
        }

        // Validation passes only when some field that adds a clause is set, so a returned string
        // is never empty.
        return filtro.toString();
    }
}
