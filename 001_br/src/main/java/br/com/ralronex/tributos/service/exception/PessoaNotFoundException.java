/*
 * Reports that no person matches a CPF/CNPJ; the ResponseStatus annotation makes Spring answer 404
 * with the number in the message.
 */
package br.com.ralronex.tributos.service.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.NOT_FOUND)
public class PessoaNotFoundException extends RuntimeException {

    public PessoaNotFoundException(String cnpjCpf) {
        super(String.format("Pessoa com CPF/CNPJ %s não encontrada.", cnpjCpf));
    }
}
