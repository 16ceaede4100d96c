/*
 * Builds the errors raised while creating a manual debt: a missing registration, correction form,
 * dívida or parcela, totals that disagree, and tributos that are invalid or repeated. Each static
 * factory formats one message and returns a new exception for the caller to throw; nothing is
 * thrown here.
 */
package br.com.ralronex.tributos.service.exception;

import br.com.ralronex.tributos.domain.Debito;
import br.com.ralronex.tributos.domain.TipoCadastro;

import java.math.BigDecimal;

public class GeracaoDebitoManualException extends RuntimeException {

    private static final String CADASTRO_NOT_FOUND = "Cadastro %d/%d não encontrado.";
    private static final String FORMACORRECAO_NOT_FOUND = "Forma de correção %d não encontrada.";
    private static final String DIVIDA_NOT_FOUND =  "Dívida %d não encontrada no exercício %d e entidade %d.";
    /**
     * %.2f renders each total with two decimals, rounding half up, and the decimal separator
     * follows the default locale, so under a Brazilian locale 1234.567 reads 1234,57.
     */
    private static final String VALOR_PARCELA_DIFERENTE_TRIBUTO = "Valor total dos tributos %.2f difere do valor das parcelas %.2f.";
    private static final String TRIBUTO_SEM_RELACAO_DIVIDA = "Tributo %s informado não pertence a dívida %d.";
    private static final String TRIBUTO_SEM_VALOR = "Não existem valores lançados no tributo.";
    private static final String TRIBUTO_DUPLICADO = "Tributo %s duplicado.";

    public GeracaoDebitoManualException(String message) {
        super(message);
    }

    public static GeracaoDebitoManualException cadastroNotFound(Long tipoCadastro, Long cadastroGeral) {
        return new GeracaoDebitoManualException(String.format(CADASTRO_NOT_FOUND, tipoCadastro, cadastroGeral));
    }

    /**
     * The parameters arrive as entidade, exercício, dívida, but the template names the dívida
     * first, so they are passed reordered: dividaNotFound(1, 3, 7) gives "Dívida 7 não encontrada
     * no exercício 3 e entidade 1."
     */
    public static GeracaoDebitoManualException dividaNotFound(Long entidade, Long exercicio, Long divida) {
        return new GeracaoDebitoManualException(String.format(DIVIDA_NOT_FOUND, divida, exercicio, entidade));
    }

    /**
     * valorTributo fills the first slot and valorParcela the second; a null BigDecimal prints as
     * "null" instead of failing.
     */
    public static GeracaoDebitoManualException valorParcelaDifereTributo(BigDecimal valorTributo,
        BigDecimal valorParcela) {
        return new GeracaoDebitoManualException(String.format(VALOR_PARCELA_DIFERENTE_TRIBUTO, valorTributo, valorParcela));
    }

    public static GeracaoDebitoManualException formaCorrecaoNotFound(Long formaCorrecao) {
        return new GeracaoDebitoManualException(String.format(FORMACORRECAO_NOT_FOUND, formaCorrecao));
    }

    public static GeracaoDebitoManualException tributoSemRelacaoDivida(String tributo, Long divida) {
        return new GeracaoDebitoManualException(String.format(TRIBUTO_SEM_RELACAO_DIVIDA, tributo, divida));
    }

    public static GeracaoDebitoManualException tributoSemValor() {
        return new GeracaoDebitoManualException(TRIBUTO_SEM_VALOR);
    }

    public static GeracaoDebitoManualException tributoDuplicado(String tributo) {
        return new GeracaoDebitoManualException(String.format(TRIBUTO_DUPLICADO, tributo));
    }

    /**
     * Unlike most factories here, the template is written inline; debito must not be null, because
     * its id is read to fill the second slot.
     */
    public static GeracaoDebitoManualException tributoNaoExisteNoDebito(String tributo, Debito debito) {
        return new GeracaoDebitoManualException(String.format("O tributo %s não está presente no débito já existente %d",
            tributo, debito.getId()));
    }

    public static GeracaoDebitoManualException parcelaNotFound(Long parcela) {
        return new GeracaoDebitoManualException(String.format("A parcela %d não está presente no débito manual informado",
            parcela));
    }

    /**
     * Shows the registration type's description rather than its code; a null tipoCadastro raises
     * NullPointerException while the message is being built.
     */
    public static GeracaoDebitoManualException tipoCadastroInvalido(TipoCadastro tipoCadastro) {
        return new GeracaoDebitoManualException(String.format("O Tipo de cadastro %s não permite emissão de débito de ISS.",
            tipoCadastro.getDescricao()));
    }
}
