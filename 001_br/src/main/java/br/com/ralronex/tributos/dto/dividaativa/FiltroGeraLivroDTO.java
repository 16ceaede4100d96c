/*
 * Validates a set of filter criteria for generating a book of debts and turns them into a SQL
 * condition fragment. getFiltro first calls validaFiltro, which throws EloValidationException on
 * the first missing or conflicting input. It then appends one " AND ..." clause per criterion that
 * is set, using subqueries on TRIBDEBITOPARCELA and TRIBCONTENCIOSODEBITO correlated to alias TD.
 * The result refers to aliases td and tdp, which must be defined by the query it is appended to.
 */
package br.com.ralronex.tributos.dto.dividaativa;

import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.tributos.util.MultiValueFilter;

import java.time.LocalDate;

import lombok.Data;

import org.hibernate.validator.constraints.Length;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;
import static java.lang.String.format;
import static java.util.Objects.isNull;
import static java.util.Objects.nonNull;
import static org.apache.commons.lang3.StringUtils.isBlank;
import static org.apache.commons.lang3.StringUtils.isNotBlank;

@Data
public class FiltroGeraLivroDTO {

	private Long entidade;
	private Long exercicio;
	private Long tipoCadastro;
	@Length(max = 100, message = "Permitido no máximo 100 caracteres para o cadastro geral.")
	private String cadastroGeral;
	@Length(max = 100, message = "Permitido no máximo 100 caracteres para o ano débito.")
	private String exercicioDebito;
	@Length(max = 100, message = "Permitido no máximo 100 caracteres para a dívida.")
	private String divida;
	private String subDivida;
	private LocalDate parcelasVencidasAte;
	private LocalDate dataVencimentoInicial;
	private LocalDate dataVencimentoFinal;
	/**
	 * Defaults to the date the object is created, so the required-date check in validaFiltro fails
	 * only if this is set to null explicitly.
	 */
	private LocalDate dataInscricao = LocalDate.now();
	private String parcelados;
	private String reparcelados;
	/**
	 * These Boolean flags are unboxed in validaFiltro and getFiltro, so setting any of them to
	 * null leads to a NullPointerException there.
	 */
	private Boolean debitosEmDividaAtiva = FALSE;
	private Boolean debitosContestados = FALSE;
	private Boolean novoLivro = TRUE;
	private LivroDTO livro;
	private Boolean englobaParcelas = FALSE;

	/**
	 * Every clause goes through here, so the built fragment always starts with " AND " and never
	 * stands alone as a WHERE clause.
	 */
	private String addAND(String clausula) {
		return " AND "+clausula;
	}
	
	private void validaFiltro(Boolean inscricaoPorParcela) {
		// True only when every listed field is empty. The flags and dataInscricao are not part of
		// this test, so a filter with only those set is rejected with the "at least one filter"
		// message.
		if (!(isNull(entidade) && isNull(exercicio) && isNull(tipoCadastro) && isBlank(cadastroGeral)
				&& isBlank(exercicioDebito) && isBlank(divida) && isBlank(subDivida) && isNull(parcelasVencidasAte)
				&& isNull(dataVencimentoInicial) && isNull(dataVencimentoFinal) && isBlank(parcelados)
				&& isBlank(reparcelados) && isNull(livro))) {
			
			if (isNull(dataInscricao)) {
				throw new EloValidationException("A data de Inscrição é obrigatória.");
			}
			if (isNull(dataVencimentoInicial)) {
				throw new EloValidationException("A data de vencimento inicial é obrigatória.");
			}
			if (isNull(dataVencimentoFinal)) {
				throw new EloValidationException("A data de vencimento final é obrigatória.");
			}
			if (!novoLivro && isNull(livro)) {
				throw new EloValidationException("O livro é obrigatório.");
			}
			// Per-debt inscription (inscricaoPorParcela false) also requires the "installments due
			// until" date.
			if (!inscricaoPorParcela && isNull(parcelasVencidasAte)) {
				throw new EloValidationException("É necessário preencher o campo 'Parcelas Vencidas até'.");
			}
			// Any request with englobaParcelas set fails here. Only the message depends on whether
			// inscription is per installment.
			if (englobaParcelas) {
				if (inscricaoPorParcela) {
					throw new EloValidationException("Não é permitido Englobar as parcelas do débito com a Inscrição por Parcela.");
				}
				throw new EloValidationException("Englobar débito não foi implementado!");
			}
			
		}else {
			throw new EloValidationException("É necessário informar ao menos um filtro.");
		}
	}

	/**
	 * Matches a debt if any of its installments falls due in the range. For example, with
	 * 2024-01-01 and 2024-03-31 the dates are rendered through LocalDate.toString as '2024-01-01'
	 * and '2024-03-31'.
	 */
	private String getDataVencimentoInicialAndFinal() {
		return String.format("EXISTS (SELECT 1\n"
				+ " FROM TRIBDEBITOPARCELA X\n"
				+ " WHERE TD.ENTIDADE = X.ENTIDADE\n"
				+ " AND TD.EXERCICIO = X.EXERCICIO\n"
				+ " AND TD.TIPOCADASTRO = X.TIPOCADASTRO\n"
				+ " AND TD.CADASTROGERAL = X.CADASTROGERAL\n"
				+ " AND TD.GUIARECOLHIMENTO = X.GUIARECOLHIMENTO\n"
				+ " AND TD.SUBDIVIDA = X.SUBDIVIDA\n"
				+ " AND X.DATAVENCIMENTO BETWEEN '%s' AND '%s')\n", dataVencimentoInicial, dataVencimentoFinal);
	}

	/**
	 * Compares the latest installment due date with parcelasVencidasAte, so a debt qualifies only
	 * when all of its installments fall due on or before that date.
	 */
	private String getParcelasVencidasSql() {
		return String.format("(SELECT MAX(X.DATAVENCIMENTO) FROM TRIBDEBITOPARCELA X\n"
				+ " WHERE TD.ENTIDADE = X.ENTIDADE\n"
				+ " AND TD.EXERCICIO = X.EXERCICIO\n"
				+ " AND TD.TIPOCADASTRO = X.TIPOCADASTRO\n"
				+ " AND TD.CADASTROGERAL = X.CADASTROGERAL\n"
				+ " AND TD.GUIARECOLHIMENTO = X.GUIARECOLHIMENTO\n"
				+ " AND TD.SUBDIVIDA = X.SUBDIVIDA) <= '%s'\n", parcelasVencidasAte);
	}

	/**
	 * Matches debts that have a contested-debt record with situation 'A' for the same key columns.
	 */
	private String getDebitosContestadosSql() {
		return "EXISTS (SELECT 1\n"
				+ " FROM TRIBCONTENCIOSODEBITO TCD\n"
				+ " WHERE TCD.SITUACAO = 'A'\n"
				+ " AND TCD.ENTIDADE = TD.ENTIDADE\n"
				+ " AND TCD.EXERCICIO = TD.EXERCICIO\n"
				+ " AND TCD.TIPOCADASTRO = TD.TIPOCADASTRO\n"
				+ " AND TCD.CADASTROGERAL = TD.CADASTROGERAL\n"
				+ " AND TCD.GUIARECOLHIMENTO = TD.GUIARECOLHIMENTO\n"
				+ " AND TCD.SUBDIVIDA = TD.SUBDIVIDA)\n";
	}

	public String getFiltro(Boolean inscricaoPorParcela) {

		this.validaFiltro(inscricaoPorParcela);

		StringBuilder filtro = new StringBuilder();
		
		// Always present: true selects situacaolegal=1 and false selects 0.
		filtro.append(this.addAND(format("tdp.situacaolegal=%d", this.debitosEmDividaAtiva ? 1 : 0)));

		if (this.debitosContestados) {
			filtro.append(this.addAND(this.getDebitosContestadosSql()));
		}

		if (nonNull(this.tipoCadastro)) {
			filtro.append(this.addAND(format("td.tipocadastro=%d", this.tipoCadastro)));
		}

		if (isNotBlank(this.cadastroGeral)) {
			filtro.append(this.addAND(MultiValueFilter.generateFilters(this.cadastroGeral, "td.cadastrogeral")));
		}
		
		if (isNotBlank(this.exercicioDebito)) {
			filtro.append(this.addAND(MultiValueFilter.generateFilters(this.exercicioDebito, "td.exercicio")));
		}
		
		if (isNotBlank(this.divida)) {
			filtro.append(this.addAND(MultiValueFilter.generateFilters(this.divida, "td.guiarecolhimento")));
		}
		
		if (isNotBlank(this.subDivida)) {
			filtro.append(this.addAND(MultiValueFilter.generateFilters(this.subDivida, "td.subdivida")));
		}

		// Per-installment mode filters the tdp rows directly. Otherwise the due-date range and the
		// optional parcelasVencidasAte limit are checked through debt-level subqueries.
		if (inscricaoPorParcela) {
			filtro.append(this.addAND(format("tdp.datavencimento between '%s' and '%s'", this.dataVencimentoInicial, this.dataVencimentoFinal)));
		} else {
			filtro.append(this.addAND(this.getDataVencimentoInicialAndFinal()));
			if (nonNull(this.parcelasVencidasAte)) {
				filtro.append(this.addAND(this.getParcelasVencidasSql()));
			}
		}

		// Only the exact value "S" adds a restriction. Any other value, such as "N", adds no
		// clause rather than excluding installment debts.
		if (isNotBlank(this.parcelados) && this.parcelados.equals("S")) {
			filtro.append(this.addAND("coalesce(td.parcelado,'N')='S'"));
		}

		if (isNotBlank(this.reparcelados) && this.reparcelados.equals("S")) {
			filtro.append(this.addAND("coalesce(td.reparcelado,'N')='S'"));
		}

		return filtro.toString();
	}

}
