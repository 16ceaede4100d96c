/*
 * Carries the input for creating a requerimento: its identifying keys, dates, type, requester and
 * item list, checked by Bean Validation constraints. Lombok @Data generates the accessors,
 * equals/hashCode and toString, and @Caption attaches a display label to each validated field.
 */
package br.com.ralronex.tributos.dto.requerimento;

import br.com.ralronex.core.metamodel.annotation.Caption;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

import lombok.Data;

@Data
public class RequerimentoDTO {
	@NotNull
    @Caption("Entidade")
	private Long entidade;
	@NotNull
    @Caption("Exercício")
	private Long exercicio;
	@NotNull
    @Caption("Tipo do Cadastro")
	private Long tipoCadastro;
	@NotNull
    @Caption("Cadastro")
	private Long cadastroGeral;
	@NotNull
    @Caption("Data do Requerimento")
	private LocalDate dataLancamento;
	@NotNull
    @Caption("Data do Vencimento")
	private LocalDate dataVencimento;
	@NotNull
    @Caption("Tipo do Requerimento")
	private Long tipoRequerimento;
	@NotNull
    @Caption("Requerente")
	private Long requerente;
	/**
	 * The process id and its year carry no constraints, so either may be left null.
	 */
	private Long idProcesso;
	private Long exercicioProcesso;
	@NotEmpty
    @Caption("Itens do Requerimento")
	private List<RequerimentoItemDTO> itens = new ArrayList<RequerimentoItemDTO>();
	private List<String> observacoes = new ArrayList<String>();

}
