package br.com.ralronex.tributos;

/**
 * Falha na conferência do cálculo de acréscimos sobre o rol de débitos (CalculoAcrescimoRolComponent):
 * leva adiante só a mensagem do erro original.
 */
public class CalculoAcrescimoRolException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public CalculoAcrescimoRolException(String message) {
        super(message);
    }
}
