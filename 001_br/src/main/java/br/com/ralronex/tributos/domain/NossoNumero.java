package br.com.ralronex.tributos.domain;

import br.com.ralronex.tributos.dto.CodigoBarrasDTO;
import br.com.ralronex.tributos.service.exception.NossoNumeroException;
import br.com.ralronex.tributos.util.GeradorDigitoVerificador;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * Gerador local do nosso número, do código de barras e da linha digitável de um boleto, conforme
 * o tipo de código de barras do convênio. As subclasses montam o leiaute; aqui ficam as
 * validações comuns e os cálculos de dígitos.
 */
public abstract class NossoNumero {

    /**
     * Base do fator de vencimento dos boletos bancários. O fator chega a 9999 em 21/02/2025 e
     * recomeça em 1000 no dia seguinte.
     */
    private static final LocalDate DATA_BASE_FATOR = LocalDate.of(1997, 10, 7);
    private static final long FATOR_MAXIMO = 9999L;
    private static final long FATOR_REINICIO = 9000L;

    public abstract CodigoBarrasDTO gerar(Bloqueto boleto);

    /**
     * Exige os dados do boleto usados pelos leiautes e devolve o convênio do modelo do boleto.
     */
    protected Convenio validaBoleto(Bloqueto boleto) {
        if (Objects.isNull(boleto.getEntidade())) {
            throw NossoNumeroException.entidadeNotDefined();
        }
        if (Objects.isNull(boleto.getExercicioBloqueto())) {
            throw NossoNumeroException.exercicioBoletoNotFound();
        }
        if (Objects.isNull(boleto.getBloqueto())) {
            throw NossoNumeroException.numeroBoletoNotFound();
        }
        if (Objects.isNull(boleto.getDataEmissao())) {
            throw NossoNumeroException.dataEmissaoNotFound();
        }
        ModeloBoleto modeloBoleto = boleto.getModeloBloqueto();
        if (Objects.isNull(modeloBoleto)) {
            throw NossoNumeroException.modeloBoletoNotFound();
        }
        if (Objects.isNull(modeloBoleto.getConvenio())) {
            throw NossoNumeroException.convenioNotFound(modeloBoleto.getId());
        }
        return modeloBoleto.getConvenio();
    }

    /**
     * Código do banco do convênio com três dígitos.
     */
    protected String codigoBanco(Convenio convenio) {
        if (Objects.isNull(convenio.getBanco()) || Objects.isNull(convenio.getBanco().getId())) {
            throw NossoNumeroException.bancoNotFound(convenio.getId());
        }
        return ajusta(convenio.getBanco().getId().toString(), 3);
    }

    /**
     * Monta o código de barras de 44 posições do boleto de cobrança (banco, moeda 9, DV geral,
     * fator de vencimento, valor com 10 dígitos e campo livre de 25) e a linha digitável de 47
     * dígitos nos cinco campos.
     */
    protected CodigoBarrasDTO montaBoletoBancario(String banco, Bloqueto boleto, String campoLivre, String nossoNumero) {
        String fator = fatorVencimento(boleto.getDataVencimento());
        String valor = formataValor(boleto.getValorBloqueto(), 10);
        String semDigito = banco + "9" + fator + valor + campoLivre;

        Integer dv = GeradorDigitoVerificador.geradorDigitoVerificadorMod11(semDigito);
        String digitoGeral = String.valueOf(dv > 9 ? 1 : dv);

        String codigoBarras = banco + "9" + digitoGeral + fator + valor + campoLivre;

        String bloco1 = banco + "9" + campoLivre.substring(0, 5);
        String bloco2 = campoLivre.substring(5, 15);
        String bloco3 = campoLivre.substring(15, 25);

        CodigoBarrasDTO dto = new CodigoBarrasDTO();
        dto.setCodigoBarras(codigoBarras);
        dto.setCampo1(bloco1 + modulo10(bloco1));
        dto.setCampo2(bloco2 + modulo10(bloco2));
        dto.setCampo3(bloco3 + modulo10(bloco3));
        dto.setCampo4(digitoGeral);
        dto.setCampo5(fator + valor);
        dto.setLinhaDigitavel(dto.getCampo1() + dto.getCampo2() + dto.getCampo3() + dto.getCampo4() + dto.getCampo5());
        dto.setNossoNumero(nossoNumero);
        dto.generateDigitoVerificadorMod11(boleto.getModalidadeCarteira());
        dto.generateCodigoBarrasFormatadoInterleaved2Of5();
        return dto;
    }

    /**
     * Dias entre 07/10/1997 e o vencimento, com quatro dígitos; "0000" quando o boleto não tem
     * vencimento.
     */
    protected static String fatorVencimento(LocalDate vencimento) {
        if (Objects.isNull(vencimento)) {
            return "0000";
        }
        long fator = ChronoUnit.DAYS.between(DATA_BASE_FATOR, vencimento);
        while (fator > FATOR_MAXIMO) {
            fator -= FATOR_REINICIO;
        }
        return StringUtils.leftPad(String.valueOf(fator), 4, "0");
    }

    /**
     * Valor em centavos com o tamanho pedido, completado com zeros à esquerda.
     */
    protected static String formataValor(BigDecimal valor, int tamanho) {
        String centavos = valor.setScale(2, RoundingMode.HALF_EVEN).unscaledValue().toString();
        if (centavos.length() > tamanho || valor.signum() < 0) {
            throw NossoNumeroException.message(String.format("Valor do boleto %s não cabe no código de barras", valor));
        }
        return StringUtils.leftPad(centavos, tamanho, "0");
    }

    /**
     * Dígito módulo 10: pesos 2 e 1 alternados a partir da direita, somando os algarismos de
     * cada produto; o dígito completa a soma até a dezena seguinte.
     */
    protected static String modulo10(String numero) {
        int soma = 0;
        int peso = 2;
        for (int i = numero.length() - 1; i >= 0; i--) {
            int produto = Character.getNumericValue(numero.charAt(i)) * peso;
            soma += produto > 9 ? produto - 9 : produto;
            peso = peso == 2 ? 1 : 2;
        }
        return String.valueOf((10 - soma % 10) % 10);
    }

    /**
     * Só os algarismos do texto.
     */
    protected static String somenteDigitos(String texto) {
        return StringUtils.defaultString(texto).replaceAll("\\D", "");
    }

    /**
     * Completa com zeros à esquerda e, se passar do tamanho, fica com os algarismos da direita.
     */
    protected static String ajusta(String numero, int tamanho) {
        return StringUtils.right(StringUtils.leftPad(numero, tamanho, "0"), tamanho);
    }

}
