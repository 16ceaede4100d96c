/*
 * Carries one SIMAM file record of a deduction against an active-debt credit between the domain
 * entity and the file-maintenance layer. The static from copies an entity's fields in, storing the
 * deduction type as its numeric value, and toDeducaoCreditoDA builds a new entity back from the
 * data fields. Lombok generates the accessors, equals, hashCode and the no-argument constructor
 * that from relies on.
 */
package br.com.ralronex.tributos.dto.simam.manutencaoarquivo;

import br.com.ralronex.tributos.domain.TipoDeducaoEnum;
import br.com.ralronex.tributos.domain.simam.DeducaoCreditoDividaAtiva;
import br.com.ralronex.tributos.enums.TipoRegistroSimAm;

import java.math.BigDecimal;
import java.time.LocalDate;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.lang.StringUtils;

@Data
@NoArgsConstructor
public class DeducaoCreditoDividaAtivaMaDTO implements BaseArquivoSimAmDTO {

    private Long id;

    /**
     * Holds the numeric value of the deduction type, not the enum, so the record stays a plain
     * number in the file layer.
     */
    private Long idTipoDeducaoCredito;

    private Long nrDeducao;

    private Long nrAnoDeducao;

    private Long nrDivida;

    private Long nrAnoDivida;

    private Long cdControleLeiAto;

    private LocalDate dtDeducao;

    private BigDecimal vlDeducao;

    private String dsMotivo;

    /**
     * Any non-blank text here marks the record as failed through hasError.
     */
    private String mensagemErro;

    /**
     * Filled from the entity's error flag in from, but never written back by toDeducaoCreditoDA.
     */
    private Boolean errosImportacaoSIMAM;

    @Override
    public TipoRegistroSimAm getTipoRegistroSimAm() {
        return TipoRegistroSimAm.DEDUCAO_CREDITO_DIVIDA_ATIVA;
    }

    @Override
    public Boolean hasError() {
        // Null, empty or whitespace-only messages all count as no error.
        return StringUtils.isNotBlank(this.mensagemErro);
    }

    public static DeducaoCreditoDividaAtivaMaDTO from(DeducaoCreditoDividaAtiva deducaoCreditoDividaAtiva) {
        DeducaoCreditoDividaAtivaMaDTO dto = new DeducaoCreditoDividaAtivaMaDTO();
        dto.setId(deducaoCreditoDividaAtiva.getId());
        // The entity's deduction type is dereferenced directly, so a null type throws
        // NullPointerException here.
        dto.setIdTipoDeducaoCredito(deducaoCreditoDividaAtiva.getIdTipoDeducaoCredito().getValue());
        dto.setNrDeducao(deducaoCreditoDividaAtiva.getNrDeducao());
        dto.setNrAnoDeducao(deducaoCreditoDividaAtiva.getNrAnoDeducao());
        dto.setNrDivida(deducaoCreditoDividaAtiva.getNrDivida());
        dto.setNrAnoDivida(deducaoCreditoDividaAtiva.getNrAnoDivida());
        dto.setCdControleLeiAto(deducaoCreditoDividaAtiva.getCdControleLeiAto());
        dto.setDtDeducao(deducaoCreditoDividaAtiva.getDtDeducao());
        dto.setVlDeducao(deducaoCreditoDividaAtiva.getVlDeducao());
        dto.setDsMotivo(deducaoCreditoDividaAtiva.getDsMotivo());
        dto.setErrosImportacaoSIMAM(deducaoCreditoDividaAtiva.getHasErros());
        return dto;
    }

    public DeducaoCreditoDividaAtiva toDeducaoCreditoDA() {
        DeducaoCreditoDividaAtiva deducaoCreditoDividaAtiva = new DeducaoCreditoDividaAtiva();
        deducaoCreditoDividaAtiva.setId(this.getId());
        // Turns the stored number back into the enum through TipoDeducaoEnum.fromValue.
        deducaoCreditoDividaAtiva.setIdTipoDeducaoCredito(TipoDeducaoEnum.fromValue(this.getIdTipoDeducaoCredito()));
        deducaoCreditoDividaAtiva.setNrDeducao(this.getNrDeducao());
        deducaoCreditoDividaAtiva.setNrAnoDeducao(this.getNrAnoDeducao());
        deducaoCreditoDividaAtiva.setNrDivida(this.getNrDivida());
        deducaoCreditoDividaAtiva.setNrAnoDivida(this.getNrAnoDivida());
        deducaoCreditoDividaAtiva.setCdControleLeiAto(this.getCdControleLeiAto());
        deducaoCreditoDividaAtiva.setDtDeducao(this.getDtDeducao());
        deducaoCreditoDividaAtiva.setVlDeducao(this.getVlDeducao());
        deducaoCreditoDividaAtiva.setDsMotivo(this.getDsMotivo());
        // The returned entity has only data fields set; mensagemErro and the import error flag
        // stay behind in the DTO.
        return deducaoCreditoDividaAtiva;
    }
}
