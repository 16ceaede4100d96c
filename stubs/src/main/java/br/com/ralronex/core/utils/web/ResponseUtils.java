// Stands in for the maker's framework (br.com.ralronex.core): writes files into servlet responses.
package br.com.ralronex.core.utils.web;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;

public final class ResponseUtils {

    private ResponseUtils() {
    }

    /**
     * Writes the PDF bytes as the response body (application/pdf, shown inline under the file
     * name) and flushes it.
     */
    public static void writePdfToResponse(HttpServletResponse response, byte[] pdf, String fileName) throws IOException {
        response.setContentType(MediaType.APPLICATION_PDF_VALUE);
        response.setHeader(HttpHeaders.CONTENT_DISPOSITION,
                ContentDisposition.inline().filename(fileName).build().toString());
        response.setContentLength(pdf.length);
        response.getOutputStream().write(pdf);
        response.flushBuffer();
    }
}
