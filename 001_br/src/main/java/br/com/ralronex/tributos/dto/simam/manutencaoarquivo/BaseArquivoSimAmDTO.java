package br.com.ralronex.tributos.dto.simam.manutencaoarquivo;

import br.com.ralronex.tributos.enums.TipoRegistroSimAm;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * A record of one of the SIM-AM files shown and edited in the file maintenance screen. The
 * record's type picks the maintenance service; hasError tells whether the last update of the
 * record failed (its mensagemErro is filled).
 *
 * <p>In JSON the type travels as the "tipoRegistroSimAm" property (the numeric code of
 * TipoRegistroSimAm), which also selects the concrete class when a list of records is read back.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "tipoRegistroSimAm")
@JsonSubTypes({
        @JsonSubTypes.Type(value = ArrecadacaoTipoCreditoMaDTO.class, name = "4"),
        @JsonSubTypes.Type(value = AtualizacaoMonetariaCreditoMaDTO.class, name = "5"),
        @JsonSubTypes.Type(value = DeducaoCreditoMaDTO.class, name = "7"),
        @JsonSubTypes.Type(value = AtualizacaoMonetariaCreditoDividaAtivaMaDTO.class, name = "10"),
        @JsonSubTypes.Type(value = DeducaoCreditoDividaAtivaMaDTO.class, name = "11")
})
public interface BaseArquivoSimAmDTO {

    TipoRegistroSimAm getTipoRegistroSimAm();

    Boolean hasError();

}
