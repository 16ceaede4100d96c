/*
 * Prepares the starting data for a special boleto from the debits a user selected.
 * getInitialValues rejects an empty selection and builds an OR filter from the selection. It
 * reloads those open debits through DebitoEmAbertoService and computes their additions with the
 * default payment form. It then checks through ValidaEmissaoBoletoService that a boleto may be
 * issued and converts the result with BoletoEspecialDTO.from.
 */
package br.com.ralronex.tributos.service;

import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.tributos.domain.FormaPagamento;
import br.com.ralronex.tributos.dto.DebitoEmAbertoDTO;
import br.com.ralronex.tributos.dto.boleto.BoletoEspecialDTO;
import br.com.ralronex.tributos.service.acrescimo.calculo.CalculoAcrescimoService;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
public class BoletoEspecialService {

	private final FormaPagamentoService formaPagamentoService;
	private final CalculoAcrescimoService calculoAcrescimoService;
	private final DebitoEmAbertoService debitoEmAbertoService;
	private final ValidaEmissaoBoletoService validaEmissaoBoletoService;

	public BoletoEspecialDTO getInitialValues(List<DebitoEmAbertoDTO> debitosSelecionados){
		if (debitosSelecionados.isEmpty()) {
			throw new EloValidationException("É necessário escolher pelo menos um débito para gerar o boleto especial.");
		}

		FormaPagamento formaPagamentoPadrao = formaPagamentoService.findFormaPagamentoPadrao(Optional.empty());
		List<DebitoEmAbertoDTO> debitos = calculoAcrescimoService.calculaAcrescimos(
				debitoEmAbertoService.loadDebitoEmAberto(mountFiltro(debitosSelecionados), Boolean.TRUE),
				formaPagamentoPadrao.getId());

		// Runs on the reloaded debits with additions applied, not on the DTOs the caller sent.
		validaEmissaoBoletoService.podeEmitirBoleto(debitos, false);

		return BoletoEspecialDTO.from(debitos);
	}

	/**
	 * Builds one bracketed condition per selected debit and joins them with " or "; a single
	 * selection yields one condition with no "or".
	 */
	private String mountFiltro(List<DebitoEmAbertoDTO> debitosSelecionados) {
		return debitosSelecionados.stream()
				.map(debitoEmAbertoDTO -> {
					// An installment debit is identified only by its parcel number and installment
					// id.
					if (Objects.nonNull(debitoEmAbertoDTO.getIdParcelamento())) {
						return String.format("(tribDebitoParcelaReceita.parcela = %d and tribDebito.idparcelamento = %d)",
								debitoEmAbertoDTO.getParcela(),
								debitoEmAbertoDTO.getIdParcelamento());
					}

					// Any other debit is matched on its full key; note that getDivida fills the
					// guiarecolhimento column.
					return String.format("(tribDebitoParcelaReceita.entidade = %d and " +
									"tribDebitoParcelaReceita.exercicio = %d and " +
									"tribDebitoParcelaReceita.tipocadastro = %d and " +
									"tribDebitoParcelaReceita.cadastrogeral = %d and " +
									"tribDebitoParcelaReceita.guiarecolhimento = %d and " +
									"tribDebitoParcelaReceita.subdivida = %d and " +
									"tribDebitoParcelaReceita.parcela = %d)",
							debitoEmAbertoDTO.getEntidade(), debitoEmAbertoDTO.getExercicio(), debitoEmAbertoDTO.getTipoCadastro(),
							debitoEmAbertoDTO.getCadastroGeral(), debitoEmAbertoDTO.getDivida(), debitoEmAbertoDTO.getSubDivida(),
							debitoEmAbertoDTO.getParcela());

				}).collect(Collectors.joining(" or "));
	}

}
