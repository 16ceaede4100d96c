package br.com.ralronex.tributos.service.impl.exception;

/**
 * A general parameter an integration needs is missing or empty. Callers turn it into a
 * RestException.
 */
public class ParametroNaoEncontradoException extends RuntimeException {

    public ParametroNaoEncontradoException(String parametro) {
        super(String.format("O parâmetro %s não foi configurado.", parametro));
    }
}
