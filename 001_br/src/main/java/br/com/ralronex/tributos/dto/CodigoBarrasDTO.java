package br.com.ralronex.tributos.dto;

import br.com.ralronex.tributos.service.exception.CodigoBarrasException;
import br.com.ralronex.tributos.service.exception.NossoNumeroException;

import org.apache.commons.lang3.StringUtils;

import lombok.Data;

/**
 * Código de barras de um boleto com a linha digitável separada nos cinco campos, o nosso número e
 * o texto do código para fonte "2 de 5 intercalado".
 */
@Data
public class CodigoBarrasDTO {

    private String codigoBarras;
    private String linhaDigitavel;
    private String campo1;
    private String campo2;
    private String campo3;
    private String campo4;
    private String campo5;
    private String nossoNumero;
    private String dvNossoNumero;
    private String codigoBarrasFormatado;

    /**
     * Converte o código de barras no texto da fonte 2 de 5 intercalado: "(" de início, um
     * caractere por par de dígitos (00 a 49 viram '0' a 'a', 50 a 99 viram chr(192) a chr(241))
     * e ")" de fim. Um código de tamanho ímpar ganha um zero à esquerda.
     */
    public void generateCodigoBarrasFormatadoInterleaved2Of5() {
        if (StringUtils.isEmpty(codigoBarras)) {
            codigoBarrasFormatado = null;
            return;
        }
        String digitos = codigoBarras.length() % 2 == 0 ? codigoBarras : "0" + codigoBarras;
        StringBuilder formatado = new StringBuilder("(");
        for (int i = 0; i < digitos.length(); i += 2) {
            int par = Integer.parseInt(digitos.substring(i, i + 2));
            formatado.append((char) (par < 50 ? par + 48 : par + 142));
        }
        codigoBarrasFormatado = formatado.append(')').toString();
    }

    /**
     * Dígito do nosso número em módulo 11 sobre a modalidade da carteira seguida do nosso número,
     * com pesos de 2 a 9 da direita para a esquerda; resto que daria 10 ou 11 vira 0.
     */
    public void generateDigitoVerificadorMod11(String modalidadeCarteira) {
        String numero = StringUtils.defaultString(modalidadeCarteira) + StringUtils.defaultString(nossoNumero);
        int soma = 0;
        int peso = 2;
        for (int i = numero.length() - 1; i >= 0; i--) {
            soma += Character.getNumericValue(numero.charAt(i)) * peso;
            peso = peso == 9 ? 2 : peso + 1;
        }
        int digito = 11 - (soma % 11);
        dvNossoNumero = String.valueOf(digito > 9 ? 0 : digito);
    }

    /**
     * Exige nosso número, código de barras e linha digitável, nessa ordem.
     */
    public void validaDadosCodigoBarras() {
        if (StringUtils.isEmpty(nossoNumero)) {
            throw new NossoNumeroException();
        }
        if (StringUtils.isEmpty(codigoBarras)) {
            throw new CodigoBarrasException();
        }
        if (StringUtils.isEmpty(linhaDigitavel)) {
            throw NossoNumeroException.linhaDigitavelNotFound();
        }
    }
}
