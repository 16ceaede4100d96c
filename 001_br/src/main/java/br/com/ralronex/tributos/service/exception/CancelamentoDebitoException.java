/*
 * Unchecked exception that Spring answers with HTTP 400, carrying the reason a debt cannot be
 * cancelled. The three factories share one DEBITO template, which identifies the debt by
 * exercício, dívida, subdívida and cadastro type/number, and each prefixes it with its own reason.
 */
package br.com.ralronex.tributos.service.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Refuses the cancellation of a debt. The factories only build the exception; callers throw it.
 */
@ResponseStatus(HttpStatus.BAD_REQUEST)
public class CancelamentoDebitoException extends RuntimeException {

    /**
     * The five %d placeholders take the factory arguments in order; for example, arguments 1, 10,
     * 2, 3, 500 end the text with "Cadastro 3/500".
     */
    private static final String DEBITO = "Exercício %d, Dívida %d, SubDívida %d, Cadastro %d/%d";
    private static final String DEBITO_NAO_ENCONTRADO = "Débito não encontrado. " + DEBITO + ".";
    private static final String DEBITO_REPARCELADO = "Não é possível cancelar débito reparcelado. " + DEBITO + ".";
    private static final String DEBITO_CERTIDAO_DIVIDA_ATIVA = "Não é possível cancelar débito com certidão de dívida ativa. " + DEBITO + ".";

    public CancelamentoDebitoException(String message) {
        super(message);
    }

    public static CancelamentoDebitoException debitoNotFound(Long exercicio, Long divida, Long subDivida, Long tipoCadastro, Long cadastroGeral) {
        // A null argument prints as "null" under %d instead of making String.format fail.
        return new CancelamentoDebitoException(String.format(DEBITO_NAO_ENCONTRADO, exercicio, divida, subDivida, tipoCadastro, cadastroGeral));
    }

    public static CancelamentoDebitoException debitoReparcelado(Long exercicio, Long divida, Long subDivida, Long tipoCadastro, Long cadastroGeral) {
        return new CancelamentoDebitoException(String.format(DEBITO_REPARCELADO, exercicio, divida, subDivida, tipoCadastro, cadastroGeral));
    }

    public static CancelamentoDebitoException debitoCertidaoDividaAtiva(Long exercicio, Long divida, Long subDivida, Long tipoCadastro, Long cadastroGeral) {
        return new CancelamentoDebitoException(String.format(DEBITO_CERTIDAO_DIVIDA_ATIVA, exercicio, divida, subDivida, tipoCadastro, cadastroGeral));
    }
}
