/*
 * Carries a boleto-generation request, with Lombok @Data supplying accessors, equals, hashCode and
 * toString; Bean Validation requires a type, an origin and at least one debt.
 */
package br.com.ralronex.tributos.dto;

import br.com.ralronex.tributos.domain.OrigemEmissao;
import br.com.ralronex.tributos.domain.TipoBloqueto;

import java.time.LocalDate;
import java.util.List;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import lombok.Data;

@Data
public class GeraBoletoDTO {
	@NotNull(message = "Tipo boleto é obrigatório")
	private TipoBloqueto tipoBoleto;
	@NotNull(message = "Origem emissão é obrigatório")
	private OrigemEmissao origemEmissao;

	@Size(min = 1, message = "Informe ao menos um débito")
	private List<DebitoParcelaDTO> debitos;

	private String observacao;

	private Long motivoDeducao;

	private Long exercicio;

	private LocalDate dataReferencia;

	/**
	 * Initialized defaults apply whenever the caller leaves these flags unset.
	 */
	private Boolean impressaoCarne = Boolean.FALSE;

	private String usuario;

	private Long pessoa;

	private Boolean somenteConstituidos = Boolean.TRUE;

	private Long anoProcesso;

	private Long numeroProcesso;

	private LocalDate dataVencimento;

	private Boolean regerarCotaUnicaVencida = Boolean.FALSE;

	private Boolean usaExercicioEspecificado = Boolean.FALSE;

}
