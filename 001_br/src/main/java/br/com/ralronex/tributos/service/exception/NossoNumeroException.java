/*
 * Names, as unchecked exceptions, each missing value around a boleto's nosso número: entidade,
 * exercício, número, modelo, convênio, carteira, banco, emission date, linha digitável and
 * cedente. Every factory goes through message, which wraps the text in a new exception, and those
 * tied to a convênio or modelo format its code into the text.
 */
package br.com.ralronex.tributos.service.exception;

public class NossoNumeroException extends RuntimeException {

    /**
     * The texts are public constants, so callers can match getMessage against them; those
     * containing %d match only after the same formatting.
     */
    public static final String ENTIDADE_NOTFOUND = "Código da entidade não foi definido";
    public static final String EXERCICIOBOLETO_NOTFOUND = "Exercício do boleto não foi definido";
    public static final String NUMEROBOLETO_NOTFOUND = "Número do boleto não foi definido";
    public static final String MODELOBOLETO_NOTFOUND = "Modelo do boleto não foi definido";
    public static final String CONVENIO_NOTFOUND = "Convênio não informado para o modelo de boleto %d";
    public static final String NUMEROCONVENIO_NOTFOUND = "Número do convênio não informado para o convênio %d";
    public static final String CARTEIRA_NOTFOUND = "Código da carteira não definido para o convênio %d";
    public static final String BANCO_NOTFOUND = "Banco não configurado para o convênio %d";
    public static final String DATAEMISSAO_NOTFOUND = "Data de emissão do boleto não foi definido";
    public static final String NOSSONUMERO_NOTFOUND = "Nosso número do boleto não informado";
    public static final String LINHADIGITAVEL_NOTFOUND = "Linha digitável do boleto não foi informado";
    public static final String CODIGOCEDENTE_NOTFOUND = "Código do cedente não configurado no convênio %d";

    public NossoNumeroException(String message) {
        super(message);
    }

    /**
     * The no-argument form carries the missing nosso número text.
     */
    public NossoNumeroException() {
        this(NOSSONUMERO_NOTFOUND);
    }

    public static NossoNumeroException message(String message) {
        return new NossoNumeroException(message);
    }

    public static NossoNumeroException entidadeNotDefined() {
        return message(ENTIDADE_NOTFOUND);
    }

    public static NossoNumeroException exercicioBoletoNotFound() {
        return message(EXERCICIOBOLETO_NOTFOUND);
    }

    public static NossoNumeroException numeroBoletoNotFound() {
        return message(NUMEROBOLETO_NOTFOUND);
    }

    public static NossoNumeroException modeloBoletoNotFound() {
        return message(MODELOBOLETO_NOTFOUND);
    }

    /**
     * The argument is the code of the modelo de boleto that lacks a convênio, not a convênio code:
     * convenioNotFound(12L) reads "Convênio não informado para o modelo de boleto 12".
     */
    public static NossoNumeroException convenioNotFound(Long modeloBoleto) {
        return message(String.format(CONVENIO_NOTFOUND, modeloBoleto));
    }

    /**
     * This and the other convênio-based factories (número, carteira, cedente) take the convênio
     * code, and a null code prints as "null".
     */
    public static NossoNumeroException bancoNotFound(Long convenio) {
        return message(String.format(BANCO_NOTFOUND, convenio));
    }

    public static NossoNumeroException dataEmissaoNotFound() {
        return message(DATAEMISSAO_NOTFOUND);
    }

    public static NossoNumeroException numeroConvenioNotFound(Long convenio) {
        return message(String.format(NUMEROCONVENIO_NOTFOUND, convenio));
    }

    public static NossoNumeroException carteiraNotFound(Long convenio) {
        return message(String.format(CARTEIRA_NOTFOUND, convenio));
    }

    public static NossoNumeroException linhaDigitavelNotFound() {
        return message(LINHADIGITAVEL_NOTFOUND);
    }

    public static NossoNumeroException codigoCedenteNotFound(Long convenio) {
        return message(String.format(CODIGOCEDENTE_NOTFOUND, convenio));
    }
}
