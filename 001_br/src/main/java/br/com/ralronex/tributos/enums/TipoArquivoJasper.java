/*
 * Report file kinds, each pairing a Portuguese description with an internal name; get resolves a
 * constant from that internal name.
 */
package br.com.ralronex.tributos.enums;

import br.com.ralronex.core.exception.EloValidationException;

import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum TipoArquivoJasper {

    EXTRATO_DEBITOS("Extrato de débitos", "extrato-debitos"),
    IMPLANTACAO_SALDO_SIMAM("Implantação saldo SIMAM", "implantacao-saldo-simam"),
    CONSISTENCIA_ARQUIVO_BAIXA("Consistência arquivo de baixa", "consistencia-arquivo-baixa");

    private final String descricao;
    private final String nomeInterno;

    /**
     * Compares nomeInterno with exact, case-sensitive equals. For example, "extrato-debitos"
     * returns EXTRATO_DEBITOS, while "Extrato-Debitos", an unknown name or null throws
     * EloValidationException.
     */
    public static TipoArquivoJasper get(String nomeInterno) {
        return Stream.of(TipoArquivoJasper.values())
                .filter(tipo -> tipo.getNomeInterno().equals(nomeInterno))
                .findFirst()
                .orElseThrow(() -> new EloValidationException("Tipo de arquivo informado não existe"));
    }
}
