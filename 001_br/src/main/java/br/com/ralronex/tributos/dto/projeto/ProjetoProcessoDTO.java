/*
 * Flattens a protocol Processo into entity, year, process id and date, reading the first three
 * from its composite id.
 */
package br.com.ralronex.tributos.dto.projeto;

import br.com.ralronex.tributos.domain.protocolo.Processo;

import java.time.LocalDate;
import java.util.Optional;

import lombok.Builder;
import lombok.Data;

/**
 * A protocol process of a project: entity, year, number and date.
 */
@Data
@Builder
public class ProjetoProcessoDTO {

	private Long entidade;
	private Long exercicio;
	private Long idProcesso;
	private LocalDate dataProcesso;

	/**
	 * Each id part goes through Optional, so a process without an id still maps, leaving those
	 * three fields null and only the date filled.
	 */
	public static ProjetoProcessoDTO from(Processo processo) {
		return ProjetoProcessoDTO.builder()
			.entidade(Optional.ofNullable(processo.getId()).map(id -> id.getEntidade()).orElse(null))
			.exercicio(Optional.ofNullable(processo.getId()).map(id -> id.getExercicio()).orElse(null))
			.idProcesso(Optional.ofNullable(processo.getId()).map(id -> id.getIdProcesso()).orElse(null))
			.dataProcesso(processo.getDataProcesso())
			.build();
	}
}
