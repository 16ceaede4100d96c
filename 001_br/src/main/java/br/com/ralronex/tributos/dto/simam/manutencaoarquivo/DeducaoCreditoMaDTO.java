/*
 * Holds one deduction-of-credit record of a SIMAM file and converts it to and from the
 * DeducaoCredito domain entity. The static from method copies an entity into a new DTO,
 * toDeducaoCredito builds a new entity back from it, and Lombok supplies the accessors that both
 * rely on.
 */
package br.com.ralronex.tributos.dto.simam.manutencaoarquivo;

import br.com.ralronex.tributos.domain.TipoDeducaoEnum;
import br.com.ralronex.tributos.domain.simam.DeducaoCredito;
import br.com.ralronex.tributos.enums.TipoRegistroSimAm;

import java.math.BigDecimal;
import java.time.LocalDate;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.lang.StringUtils;

/**
 * 
 *  Registro de dedução de crédito do arquivo do SIMAM
 * 
 */
@Data
@NoArgsConstructor
public class DeducaoCreditoMaDTO implements BaseArquivoSimAmDTO {

	private Long id;
	private Long idTipoDeducaoCredito;
	private Long nrDeducao;
	private Long nrAnoDeducao;
	private Long nrCredito;
	private Long nrAnoCredito;
	private Long cdControleLeiAto;
	private LocalDate dtDeducao;
	private BigDecimal vlDeducao;
	private String dsMotivo;
	/**
	 * Neither from nor toDeducaoCredito touches this field; a non-blank value is what makes
	 * hasError report true.
	 */
	private String mensagemErro;
	/**
	 * Copied from the entity's getHasErros in from, but not written back by toDeducaoCredito.
	 */
	private Boolean errosImportacaoSIMAM;

	@Override
	public TipoRegistroSimAm getTipoRegistroSimAm() {
		return TipoRegistroSimAm.DEDUCAO_CREDITO;
	}

	@Override
	public Boolean hasError() {
		// Null, empty and whitespace-only messages all count as no error.
		return StringUtils.isNotBlank(mensagemErro);
	}

	public static DeducaoCreditoMaDTO from(DeducaoCredito deducaoCredito) {
		DeducaoCreditoMaDTO dto = new DeducaoCreditoMaDTO();
		dto.setId(deducaoCredito.getId());
		// The entity's type enum is stored as its Long value, so the entity must have a type set
		// before conversion.
		dto.setIdTipoDeducaoCredito(deducaoCredito.getIdTipoDeducaoCredito().getValue());
		dto.setNrDeducao(deducaoCredito.getNrDeducao());
		dto.setNrAnoDeducao(deducaoCredito.getNrAnoDeducao());
		dto.setNrCredito(deducaoCredito.getNrCredito());
		dto.setNrAnoCredito(deducaoCredito.getNrAnoCredito());
		dto.setCdControleLeiAto(deducaoCredito.getCdControleLeiAto());
		dto.setDtDeducao(deducaoCredito.getDtDeducao());
		dto.setVlDeducao(deducaoCredito.getVlDeducao());
		dto.setDsMotivo(deducaoCredito.getMotivo());
		dto.setErrosImportacaoSIMAM(deducaoCredito.getHasErros());
		return dto;
	}

	public DeducaoCredito toDeducaoCredito() {
		DeducaoCredito deducaoCredito = new DeducaoCredito();
		deducaoCredito.setId(this.getId());
		// Turns the stored Long back into the enum through TipoDeducaoEnum.fromValue, reversing
		// the mapping done in from.
		deducaoCredito.setIdTipoDeducaoCredito(TipoDeducaoEnum.fromValue(this.getIdTipoDeducaoCredito()));
		deducaoCredito.setNrDeducao(this.getNrDeducao());
		deducaoCredito.setNrAnoDeducao(this.getNrAnoDeducao());
		deducaoCredito.setNrCredito(this.getNrCredito());
		deducaoCredito.setNrAnoCredito(this.getNrAnoCredito());
		deducaoCredito.setCdControleLeiAto(this.getCdControleLeiAto());
		deducaoCredito.setDtDeducao(this.getDtDeducao());
		deducaoCredito.setVlDeducao(this.getVlDeducao());
		deducaoCredito.setMotivo(this.getDsMotivo());
		return deducaoCredito;
	}
}
