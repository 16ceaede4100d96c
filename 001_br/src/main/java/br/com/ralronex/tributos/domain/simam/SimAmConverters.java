/*
 * Holds five JPA AttributeConverter classes, each pairing one SIM-AM type enum with a Long column;
 * ArrecadacaoCredito, AtualizacaoMonetariaCredito, the deduction records and ErrosImportacaoSIMAM
 * name them in @Convert. Every converter passes null through in both directions, writes the enum's
 * getValue() code and reads it back through the enum's own lookup, so a column round-trips only as
 * far as that lookup agrees with getValue.
 */
package br.com.ralronex.tributos.domain.simam;

import br.com.ralronex.tributos.domain.TipoDeducaoEnum;
import br.com.ralronex.tributos.dto.TipoArrecadacao;
import br.com.ralronex.tributos.dto.diarioarrecadacao.TipoOrigemReceita;
import br.com.ralronex.tributos.enums.TipoAtualizacaoCreditoSimAm;
import br.com.ralronex.tributos.enums.TipoRegistroSimAm;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

/**
 * The SIM-AM records keep their types as the numeric codes of the TCE layout; these converters
 * store each type enum as its code.
 */
public final class SimAmConverters {

    /**
     * Private constructor: the class only groups the nested converters and is never instantiated.
     */
    private SimAmConverters() {
    }

    @Converter
    public static class TipoOrigemReceitaConverter implements AttributeConverter<TipoOrigemReceita, Long> {

        @Override
        public Long convertToDatabaseColumn(TipoOrigemReceita attribute) {
            // A null attribute is stored as a NULL column instead of calling getValue on null, so
            // an unset type never fails on write.
            return attribute == null ? null : attribute.getValue();
        }

        @Override
        public TipoOrigemReceita convertToEntityAttribute(Long dbData) {
            // Decoding goes through TipoOrigemReceita.fromValue; what a code unknown to the enum
            // turns into depends on that method.
            return dbData == null ? null : TipoOrigemReceita.fromValue(dbData);
        }
    }

    @Converter
    public static class TipoArrecadacaoConverter implements AttributeConverter<TipoArrecadacao, Long> {

        @Override
        public Long convertToDatabaseColumn(TipoArrecadacao attribute) {
            return attribute == null ? null : attribute.getValue();
        }

        @Override
        public TipoArrecadacao convertToEntityAttribute(Long dbData) {
            return dbData == null ? null : TipoArrecadacao.fromValue(dbData);
        }
    }

    @Converter
    public static class TipoAtualizacaoCreditoConverter implements AttributeConverter<TipoAtualizacaoCreditoSimAm, Long> {

        @Override
        public Long convertToDatabaseColumn(TipoAtualizacaoCreditoSimAm attribute) {
            return attribute == null ? null : attribute.getValue();
        }

        @Override
        public TipoAtualizacaoCreditoSimAm convertToEntityAttribute(Long dbData) {
            return dbData == null ? null : TipoAtualizacaoCreditoSimAm.fromValue(dbData);
        }
    }

    @Converter
    public static class TipoDeducaoConverter implements AttributeConverter<TipoDeducaoEnum, Long> {

        @Override
        public Long convertToDatabaseColumn(TipoDeducaoEnum attribute) {
            return attribute == null ? null : attribute.getValue();
        }

        @Override
        public TipoDeducaoEnum convertToEntityAttribute(Long dbData) {
            return dbData == null ? null : TipoDeducaoEnum.fromValue(dbData);
        }
    }

    @Converter
    public static class TipoRegistroSimAmConverter implements AttributeConverter<TipoRegistroSimAm, Long> {

        @Override
        public Long convertToDatabaseColumn(TipoRegistroSimAm attribute) {
            return attribute == null ? null : attribute.getValue();
        }

        @Override
        public TipoRegistroSimAm convertToEntityAttribute(Long dbData) {
            // Unlike the other four converters, decoding uses getByCodigo, the lookup
            // TipoRegistroSimAm offers; the code written here is the identificadorarquivo that the
            // hasErros formulas of the SIM-AM entities compare with 4, 5, 7, 10 and 11.
            return dbData == null ? null : TipoRegistroSimAm.getByCodigo(dbData);
        }
    }
}
