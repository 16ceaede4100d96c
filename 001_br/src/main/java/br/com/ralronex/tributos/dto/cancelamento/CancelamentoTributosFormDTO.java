/*
 * Carries a request to cancel tax debits, with its header data and the items to cancel, checked by
 * the bean validation annotations on its fields. toEntity builds the cancellation header entity
 * from this form. from starts a form from a CancelamentoParcelasFormDTO.
 * getItensCanceladosByParcelas groups the items by the installment they belong to, so each
 * installment can be handled with its own items.
 */
package br.com.ralronex.tributos.dto.cancelamento;

import br.com.ralronex.tributos.domain.DebitoParcelaId;
import br.com.ralronex.tributos.domain.MotivoDeducao;
import br.com.ralronex.tributos.domain.TipoDeducao;
import br.com.ralronex.tributos.domain.cancelamento.CancelamentoDebito;
import br.com.ralronex.tributos.domain.cancelamento.CancelamentoDebitoPk;
import br.com.ralronex.tributos.dto.CancelamentoDebitoTributoDTO;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import lombok.Data;

@Data
public class CancelamentoTributosFormDTO {

	@NotNull
	private Long entidade;
	@NotNull
	private Long exercicio;
	private String usuario;
	@NotNull
	private LocalDate dataCancelamento;
	private String motivo;
	@NotNull
	private MotivoDeducao motivoCancelamento;
	@NotNull
	private Long situacaoLegal;
	private Long idProcesso;
	private Long exercicioProcesso;
	@NotNull
	private TipoDeducao tipoDeducao;
	/**
	 * Starts as true, but from overwrites it with the value from the source form.
	 */
	private Boolean porTributo = true;
	/**
	 * A form whose list is still empty fails this check when validated, so items must be added
	 * before validation runs.
	 */
	@Size(min = 1)
	private List<CancelamentoDebitoTributoDTO> parcelas = new ArrayList<>();
	private Boolean enviarEmail;
	private String mensagemEmail;

	/**
	 * Copies only header data: parcelas, enviarEmail and mensagemEmail do not go into the entity.
	 */
	public CancelamentoDebito toEntity() {
		
		CancelamentoDebito cancelamentoDebito = new CancelamentoDebito();
		
		// The entity key is made only from entidade and exercicio.
		CancelamentoDebitoPk pk = new CancelamentoDebitoPk();
		pk.setEntidade(getEntidade());
		pk.setExercicio(getExercicio());
		
		cancelamentoDebito.setId(pk);
		// The inclusion date comes from the system clock when the entity is built, not from the
		// form.
		cancelamentoDebito.setDataInclusao(LocalDate.now());
		cancelamentoDebito.setDataCancelamento(getDataCancelamento());
		cancelamentoDebito.setSituacaoLegal(getSituacaoLegal());
		cancelamentoDebito.setIdProcesso(getIdProcesso());
		cancelamentoDebito.setExercicioProcesso(getExercicioProcesso());
		cancelamentoDebito.setMotivoCancelamento(getMotivoCancelamento());
		cancelamentoDebito.setMotivo(getMotivo());
		cancelamentoDebito.setUsuario(getUsuario());
		cancelamentoDebito.setTipoDeducao(getTipoDeducao());
		cancelamentoDebito.setPorTributo(getPorTributo());

		return cancelamentoDebito;
	}
	
	/**
	 * Copies every header field but leaves parcelas as the empty default list, so the caller must
	 * fill the items afterwards.
	 */
	public static CancelamentoTributosFormDTO from(CancelamentoParcelasFormDTO form) {
		CancelamentoTributosFormDTO cancelamentoTributosFormDTO = new CancelamentoTributosFormDTO();
		
		cancelamentoTributosFormDTO.setEntidade(form.getEntidade());
		cancelamentoTributosFormDTO.setExercicio(form.getExercicio());
		cancelamentoTributosFormDTO.setUsuario(form.getUsuario());
		cancelamentoTributosFormDTO.setDataCancelamento(form.getDataCancelamento());
		cancelamentoTributosFormDTO.setMotivo(form.getMotivo());
		cancelamentoTributosFormDTO.setMotivoCancelamento(form.getMotivoCancelamento());
		cancelamentoTributosFormDTO.setSituacaoLegal(form.getSituacaoLegal());
		cancelamentoTributosFormDTO.setIdProcesso(form.getIdProcesso());
		cancelamentoTributosFormDTO.setExercicioProcesso(form.getExercicioProcesso());
		cancelamentoTributosFormDTO.setTipoDeducao(form.getTipoDeducao());
		cancelamentoTributosFormDTO.setPorTributo(form.getPorTributo());
		cancelamentoTributosFormDTO.setEnviarEmail(form.getEnviarEmail());
		cancelamentoTributosFormDTO.setMensagemEmail(form.getMensagemEmail());
		
		
		return cancelamentoTributosFormDTO;
	}

	/**
	 * Keeps this derived map out of JSON output, since Lombok's getter naming would otherwise
	 * expose it as a property.
	 */
	@JsonIgnore
	public Map<DebitoParcelaId, List<CancelamentoDebitoTributoDTO>> getItensCanceladosByParcelas() {
		// Keys come from seven item fields and grouping relies on DebitoParcelaId equality. For
		// example, two taxes of installment 3 of one debt give one entry with a two-item list, in
		// the order they appear in parcelas.
		return getParcelas().stream().collect(Collectors.groupingBy(cancelamentoDebitoParcelaDTO ->
			DebitoParcelaId.builder()
				.entidade(cancelamentoDebitoParcelaDTO.getEntidade())
				.exercicio(cancelamentoDebitoParcelaDTO.getExercicio())
				.tipoCadastro(cancelamentoDebitoParcelaDTO.getTipoCadastro())
				.cadastroGeral(cancelamentoDebitoParcelaDTO.getCadastroGeral())
				.divida(cancelamentoDebitoParcelaDTO.getDivida())
				.subDivida(cancelamentoDebitoParcelaDTO.getSubDivida())
				.parcela(cancelamentoDebitoParcelaDTO.getParcela())
				.build(),
			Collectors.toList()));
	}
}
