package br.com.ralronex.tributos.dto;

import br.com.ralronex.tributos.domain.DebitoObservacao;
import br.com.ralronex.tributos.domain.DebitoObservacaoId;

import java.time.LocalDate;

import lombok.Data;

@Data
public class DebitoManualObservacaoDTO {

	private String observacao;

	public static DebitoManualObservacaoDTO of(String observacao) {
		DebitoManualObservacaoDTO dto = new DebitoManualObservacaoDTO();
		dto.setObservacao(observacao);
		return dto;
	}

	/**
	 * A chave fica vazia; o débito a preenche (com a sequência) ao montar os ids dos filhos.
	 */
	public DebitoObservacao toEntity(String usuario) {
		DebitoObservacao debitoObservacao = new DebitoObservacao();
		debitoObservacao.setId(new DebitoObservacaoId());
		debitoObservacao.setObservacao(observacao);
		debitoObservacao.setUsuario(usuario);
		debitoObservacao.setDataInclusao(LocalDate.now());
		return debitoObservacao;
	}
}
