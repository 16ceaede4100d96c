package br.com.ralronex.tributos.service.exception;

import br.com.ralronex.tributos.domain.TipoCadastro;

import lombok.Getter;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Keeps the type and number of the cadastro looked for; both are null when it was looked for by
 * id.
 */
@Getter
@ResponseStatus(HttpStatus.NOT_FOUND)
public class CadastroNaoEncontradoException extends RuntimeException {

    private final TipoCadastro tipoCadastro;
    private final Long cadastroGeral;

    public CadastroNaoEncontradoException(TipoCadastro tipoCadastro, Long cadastroGeral) {
        super(String.format("Cadastro %s %d não encontrado.", tipoCadastro, cadastroGeral));
        this.tipoCadastro = tipoCadastro;
        this.cadastroGeral = cadastroGeral;
    }

    public CadastroNaoEncontradoException(Long idCadastro) {
        super(String.format("Cadastro de id %d não encontrado.", idCadastro));
        this.tipoCadastro = null;
        this.cadastroGeral = null;
    }
}
