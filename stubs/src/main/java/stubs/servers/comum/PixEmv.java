// Stand-in support for the banks' Pix APIs: the "copia e cola" text of a dynamic Pix QR code (EMV
// BR Code of the Banco Central) built from a charge, ending in its CRC16 check.
package stubs.servers.comum;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;

public final class PixEmv {

    private PixEmv() {
    }

    /**
     * Dynamic payload: merchant account (GUI br.gov.bcb.pix and the charge location, without
     * scheme), category 0000, currency 986, amount, country BR, receiver name (up to 25) and city
     * (up to 15), reference "***" (the txid travels in the location), then CRC16.
     */
    public static String copiaECola(String location, BigDecimal valor, String nomeRecebedor, String cidadeRecebedor) {
        String contaRecebedor = campo("00", "br.gov.bcb.pix") + campo("25", location.replaceFirst("^https?://", ""));
        StringBuilder payload = new StringBuilder()
                .append(campo("00", "01"))
                .append(campo("01", "12"))
                .append(campo("26", contaRecebedor))
                .append(campo("52", "0000"))
                .append(campo("53", "986"));
        if (valor != null && valor.signum() > 0) {
            payload.append(campo("54", valor.setScale(2, RoundingMode.HALF_EVEN).toPlainString()));
        }
        payload.append(campo("58", "BR"))
                .append(campo("59", limpa(nomeRecebedor, 25)))
                .append(campo("60", limpa(cidadeRecebedor, 15)))
                .append(campo("62", campo("05", "***")))
                .append("6304");
        return payload.append(crc16(payload.toString())).toString();
    }

    private static String campo(String id, String valor) {
        return id + String.format("%02d", valor.length()) + valor;
    }

    /**
     * Upper-case ASCII without accents, cut to the field's size.
     */
    private static String limpa(String texto, int tamanho) {
        String semAcento = Normalizer.normalize(texto == null ? "" : texto, Normalizer.Form.NFD)
                .replaceAll("[^\\p{ASCII}]", "")
                .toUpperCase()
                .trim();
        return semAcento.length() > tamanho ? semAcento.substring(0, tamanho) : semAcento;
    }

    /**
     * CRC16/CCITT-FALSE (polynomial 0x1021, initial 0xFFFF) in four upper-case hex digits.
     */
    public static String crc16(String texto) {
        int crc = 0xFFFF;
        for (byte b : texto.getBytes(StandardCharsets.UTF_8)) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
                crc &= 0xFFFF;
            }
        }
        return String.format("%04X", crc);
    }
}
