package br.com.ralronex.tributos.enums.cnab240;

import java.util.Arrays;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public enum EspecieDocumento {
    DUPLICATA_MERCANTIL_INDICACAO("A", "DMI"),
    DUPLICATA_RURAL("B", "DR"),
    NOTA_PROMISSORIA("C", "NP"),
    NOTA_PROMISSORIA_RURAL("D", "NPR"),
    NOTA_SEGUROS("E", "NS"),
    RECIBO("G", "RC"),
    LETRA_CAMBIO("H", "LC"),
    NOTA_DEBITO("I", "ND"),
    DUPLICATA_SERVICO_INDICACAO("J", "DSI"),
    OUTROS("K", "OUT"),
    BOLETO_PROPOSTA("O", "BDP"),
    CARTAO_CREDITO("P", "P");

    private final String codigoCnab;
    private final String codigoRalronex;

    /**
     * Accepts either the CNAB letter or the Ralronex abbreviation. Returns the first constant in
     * declaration order that matches, or null when nothing matches, including a null code.
     */
    public static EspecieDocumento fromValues(String codigo) {
        return Arrays.stream(EspecieDocumento.values())
                .filter(especieDocumento -> especieDocumento.codigoCnab.equals(codigo) ||
                        especieDocumento.codigoRalronex.equals(codigo))
                .findFirst()
                .orElse(null);
    }
}
