/*
 * Carries one manually entered installment of a tax debit, with Bean Validation messages on the
 * required fields, and converts it into persistence entities. toEntity and toDebitoParcelaISS each
 * build a DebitoParcela and attach at most one observation. toDebitoTributo builds the per-tax
 * value line from valor and valorBaseCalculo. Only the installment or tax part of each composite
 * id is filled here. The owning debit keys are set elsewhere. fromGerarDebitoRequestDTO goes the
 * other way and builds a minimal instance from a generation request.
 */
package br.com.ralronex.tributos.dto;

import br.com.ralronex.tributos.domain.DebitoParcela;
import br.com.ralronex.tributos.domain.DebitoParcelaId;
import br.com.ralronex.tributos.domain.DebitoParcelaObservacao;
import br.com.ralronex.tributos.domain.DebitoParcelaObservacaoId;
import br.com.ralronex.tributos.domain.DebitoTributo;
import br.com.ralronex.tributos.domain.DebitoTributoId;
import br.com.ralronex.tributos.domain.DividaTributo;
import br.com.ralronex.tributos.domain.SituacaoParcela;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Objects;
import java.util.Optional;

import javax.validation.constraints.NotNull;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class DebitoManualParcelaDTO {

	@NotNull(message = "Informe o número da parcela")
	private Long parcela;

	@NotNull(message = "Informe a situação da parcela")
	private Long situacao;

	private Long situacaoLegal;

	@NotNull(message = "Informe a data de vencimento da parcela")
	private LocalDate dataVencimento;

	@NotNull(message = "Informe o valor da parcela")
	private BigDecimal valor = BigDecimal.ZERO;

	private BigDecimal valorBaseCalculo = BigDecimal.ZERO;

	private LocalDate dataSituacao;

	private String observacao;

	private Long mesReferencia;

	private Long anoReferencia;

	private Long livro;

	private Long exercicioLivro;

	private Long numeroInscricao;

	private Long numeroFolha;

	private LocalDate dataDividaAtiva;

	/**
	 * Maps the DTO onto a new installment entity. The installment number comes from the DTO, while
	 * dataLancamento becomes both the launch date and the situation date. The valor fields are not
	 * copied here; they go through toDebitoTributo.
	 */
	public DebitoParcela toEntity(String usuario, LocalDate dataLancamento) {

		DebitoParcela debitoParcela = new DebitoParcela();
		DebitoParcelaId debitoParcelaId = new DebitoParcelaId();
		debitoParcelaId.setParcela(this.getParcela());
		SituacaoParcela situacaoParcela = new SituacaoParcela();
		situacaoParcela.setId(this.getSituacao());
		debitoParcela.setDataVencimento(this.getDataVencimento());
		debitoParcela.setId(debitoParcelaId);
		debitoParcela.setDataLancamento(dataLancamento);
		debitoParcela.setSituacaoDebito(situacaoParcela);

		// The legal situation is optional, so a null code leaves the entity's field untouched
		// instead of failing in fromValue.
		Optional.ofNullable(this.getSituacaoLegal()).ifPresent(it -> {
			debitoParcela.setSituacaoLegal(SituacaoLegal.fromValue(it.intValue()));
		});

		debitoParcela.setLivro(this.getLivro());
		debitoParcela.setExercicioLivro(this.getExercicioLivro());
		debitoParcela.setNumeroInscricao(this.getNumeroInscricao());
		debitoParcela.setNumeroFolha(this.getNumeroFolha());
		debitoParcela.setDataDividaAtiva(this.getDataDividaAtiva());
		debitoParcela.setDataSituacao(dataLancamento);

		// The reference month and year are copied only when present, so otherwise the entity keeps
		// its own defaults.
		if (Objects.nonNull(mesReferencia)) {
			debitoParcela.setMesReferencia(mesReferencia);
		}

		if (Objects.nonNull(anoReferencia)) {
			debitoParcela.setAnoReferencia(anoReferencia);
		}

		// Only null and empty text are skipped here, so a whitespace-only observation is still
		// stored, unlike the isNotBlank check in toDebitoParcelaISS.
		if (!Objects.isNull(this.getObservacao()) && (!this.getObservacao().isEmpty())) {
			DebitoParcelaObservacao parcelaObservacao = new DebitoParcelaObservacao();
			DebitoParcelaObservacaoId debitoParcelaObservacaoId = new DebitoParcelaObservacaoId();
			// Sequence 1 is used because this is the only observation created with a new
			// installment. Its key reuses the installment number already set on debitoParcela.
			debitoParcelaObservacaoId.setSequencia(1L);
			debitoParcelaObservacaoId.setParcela(debitoParcela.getId().getParcela());
			parcelaObservacao.setId(debitoParcelaObservacaoId);
			parcelaObservacao.setDataInclusao(LocalDate.now());
			parcelaObservacao.setUsuario(usuario);
			parcelaObservacao.setObservacao(this.getObservacao());
			debitoParcela.getObservacoes().add(parcelaObservacao);
		}

		return debitoParcela;
	}

	/**
	 * Builds the tax line for one tax of the debt. Only the tax code is copied into the id, and
	 * ordem keeps the tax's position. The DTO's valor becomes the tax amount, with
	 * valorBaseCalculo as its base.
	 */
	public DebitoTributo toDebitoTributo(final DividaTributo tributo) {
		final DebitoTributo debitoTributo = new DebitoTributo();
		final DebitoTributoId id = new DebitoTributoId();
		
		id.setTributo(tributo.getId().getTributo());
		debitoTributo.setId(id);
		debitoTributo.setOrdem(tributo.getOrdem());
		debitoTributo.setValorBaseCalculo(this.getValorBaseCalculo());
		debitoTributo.setValorTributo(this.getValor());
		
		return debitoTributo;
		
	}

	/**
	 * Always creates installment 1 and sets no situation. The year comes from exercicio instead of
	 * anoReferencia. For example, parcela 3 with no mesReferencia and exercicio 2023 gives
	 * installment 1, month 3, year 2023.
	 */
	public DebitoParcela toDebitoParcelaISS(String usuario, LocalDate dataLancamento, Long exercicio) {
		DebitoParcela debitoParcela = new DebitoParcela();

		DebitoParcelaId debitoParcelaId = new DebitoParcelaId();
		debitoParcelaId.setParcela(1L);

		debitoParcela.setId(debitoParcelaId);
		debitoParcela.setDataVencimento(this.getDataVencimento());
		debitoParcela.setDataLancamento(dataLancamento);
		debitoParcela.setDataSituacao(dataLancamento);
		// o número da parcela serve de mês de referência, salvo se mesReferencia vier preenchido
		debitoParcela.setMesReferencia(this.getParcela());

		Optional.ofNullable(mesReferencia).ifPresent(debitoParcela::setMesReferencia);

		debitoParcela.setAnoReferencia(exercicio);

		if (StringUtils.isNotBlank(observacao)) {
			DebitoParcelaObservacaoId debitoParcelaObservacaoId = new DebitoParcelaObservacaoId();
			debitoParcelaObservacaoId.setSequencia(1L);
			debitoParcelaObservacaoId.setParcela(debitoParcela.getId().getParcela());

			DebitoParcelaObservacao debitoParcelaObservacao = new DebitoParcelaObservacao();
			debitoParcelaObservacao.setId(debitoParcelaObservacaoId);
			debitoParcelaObservacao.setObservacao(observacao);
			debitoParcelaObservacao.setDataInclusao(LocalDate.now());
			debitoParcelaObservacao.setUsuario(usuario);

			debitoParcela.getObservacoes().add(debitoParcelaObservacao);
		}
		
		return debitoParcela;

	}

	/**
	 * Fills only the validated fields. The installment is fixed at 1, its situation comes from the
	 * NO_EXERCICIO code, and the due date and principal value come from the request.
	 */
	public static DebitoManualParcelaDTO fromGerarDebitoRequestDTO(GerarDebitoRequestDTO debito) {
		DebitoManualParcelaDTO debitoManualParcelaDTO = new DebitoManualParcelaDTO();
		debitoManualParcelaDTO.setParcela(1L);
		debitoManualParcelaDTO.setSituacao(SituacaoLegal.NO_EXERCICIO.getCodigo().longValue());
		debitoManualParcelaDTO.setDataVencimento(debito.getDataVencimento());
		debitoManualParcelaDTO.setValor(debito.getValorPrincipal());
		return debitoManualParcelaDTO;	
	}
	
	
}
