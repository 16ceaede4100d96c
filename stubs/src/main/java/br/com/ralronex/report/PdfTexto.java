// Stands in for the maker's report library (br.com.ralronex.report): writes lines of text to A4
// pages, wrapping long lines and opening pages as they fill.
package br.com.ralronex.report;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

class PdfTexto implements Closeable {

    private static final float MARGEM = 50;
    private static final float TAMANHO = 9;

    private final PDDocument documento;
    private final float largura = PDRectangle.A4.getWidth() - 2 * MARGEM;
    private PDPageContentStream conteudo;
    private float y;

    PdfTexto(PDDocument documento) {
        this.documento = documento;
    }

    void titulo(String texto) throws IOException {
        escrever(texto, PDType1Font.HELVETICA_BOLD, 14);
    }

    void secao(String texto) throws IOException {
        y -= TAMANHO;
        escrever(texto, PDType1Font.HELVETICA_BOLD, 11);
    }

    void subsecao(String texto) throws IOException {
        escrever(texto, PDType1Font.HELVETICA_BOLD, TAMANHO);
    }

    void linha(String texto) throws IOException {
        escrever(texto, PDType1Font.HELVETICA, TAMANHO);
    }

    private void escrever(String texto, PDFont fonte, float tamanho) throws IOException {
        for (String parte : quebrar(limpar(texto, fonte), fonte, tamanho)) {
            float entrelinha = tamanho * 1.35f;
            if (conteudo == null || y - entrelinha < MARGEM) {
                novaPagina();
            }
            y -= entrelinha;
            conteudo.beginText();
            conteudo.setFont(fonte, tamanho);
            conteudo.newLineAtOffset(MARGEM, y);
            conteudo.showText(parte);
            conteudo.endText();
        }
    }

    private void novaPagina() throws IOException {
        close();
        PDPage pagina = new PDPage(PDRectangle.A4);
        documento.addPage(pagina);
        conteudo = new PDPageContentStream(documento, pagina);
        y = PDRectangle.A4.getHeight() - MARGEM;
    }

    /**
     * Characters the standard font cannot show become "?"; line breaks and tabs become spaces.
     */
    private static String limpar(String texto, PDFont fonte) {
        StringBuilder limpo = new StringBuilder();
        for (char c : texto.toCharArray()) {
            if (Character.isWhitespace(c)) {
                limpo.append(' ');
            } else if ((c >= 0x20 && c < 0x7f) || (c >= 0xa0 && c <= 0xff)) {
                limpo.append(c);
            } else {
                try {
                    fonte.encode(String.valueOf(c));
                    limpo.append(c);
                } catch (IOException | IllegalArgumentException ex) {
                    limpo.append('?');
                }
            }
        }
        return limpo.toString();
    }

    private List<String> quebrar(String texto, PDFont fonte, float tamanho) throws IOException {
        List<String> partes = new ArrayList<>();
        String resto = texto;
        while (fonte.getStringWidth(resto) / 1000 * tamanho > largura) {
            // The longest start of the text that fits, found by halving.
            int cabe = 1;
            int naoCabe = resto.length();
            while (naoCabe - cabe > 1) {
                int meio = (cabe + naoCabe) / 2;
                if (fonte.getStringWidth(resto.substring(0, meio)) / 1000 * tamanho > largura) {
                    naoCabe = meio;
                } else {
                    cabe = meio;
                }
            }
            int fim = cabe;
            int espaco = resto.lastIndexOf(' ', fim);
            int corte = espaco > 0 ? espaco : fim;
            partes.add(resto.substring(0, corte));
            resto = resto.substring(corte).stripLeading();
        }
        partes.add(resto);
        return partes;
    }

    @Override
    public void close() throws IOException {
        if (conteudo != null) {
            conteudo.close();
            conteudo = null;
        }
    }
}
