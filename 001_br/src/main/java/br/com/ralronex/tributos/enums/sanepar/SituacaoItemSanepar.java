/*
 * Tracks an imported item's processing state through validation, debit, boleto and payment, with
 * an error state for each step. Each constant carries a short code and a label, and fromValue
 * turns a code in JSON input back into a constant. The three permite checks say which states may
 * start or retry each following step.
 */
package br.com.ralronex.tributos.enums.sanepar;

import br.com.ralronex.core.enumerable.EnumConverter;
import br.com.ralronex.core.enumerable.EnumValues;
import br.com.ralronex.core.utils.EnumUtils;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.util.Arrays;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum SituacaoItemSanepar implements EnumConverter<SituacaoItemSanepar, String> {
    IMPORTADO("I", "Importado"),
    ERRO_IMPORTACAO("E", "Erro importação"),
    VALIDADO("V", "Validado"),
    ERRO_VALIDACAO("EV", "Erro validação"),
    DEBITO_GERADO("D", "Débito Gerado"),
    ERRO_GERACAO_DEBITO("ED", "Erro geração de débito"),
    BOLETO_GERADO("B", "Boleto Gerado"),
    ERRO_GERACAO_BOLETO("EB", "Erro geração de boleto"),
    PAGO("P", "Pago"),
    ERRO_GERACAO_PAGAMENTO("EP", "Erro geração de pagamento");

    private String codigo;
    private String descricao;

    /**
     * Static fields are initialized after the enum constants, so this map can read all of them
     * when it is built.
     */
    public static final EnumValues<SituacaoItemSanepar, String> ENUM_VALUES = EnumUtils.getEnumValuesMap(SituacaoItemSanepar.class);

    @JsonCreator
    public static SituacaoItemSanepar fromValue(String codigo) {
        return ENUM_VALUES.getEnum(codigo);
    }

    @Override
    public String getValue() {
        return this.codigo;
    }

    /**
     * The first state is the normal entry point and the error state allows a retry; the boleto and
     * payment checks below follow the same pattern.
     */
    public boolean permiteGerarDebito() {
        return Arrays.asList(VALIDADO, ERRO_GERACAO_DEBITO).contains(this);
    }

    public boolean permiteGerarBoleto() {
        return Arrays.asList(DEBITO_GERADO, ERRO_GERACAO_BOLETO).contains(this);
    }

    public boolean permiteBaixa() {
        return Arrays.asList(BOLETO_GERADO, ERRO_GERACAO_PAGAMENTO).contains(this);
    }

}
