/*
 * Carries one monetary-update record of a credit between the AtualizacaoMonetariaCredito entity
 * and the SIMAM file-maintenance layer, converting in both directions. The static from copies
 * entity fields into a new DTO and flattens the update-type enum to its numeric value, while
 * toAtualizacaoMonetariaCredito builds a fresh entity and maps that number back through the enum.
 */
package br.com.ralronex.tributos.dto.simam.manutencaoarquivo;

import br.com.ralronex.tributos.domain.simam.AtualizacaoMonetariaCredito;
import br.com.ralronex.tributos.enums.TipoAtualizacaoCreditoSimAm;
import br.com.ralronex.tributos.enums.TipoRegistroSimAm;

import java.math.BigDecimal;
import java.time.LocalDate;

import lombok.Data;

import org.apache.commons.lang.StringUtils;

@Data
public class AtualizacaoMonetariaCreditoMaDTO implements BaseArquivoSimAmDTO {

    private Long id;
    private Long nrAtualizacao;
    private Long nrAnoAtualizacao;
    private Long nrCredito;
    private Long nrAnoCredito;
    private Long cdControleLeiAto;
    /**
     * Holds the enum's getValue() result rather than the enum itself, so a DTO built by from()
     * converts back to the same type through fromValue.
     */
    private Long idTipoAtualizacaoCredito;
    private LocalDate dtAtualizacao;
    private BigDecimal vlAtualizacao;
    /**
     * Filled from the entity's getHasErros in from() but never consulted by hasError.
     */
    private Boolean errosImportacaoSIMAM;
    private String mensagemErro;

    @Override
    public TipoRegistroSimAm getTipoRegistroSimAm() {
        return TipoRegistroSimAm.ATUALIZACAO_MONETARIA_CREDITO;
    }

    @Override
    public Boolean hasError() {
        // Relies on commons-lang isNotBlank, so a null, empty or whitespace-only message counts as
        // no error.
        return StringUtils.isNotBlank(mensagemErro);
    }

    public static AtualizacaoMonetariaCreditoMaDTO from(AtualizacaoMonetariaCredito atualizacaoMonetariaCredito) {
        AtualizacaoMonetariaCreditoMaDTO dto = new AtualizacaoMonetariaCreditoMaDTO();
        dto.setId(atualizacaoMonetariaCredito.getId());
        dto.setNrAtualizacao(atualizacaoMonetariaCredito.getNrAtualizacao());
        dto.setNrAnoAtualizacao(atualizacaoMonetariaCredito.getNrAnoAtualizacao());
        dto.setNrCredito(atualizacaoMonetariaCredito.getNrCredito());
        dto.setNrAnoCredito(atualizacaoMonetariaCredito.getNrAnoCredito());
        dto.setCdControleLeiAto(atualizacaoMonetariaCredito.getCdControleLeiAto());
        // The entity's update type is dereferenced directly, so it must be set before conversion.
        dto.setIdTipoAtualizacaoCredito(atualizacaoMonetariaCredito.getTipoAtualizacaoCredito().getValue());
        dto.setDtAtualizacao(atualizacaoMonetariaCredito.getDtAtualizacao());
        dto.setVlAtualizacao(atualizacaoMonetariaCredito.getVlAtualizacao());
        dto.setErrosImportacaoSIMAM(atualizacaoMonetariaCredito.getHasErros());
        return dto;
    }

    /**
     * Neither errosImportacaoSIMAM nor mensagemErro is copied into the new entity; only the
     * identifying numbers, type, date and value carry over.
     */
    public AtualizacaoMonetariaCredito toAtualizacaoMonetariaCredito() {
        AtualizacaoMonetariaCredito atualizacaoMonetariaCredito = new AtualizacaoMonetariaCredito();
        atualizacaoMonetariaCredito.setId(this.getId());
        atualizacaoMonetariaCredito.setNrAtualizacao(this.getNrAtualizacao());
        atualizacaoMonetariaCredito.setNrAnoAtualizacao(this.getNrAnoAtualizacao());
        atualizacaoMonetariaCredito.setNrCredito(this.getNrCredito());
        atualizacaoMonetariaCredito.setNrAnoCredito(this.getNrAnoCredito());
        atualizacaoMonetariaCredito.setCdControleLeiAto(this.getCdControleLeiAto());
        atualizacaoMonetariaCredito.setTipoAtualizacaoCredito(TipoAtualizacaoCreditoSimAm.fromValue(this.getIdTipoAtualizacaoCredito()));
        atualizacaoMonetariaCredito.setDtAtualizacao(this.getDtAtualizacao());
        atualizacaoMonetariaCredito.setVlAtualizacao(this.getVlAtualizacao());
        return atualizacaoMonetariaCredito;
    }
}
