/*
 * Unchecked exception that Spring answers with HTTP 400; its message names the cadastro type,
 * printed through its toString, and the cadastro geral number.
 */
package br.com.ralronex.tributos.service.exception;

import br.com.ralronex.tributos.domain.TipoCadastro;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * A logically excluded cadastro cannot be changed.
 */
@ResponseStatus(HttpStatus.BAD_REQUEST)
public class CadastroExclusaoLogicaException extends RuntimeException {

    public CadastroExclusaoLogicaException(TipoCadastro tipoCadastro, Long cadastroGeral) {
        super(String.format("O cadastro %s %d está excluído logicamente e não pode ser alterado.", tipoCadastro, cadastroGeral));
    }
}
