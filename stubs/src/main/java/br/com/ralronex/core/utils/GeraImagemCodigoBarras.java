// Stands in for the maker's framework (br.com.ralronex.core): draws the barcode of a bank slip.
package br.com.ralronex.core.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.ITFWriter;

public final class GeraImagemCodigoBarras {

    private static final int LARGURA = 600;
    private static final int ALTURA = 60;

    private GeraImagemCodigoBarras() {
    }

    /**
     * The PNG image of the code as an interleaved 2 of 5 barcode (the 44 digits of a boleto);
     * null when there is no code.
     */
    public static byte[] getImagemAsPNG(String codigoBarras) {
        if (codigoBarras == null || codigoBarras.isBlank()) {
            return null;
        }
        try {
            BitMatrix matrix = new ITFWriter().encode(codigoBarras.trim(), BarcodeFormat.ITF, LARGURA, ALTURA,
                    Map.of(EncodeHintType.MARGIN, 0));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            MatrixToImageWriter.writeToStream(matrix, "PNG", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
