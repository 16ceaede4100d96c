package br.com.ralronex.tributos.calculo.exception;

/**
 * A value table lookup made by a calculation script matched no row.
 */
public class TabelaValorException extends CalculoException {

    public TabelaValorException(String message) {
        super(message);
    }
}
