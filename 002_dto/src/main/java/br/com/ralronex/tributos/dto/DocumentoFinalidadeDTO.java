package br.com.ralronex.tributos.dto;

import java.time.LocalDate;

import lombok.Data;

/**
 * Finalidade de um tipo de documento num exercício, com a validade própria quando o tipo usa
 * validade por finalidade.
 */
@Data
public class DocumentoFinalidadeDTO {

	private Long id;

	private Long exercicio;

	private Long sequencia;

	private String descricao;

	private Long validadeDia;

	private LocalDate validadeData;

}
