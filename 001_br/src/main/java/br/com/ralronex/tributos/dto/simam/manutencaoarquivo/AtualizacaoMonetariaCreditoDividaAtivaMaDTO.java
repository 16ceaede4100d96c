/*
 * Carries one monetary-update record of an active-debt credit between the domain entity and the
 * SIMAM file-maintenance layer. The static from method builds it from an entity,
 * toAtualizacaoMonetariaCreditoDA builds a new entity back, and Lombok supplies the accessors and
 * no-argument constructor both conversions use. The two error fields are never written back to the
 * entity.
 */
package br.com.ralronex.tributos.dto.simam.manutencaoarquivo;

import br.com.ralronex.tributos.domain.simam.AtualizacaoMonetariaCreditoDA;
import br.com.ralronex.tributos.enums.TipoAtualizacaoCreditoSimAm;
import br.com.ralronex.tributos.enums.TipoRegistroSimAm;

import java.math.BigDecimal;
import java.time.LocalDate;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.lang.StringUtils;

@Data
@NoArgsConstructor
public class AtualizacaoMonetariaCreditoDividaAtivaMaDTO implements BaseArquivoSimAmDTO {

    private Long id;
    private Long nrAtualizacao;
    private Long nrAnoAtualizacao;
    private Long nrDivida;
    private Long nrAnoDivida;
    private Long idTipoAtualizacaoCredito;
    private Long cdControleLeiAto;
    private LocalDate dtAtualizacao;
    private BigDecimal vlAtualizacao;
    /**
     * Neither conversion sets it; any non-blank text makes hasError report true.
     */
    private String mensagemErro;
    /**
     * Filled by from with the entity's hasErros flag; hasError does not read it.
     */
    private Boolean errosImportacaoSIMAM;

    @Override
    public TipoRegistroSimAm getTipoRegistroSimAm() {
        return TipoRegistroSimAm.ATUALIZACAO_MONETARIA_CREDITO_DIVIDA_ATIVA;
    }

    @Override
    public Boolean hasError() {
        // Null, empty and whitespace-only messages all count as no error, so a DTO fresh from from
        // reports false until a message is set.
        return StringUtils.isNotBlank(mensagemErro);
    }

    public static AtualizacaoMonetariaCreditoDividaAtivaMaDTO from(final AtualizacaoMonetariaCreditoDA atualizacaoMonetariaCreditoDA) {
        AtualizacaoMonetariaCreditoDividaAtivaMaDTO dto = new AtualizacaoMonetariaCreditoDividaAtivaMaDTO();
        dto.setId(atualizacaoMonetariaCreditoDA.getId());
        dto.setNrAtualizacao(atualizacaoMonetariaCreditoDA.getNrAtualizacao());
        dto.setNrAnoAtualizacao(atualizacaoMonetariaCreditoDA.getNrAnoAtualizacao());
        dto.setNrDivida(atualizacaoMonetariaCreditoDA.getNrDivida());
        dto.setNrAnoDivida(atualizacaoMonetariaCreditoDA.getNrAnoDivida());
        dto.setCdControleLeiAto(atualizacaoMonetariaCreditoDA.getCdControleLeiAto());
        dto.setIdTipoAtualizacaoCredito(atualizacaoMonetariaCreditoDA.getIdTipoAtualizacaoCredito());
        dto.setDtAtualizacao(atualizacaoMonetariaCreditoDA.getDtAtualizacao());
        dto.setVlAtualizacao(atualizacaoMonetariaCreditoDA.getVlAtualizacao());
        // Only this direction carries the import-error flag, and mensagemErro stays null here.
        dto.setErrosImportacaoSIMAM(atualizacaoMonetariaCreditoDA.getHasErros());
        return dto;
    }

    public AtualizacaoMonetariaCreditoDA toAtualizacaoMonetariaCreditoDA(){
        AtualizacaoMonetariaCreditoDA atualizacaoMonetariaCreditoDA = new AtualizacaoMonetariaCreditoDA();
        atualizacaoMonetariaCreditoDA.setId(this.getId());
        atualizacaoMonetariaCreditoDA.setNrAtualizacao(this.getNrAtualizacao());
        atualizacaoMonetariaCreditoDA.setNrAnoAtualizacao(this.getNrAnoAtualizacao());
        atualizacaoMonetariaCreditoDA.setNrDivida(this.getNrDivida());
        atualizacaoMonetariaCreditoDA.setNrAnoDivida(this.getNrAnoDivida());
        atualizacaoMonetariaCreditoDA.setCdControleLeiAto(this.getCdControleLeiAto());
        // Unlike the other fields, the type id is looked up in TipoAtualizacaoCreditoSimAm and its
        // value taken back, so the entity gets what the enum returns for that id.
        atualizacaoMonetariaCreditoDA.setIdTipoAtualizacaoCredito(TipoAtualizacaoCreditoSimAm.fromValue(this.getIdTipoAtualizacaoCredito()).getValue());
        atualizacaoMonetariaCreditoDA.setDtAtualizacao(this.getDtAtualizacao());
        atualizacaoMonetariaCreditoDA.setVlAtualizacao(this.getVlAtualizacao());

        // A new entity instance, with nothing about errors copied from this DTO.
        return atualizacaoMonetariaCreditoDA;
    }
}
