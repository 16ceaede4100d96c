package br.com.ralronex.tributos.domain;

import br.com.ralronex.tributos.dto.CodigoBarrasDTO;
import br.com.ralronex.tributos.service.exception.NossoNumeroException;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * Boleto de cobrança do Banco do Brasil, pelo tamanho do número do convênio:
 * <ul>
 * <li>7 posições: nosso número de 17 dígitos (convênio + ano com 2 dígitos + número do boleto com
 * 8) e campo livre "000000" + nosso número + carteira;</li>
 * <li>6 posições: nosso número de 11 dígitos (convênio + número do boleto com 5);</li>
 * <li>até 4 posições: nosso número de 11 dígitos (convênio + ano + número do boleto com 5).</li>
 * </ul>
 * Nos dois últimos o campo livre é nosso número + agência (4) + conta (8) + carteira (2).
 */
public class NossoNumeroBancoBrasil extends NossoNumero {

    @Override
    public CodigoBarrasDTO gerar(Bloqueto boleto) {
        Convenio convenio = validaBoleto(boleto);
        String banco = codigoBanco(convenio);

        String numeroConvenio = somenteDigitos(convenio.getNumeroConvenio());
        if (StringUtils.isEmpty(numeroConvenio)) {
            throw NossoNumeroException.numeroConvenioNotFound(convenio.getId());
        }
        String carteira = somenteDigitos(convenio.getCarteira());
        if (StringUtils.isEmpty(carteira)) {
            throw NossoNumeroException.carteiraNotFound(convenio.getId());
        }
        carteira = ajusta(carteira, 2);

        String ano = ajusta(boleto.getExercicioBloqueto().toString(), 2);
        String numeroBoleto = boleto.getBloqueto().toString();

        String nossoNumero;
        String campoLivre;
        if (numeroConvenio.length() >= 7) {
            nossoNumero = ajusta(numeroConvenio, 7) + ano + ajusta(numeroBoleto, 8);
            campoLivre = "000000" + nossoNumero + carteira;
        } else {
            if (numeroConvenio.length() >= 5) {
                nossoNumero = ajusta(numeroConvenio, 6) + ajusta(numeroBoleto, 5);
            } else {
                nossoNumero = ajusta(numeroConvenio, 4) + ano + ajusta(numeroBoleto, 5);
            }
            campoLivre = nossoNumero + agencia(convenio) + conta(convenio) + carteira;
        }

        return montaBoletoBancario(banco, boleto, campoLivre, nossoNumero);
    }

    private static String agencia(Convenio convenio) {
        ContaBancaria contaBancaria = convenio.getContaBancaria();
        String agencia = Objects.isNull(contaBancaria) || Objects.isNull(contaBancaria.getAgencia())
                ? ""
                : StringUtils.substringBefore(contaBancaria.getAgencia().getAgencia(), "-");
        return ajusta(somenteDigitos(agencia), 4);
    }

    private static String conta(Convenio convenio) {
        ContaBancaria contaBancaria = convenio.getContaBancaria();
        String conta = Objects.isNull(contaBancaria) ? "" : StringUtils.substringBefore(contaBancaria.getConta(), "-");
        return ajusta(somenteDigitos(conta), 8);
    }

}
