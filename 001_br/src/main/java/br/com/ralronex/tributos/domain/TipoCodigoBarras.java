/*
 * Enumerates barcode layouts, each with a numeric id, a display caption and its own NossoNumero
 * instance, which callers get through getNossoNumero. Jackson writes a constant as its id through
 * getValue and reads it back through fromValue, so JSON depends on the ids, not on names or
 * declaration order. Three NossoNumero classes are shared out: NossoNumeroFebraban for ids 1, 2
 * and 11, NossoNumeroBancoBrasil for 3, 4 and 8, and NossoNumeroPadrao for the rest.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.enumerable.EnumConverter;
import br.com.ralronex.core.exception.RecordNotFoundException;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Lombok builds the constructor from the fields in declaration order, so each constant's arguments
 * must stay id, caption, strategy. Reordering the fields would break every constant.
 */
@AllArgsConstructor
public enum TipoCodigoBarras implements EnumConverter<TipoCodigoBarras, Long> {

    DAM_NORMAL                                              (1L,  "DAM Normal",                      new NossoNumeroFebraban()),
    DAM_SEGMENTO_9                                          (2L,  "DAM para Segmento 9",             new NossoNumeroFebraban()),
    BOLETO_BANCARIO_BB_GERAL                                (3L,  "Boleto Bancário BB - Geral",    new NossoNumeroBancoBrasil()),
    BOLETO_BANCARIO_BB_CBR454                               (4L,  "Boleto Bancário BB - CBR454",   new NossoNumeroBancoBrasil()),
    BOLETO_BANCARIO_CAIXA_SINCO                             (5L,  "Boleto Bancário Caixa - SINCO",  new NossoNumeroPadrao()),
    BOLETO_BANCARIO_CAIXA_SICOB_SEM_REG                     (6L,  "Boleto Bancário Caixa - SICOB sem reg.", new NossoNumeroPadrao()),
    BOLETO_BANCARIO_CAIXA_SICOB_CARTEIRA_RAPIDA             (7L,  "Boleto Bancário Caixa - SICOB Carteira Rápida", new NossoNumeroPadrao()),
    BOLETO_BANCARIO_BB_CONVENIO_7_POSICOES                  (8L,  "Boleto Bancário BB - Convênio 7 Posições", new NossoNumeroBancoBrasil()),
    BOLETO_BANCARIO_CAIXA_SIGCB_SEM_REG                     (9L,  "Boleto Bancário Caixa - SIGCB sem reg.", new NossoNumeroPadrao()),
    BOLETO_BANCARIO_CAIXA_NOSSO_NUMERO_16_SEM_REG           (10L, "Boleto Bancário Caixa - Nosso Número 16 sem reg.", new NossoNumeroPadrao()),
    BOLETO_BANCARIO_CAIXA_SIGCB_REGISTRADA                  (11L, "Boleto Bancário Caixa - SIGCB Registrada", new NossoNumeroFebraban()),
    BOLETO_BANCARIO_SANTANDER_COM_REGISTRO                  (12L, "Boleto Bancário Santander - Com Registro", new NossoNumeroPadrao()),
    BOLETO_BANCARIO_SANTANDER_SEM_REGISTRO                  (13L, "Boleto Bancário Santander - Sem Registro", new NossoNumeroPadrao()),
    BOLETO_BANCARIO_SANTANDER_PENHOR_SEM_REGISTRO           (14L, "Boleto Bancário Santander - Penhor Sem Registro", new NossoNumeroPadrao()),
    BOLETO_BANCARIO_SICRED_CNAB240_COM_REGISTRO             (15L, "Boleto Bancário Sicredi - CNAB240 Com Registro", new NossoNumeroPadrao()),
    BOLETO_BANCARIO_BRADESCO_CNAB400_SEM_REGISTRO           (16L, "Boleto Bancário Bradesco - CNAB400 Sem Registro",  new NossoNumeroPadrao()),
    BOLETO_BANCARIO_CRESOL                                  (17L, "Convênio Cresol",  new NossoNumeroPadrao()),
    /**
     * No constant uses id 18; the list jumps from 17 to 19.
     */
    BOLETO_BANCARIO_BB_CNAB240_COM_REGISTRO                 (19L, "Boleto Bancário BB - CNAB240 Com Registro", new NossoNumeroPadrao()),
    BOLETO_BANCARIO_BRADESCO_CNAB240_COM_REGISTRO           (20L, "Boleto Bancário Bradesco - CNAB240 Com Registro", new NossoNumeroPadrao());

    private final Long id;

    @Getter
    private final String descricao;

    @Getter
    private final NossoNumero nossoNumero;

    @JsonValue
    public Long getValue() {
        return this.id;
    }

    /**
     * Scans every constant for a matching id. When none matches, it throws RecordNotFoundException
     * with a message naming the requested value, so the method never returns null.
     */
    @JsonCreator
    public static TipoCodigoBarras fromValue(Long value) {
        return Stream.of(TipoCodigoBarras.values())
            .filter(t -> t.getValue() == value)
            .findFirst()
            .orElseThrow(() -> new RecordNotFoundException(
                String.format("O TipoCodigoBarras '%d' não existe.", value)
            ));
    }

}
