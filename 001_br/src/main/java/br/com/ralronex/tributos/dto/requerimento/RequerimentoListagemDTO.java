/*
 * Flattens a Requerimento entity into a single row for listings, copying the parts of its
 * composite key, its date, registration data, requester name and request type.
 */
package br.com.ralronex.tributos.dto.requerimento;

import br.com.ralronex.tributos.domain.requerimento.Requerimento;

import java.time.LocalDate;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class RequerimentoListagemDTO {
	private Long entidade;
	
	private Long exercicio;
	
	private Long requerimento;
	
	private LocalDate dataRequerimento;
	
	private Long tipoCadastro;
	
	private Long cadastroGeral;
	
	private String pessoaNome;
	
	private Long tipoRequerimento;
	
	private String tipoRequerimentoDescricao;
	
	/**
	 * Walks nested objects without null checks, so the id, cadastro geral, its tipo cadastro,
	 * pessoa and tipo requerimento must all be present or a NullPointerException is thrown.
	 */
	public static RequerimentoListagemDTO from(Requerimento requerimento) {
		RequerimentoListagemDTO dto = new RequerimentoListagemDTO();
		dto.entidade = requerimento.getId().getEntidade();
		dto.exercicio = requerimento.getId().getExercicio();
		dto.requerimento = requerimento.getId().getRequerimento();
		dto.dataRequerimento = requerimento.getDataRequerimento();
		// Stores the Long from getValue() rather than the tipo cadastro object itself.
		dto.tipoCadastro = requerimento.getCadastroGeral().getTipoCadastro().getValue();
		dto.cadastroGeral =  requerimento.getCadastroGeral().getCadastroGeral();
		dto.pessoaNome = requerimento.getPessoa().getNome();
		dto.tipoRequerimento = requerimento.getTipoRequerimento().getId();
		dto.tipoRequerimentoDescricao = requerimento.getTipoRequerimento().getDescricao();
		return dto;
	} 
}
