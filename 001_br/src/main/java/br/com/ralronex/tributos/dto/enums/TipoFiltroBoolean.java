package br.com.ralronex.tributos.dto.enums;

/**
 * Three-way filter of an S/N flag: only "S", only "N", or both (TODOS). getValue gives the code
 * compared with the flag column.
 */
public enum TipoFiltroBoolean {

    TODOS("T"),
    SIM("S"),
    NAO("N");

    private final String valor;

    TipoFiltroBoolean(final String valor) {
        this.valor = valor;
    }

    public String getValue() {
        return valor;
    }
}
