/*
 * Renders a Pix payment string as a 300 by 300 JPEG QR code with medium error correction and
 * returns the image bytes. It returns null for a null or empty string. Any encoding or writing
 * failure is rethrown as a RestException with HTTP 500 and the original message.
 */
package br.com.ralronex.tributos.service.integracaoboleto;

import br.com.ralronex.core.exception.RestException;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.HttpStatus;

public class IntegracaoPixUtil {

    public static byte[] gerarImagemQrCodePix(String codigoPix) {

        if (StringUtils.isEmpty(codigoPix)) {
            return null;
        }

        try {
            Map<EncodeHintType, ErrorCorrectionLevel> hintMap = new HashMap<EncodeHintType, ErrorCorrectionLevel>();
            hintMap.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);

            String qrcodeCharset = "UTF-8";
            String charset = "UTF-8";

            // Round-trips the text through UTF-8 bytes. With both charsets equal, a well-formed
            // string comes back unchanged.
            String dataChanged = new String(codigoPix.getBytes(charset), qrcodeCharset);

            MultiFormatWriter qrCodeWriter = new MultiFormatWriter();

            // 300 and 300 are the width and height of the output image in pixels.
            BitMatrix matrix = qrCodeWriter.encode(dataChanged, BarcodeFormat.QR_CODE, 300, 300, hintMap);

            ByteArrayOutputStream out = new ByteArrayOutputStream();

            // "jpg" is the image format name passed to the writer.
            MatrixToImageWriter.writeToStream(matrix, "jpg", out);

            return out.toByteArray();
        } catch (Exception e) {
            throw new RestException(HttpStatus.INTERNAL_SERVER_ERROR, e.getMessage());
        }
    }
}
