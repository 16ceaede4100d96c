/*
 * Builds the view model for one group of dynamic fields, with the group's id, description and
 * answers kept in field order. Each factory fills the answers in its own way: it makes a blank
 * answer for every field, reuses submitted answers where they exist, or wraps answers already
 * loaded. agruparRespostasPorGrupoCampo splits a flat list of answers into one instance per group.
 * Every factory sorts the answers by the field's ordem before returning.
 */
package br.com.ralronex.tributos.dto.camposdinamicos;

import br.com.ralronex.tributos.domain.camposdinamicos.GrupoCampo;
import br.com.ralronex.tributos.domain.camposdinamicos.Resposta;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class GrupoRespostasDTO {

	private Long id;
	private String descricao;
	private List<Resposta> respostas = new ArrayList<>();

	/**
	 * Excluded from JSON output. An answer counts as filled when its valor has non-whitespace text
	 * or an alternativa is chosen, so a blank " " with no alternativa is dropped.
	 */
	@JsonIgnore
	public List<Resposta> getRespostasPreenchidas() {
		return respostas.stream().filter(
				resposta -> StringUtils.isNotBlank(resposta.getValor()) || Objects.nonNull(resposta.getAlternativa()))
				.collect(Collectors.toList());
	}

	public static GrupoRespostasDTO from(GrupoCampo grupoCampo) {
		GrupoRespostasDTO grupoRespostasDTO = new GrupoRespostasDTO();
		grupoRespostasDTO.id = grupoCampo.getId();
		grupoRespostasDTO.descricao = grupoCampo.getDescricao();
		// Creates one empty Resposta per field, linked only to its campo, so a form can be
		// rendered before anything is answered.
		grupoRespostasDTO.respostas = grupoCampo.getCampos().stream().map(campo -> {
			Resposta resposta = new Resposta();
			resposta.setCampo(campo);

			return resposta;
		}).collect(Collectors.toList());
		grupoRespostasDTO.getRespostas().sort(Comparator.comparingLong(value -> value.getCampo().getOrdem()));
		return grupoRespostasDTO;
	}

	public static GrupoRespostasDTO from(GrupoCampo grupoCampo, List<RespostaDTO> respostaDTOS) {
		GrupoRespostasDTO grupoRespostasDTO = new GrupoRespostasDTO();
		grupoRespostasDTO.id = grupoCampo.getId();
		grupoRespostasDTO.descricao = grupoCampo.getDescricao();
		// When a RespostaDTO has no saved answer, a blank Resposta is made for its campo. Every
		// field therefore keeps a row, answered or not.
		grupoRespostasDTO.respostas = respostaDTOS.stream().map(respostaDTO -> {
			if (Objects.isNull(respostaDTO.getResposta())) {
				Resposta resposta = new Resposta();
				resposta.setCampo(respostaDTO.getCampo());

				return resposta;
			} else {
				return respostaDTO.getResposta();
			}
		}).collect(Collectors.toList());
		grupoRespostasDTO.getRespostas().sort(Comparator.comparingLong(value -> value.getCampo().getOrdem()));
		return grupoRespostasDTO;
	}

	public static GrupoRespostasDTO fromEntidade(GrupoCampo grupoCampo, List<? extends Resposta> respostas) {
		GrupoRespostasDTO grupoRespostasDTO = new GrupoRespostasDTO();
		grupoRespostasDTO.id = grupoCampo.getId();
		grupoRespostasDTO.descricao = grupoCampo.getDescricao();
		// The given list is used directly rather than copied. The sort below reorders the caller's
		// list as well.
		grupoRespostasDTO.respostas = (List<Resposta>) respostas;
		grupoRespostasDTO.getRespostas().sort(Comparator.comparingLong(value -> value.getCampo().getOrdem()));

		return grupoRespostasDTO;
	}

	public static List<GrupoRespostasDTO> agruparRespostasPorGrupoCampo(List<? extends Resposta> respostas) {
		// Grouping uses GrupoCampo equality as the map key, and group order follows the map's
		// iteration. An answer whose campo has no grupoCampo makes groupingBy throw
		// NullPointerException.
		return respostas.stream().collect(Collectors.groupingBy(resposta -> resposta.getCampo().getGrupoCampo()))
				.entrySet().stream()
				.map(entry -> GrupoRespostasDTO.fromEntidade(entry.getKey(), entry.getValue()))
				.collect(Collectors.toList());
	}

}
