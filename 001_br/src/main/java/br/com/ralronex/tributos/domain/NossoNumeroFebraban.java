package br.com.ralronex.tributos.domain;

import br.com.ralronex.tributos.dto.CodigoBarrasDTO;
import br.com.ralronex.tributos.service.exception.NossoNumeroException;

import java.time.format.DateTimeFormatter;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * Código de barras de arrecadação FEBRABAN (44 posições, começa com 8): segmento 1 (prefeituras)
 * ou 9 para o tipo "DAM para Segmento 9", valor efetivo com dígitos em módulo 10, o código
 * FEBRABAN do órgão (número do convênio, 4 dígitos) e o campo livre com o vencimento (AAAAMMDD)
 * e o nosso número (entidade, exercício e número do boleto, 17 dígitos). A linha digitável tem
 * quatro blocos de 11 dígitos, cada um com seu dígito.
 */
public class NossoNumeroFebraban extends NossoNumero {

    private static final String PRODUTO_ARRECADACAO = "8";
    private static final String SEGMENTO_PREFEITURAS = "1";
    private static final String SEGMENTO_USO_EXCLUSIVO_BANCO = "9";
    private static final String VALOR_EFETIVO_MODULO_10 = "6";
    private static final DateTimeFormatter FORMATO_VENCIMENTO = DateTimeFormatter.ofPattern("yyyyMMdd");

    @Override
    public CodigoBarrasDTO gerar(Bloqueto boleto) {
        Convenio convenio = validaBoleto(boleto);

        String orgao = somenteDigitos(convenio.getNumeroConvenio());
        if (StringUtils.isEmpty(orgao)) {
            throw NossoNumeroException.numeroConvenioNotFound(convenio.getId());
        }

        String nossoNumero = ajusta(boleto.getEntidade().toString(), 3)
                + ajusta(boleto.getExercicioBloqueto().toString(), 4)
                + ajusta(boleto.getBloqueto().toString(), 10);

        String vencimento = Objects.isNull(boleto.getDataVencimento())
                ? "00000000"
                : boleto.getDataVencimento().format(FORMATO_VENCIMENTO);

        String segmento = TipoCodigoBarras.DAM_SEGMENTO_9.equals(convenio.getTipoCodigoBarras())
                ? SEGMENTO_USO_EXCLUSIVO_BANCO
                : SEGMENTO_PREFEITURAS;

        String inicio = PRODUTO_ARRECADACAO + segmento + VALOR_EFETIVO_MODULO_10;
        String restante = formataValor(boleto.getValorBloqueto(), 11) + ajusta(orgao, 4) + vencimento + nossoNumero;
        String digitoGeral = modulo10(inicio + restante);
        String codigoBarras = inicio + digitoGeral + restante;

        CodigoBarrasDTO dto = new CodigoBarrasDTO();
        dto.setCodigoBarras(codigoBarras);
        dto.setCampo1(bloco(codigoBarras, 0));
        dto.setCampo2(bloco(codigoBarras, 1));
        dto.setCampo3(bloco(codigoBarras, 2));
        dto.setCampo4(bloco(codigoBarras, 3));
        dto.setCampo5("");
        dto.setLinhaDigitavel(dto.getCampo1() + dto.getCampo2() + dto.getCampo3() + dto.getCampo4());
        dto.setNossoNumero(nossoNumero);
        dto.generateDigitoVerificadorMod11(boleto.getModalidadeCarteira());
        dto.generateCodigoBarrasFormatadoInterleaved2Of5();
        return dto;
    }

    private static String bloco(String codigoBarras, int indice) {
        String bloco = codigoBarras.substring(indice * 11, indice * 11 + 11);
        return bloco + modulo10(bloco);
    }

}
