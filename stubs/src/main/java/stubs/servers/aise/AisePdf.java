// Stand-in support for the AISE web services: renders the PDF documents the AISE prints (carnês,
// boletos, contracts, statements) as a plain page with a title and the lines of its content.
package stubs.servers.aise;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

final class AisePdf {

    private static final float MARGEM = 50;
    private static final float ENTRELINHA = 14;

    private AisePdf() {
    }

    /**
     * A4 pages with the title in bold and one line per entry, breaking to a new page when full.
     */
    static byte[] documento(String titulo, List<String> linhas) {
        try (PDDocument documento = new PDDocument(); ByteArrayOutputStream saida = new ByteArrayOutputStream()) {
            PDPage pagina = new PDPage(PDRectangle.A4);
            documento.addPage(pagina);
            PDPageContentStream conteudo = new PDPageContentStream(documento, pagina);
            float y = PDRectangle.A4.getHeight() - MARGEM;
            escrever(conteudo, PDType1Font.HELVETICA_BOLD, 14, y, titulo);
            y -= 2 * ENTRELINHA;
            for (String linha : linhas) {
                if (y < MARGEM) {
                    conteudo.close();
                    pagina = new PDPage(PDRectangle.A4);
                    documento.addPage(pagina);
                    conteudo = new PDPageContentStream(documento, pagina);
                    y = PDRectangle.A4.getHeight() - MARGEM;
                }
                escrever(conteudo, PDType1Font.HELVETICA, 10, y, linha);
                y -= ENTRELINHA;
            }
            conteudo.close();
            documento.save(saida);
            return saida.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void escrever(PDPageContentStream conteudo, PDType1Font fonte, float tamanho, float y, String texto) throws IOException {
        conteudo.beginText();
        conteudo.setFont(fonte, tamanho);
        conteudo.newLineAtOffset(MARGEM, y);
        conteudo.showText(latin1(texto));
        conteudo.endText();
    }

    /**
     * The standard fonts encode WinAnsi only: other characters become "?".
     */
    private static String latin1(String texto) {
        StringBuilder limpo = new StringBuilder();
        for (char c : String.valueOf(texto).toCharArray()) {
            limpo.append(c >= 32 && c <= 255 && (c < 127 || c > 159) ? c : '?');
        }
        return limpo.toString();
    }
}
