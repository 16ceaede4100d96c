package br.com.ralronex.tributos.service.integracaoboleto;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * What the PIX tests of the banks share: the check of a charge's BR Code and a client certificate.
 */
final class PixQrCode {

    private PixQrCode() {
    }

    /**
     * Checks the EMV payload of a dynamic PIX charge of that amount whose location ends in that path,
     * closed by its CRC16, and gives its top-level fields.
     */
    static Map<String, String> confere(String emv, String valor, String finalDaLocalizacao) {
        Map<String, String> campos = tlv(emv.substring(0, emv.length() - 8));
        assertThat(campos).containsEntry("00", "01").containsEntry("53", "986")
                .containsEntry("54", valor).containsEntry("58", "BR");
        assertThat(tlv(campos.get("26"))).containsEntry("00", "br.gov.bcb.pix")
                .hasEntrySatisfying("25", location -> assertThat(location).endsWith(finalDaLocalizacao));
        assertThat(emv.substring(emv.length() - 8, emv.length() - 4)).isEqualTo("6304");
        assertThat(emv.substring(emv.length() - 4)).isEqualTo(crc16(emv.substring(0, emv.length() - 4)));
        return campos;
    }

    /** A throwaway self-signed client certificate with its key, as a PKCS#12 file. */
    static byte[] certificadoPkcs12(String senha) throws Exception {
        KeyPairGenerator gerador = KeyPairGenerator.getInstance("RSA");
        gerador.initialize(2048);
        KeyPair chaves = gerador.generateKeyPair();
        X500Name nome = new X500Name("CN=Municipio Teste");
        Date agora = new Date();
        X509Certificate certificado = new JcaX509CertificateConverter().getCertificate(
                new JcaX509v3CertificateBuilder(nome, BigInteger.ONE, agora, new Date(agora.getTime() + 86_400_000L),
                        nome, chaves.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(chaves.getPrivate())));
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setKeyEntry("cliente", chaves.getPrivate(), senha.toCharArray(), new Certificate[] {certificado});
        ByteArrayOutputStream saida = new ByteArrayOutputStream();
        keyStore.store(saida, senha.toCharArray());
        return saida.toByteArray();
    }

    /** Top-level fields of an EMV payload: two-digit id, two-digit length, value. */
    private static Map<String, String> tlv(String texto) {
        Map<String, String> campos = new HashMap<>();
        for (int i = 0; i < texto.length(); ) {
            int tamanho = Integer.parseInt(texto.substring(i + 2, i + 4));
            campos.put(texto.substring(i, i + 2), texto.substring(i + 4, i + 4 + tamanho));
            i += 4 + tamanho;
        }
        return campos;
    }

    /** CRC16/CCITT-FALSE (polynomial 0x1021, initial 0xFFFF), as the BR Code ends. */
    private static String crc16(String texto) {
        int crc = 0xFFFF;
        for (byte b : texto.getBytes(StandardCharsets.UTF_8)) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = ((crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1) & 0xFFFF;
            }
        }
        return String.format("%04X", crc);
    }
}
