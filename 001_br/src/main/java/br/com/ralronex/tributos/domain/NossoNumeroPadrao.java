package br.com.ralronex.tributos.domain;

import br.com.ralronex.tributos.dto.CodigoBarrasDTO;
import br.com.ralronex.tributos.service.exception.NossoNumeroException;

import org.apache.commons.lang3.StringUtils;

/**
 * Boleto de cobrança no leiaute padrão: nosso número de 16 dígitos (entidade com 3, exercício com 4
 * e número do boleto com 9) e campo livre com o código do cedente (7), o nosso número e a carteira (2).
 */
public class NossoNumeroPadrao extends NossoNumero {

    @Override
    public CodigoBarrasDTO gerar(Bloqueto boleto) {
        Convenio convenio = validaBoleto(boleto);
        String banco = codigoBanco(convenio);

        String cedente = somenteDigitos(convenio.getCodigoCedente());
        if (StringUtils.isEmpty(cedente)) {
            throw NossoNumeroException.codigoCedenteNotFound(convenio.getId());
        }

        String nossoNumero = ajusta(boleto.getEntidade().toString(), 3)
                + ajusta(boleto.getExercicioBloqueto().toString(), 4)
                + ajusta(boleto.getBloqueto().toString(), 9);

        String campoLivre = ajusta(cedente, 7) + nossoNumero + ajusta(somenteDigitos(convenio.getCarteira()), 2);

        return montaBoletoBancario(banco, boleto, campoLivre, nossoNumero);
    }

}
