// Stands in for the maker's report library (br.com.ralronex.report): a report ready to export. The
// template is not rendered: the stand-in writes the report's name, its parameters and every row
// of its datasets (each field as "name: value", read through the JSON mapper) to a plain PDF.
package br.com.ralronex.report;

import br.com.ralronex.fluent.ReportDatasource;
import br.com.ralronex.fluent.dataset.loader.DatasetLoader;
import br.com.ralronex.fluent.param.Param;
import br.com.ralronex.report.file.ReportFile;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;

public class EloReport {

    private final ReportFile reportFile;
    private final ReportDatasource datasource;
    private final ObjectMapper objectMapper;

    EloReport(ReportFile reportFile, ReportDatasource datasource, ObjectMapper objectMapper) {
        this.reportFile = reportFile;
        this.datasource = datasource;
        this.objectMapper = objectMapper;
    }

    public byte[] exportToPdf() {
        try (PDDocument documento = new PDDocument(); ByteArrayOutputStream saida = new ByteArrayOutputStream()) {
            try (PdfTexto pdf = new PdfTexto(documento)) {
                pdf.titulo(reportFile.getName());
                pdf.linha("Emitido em " + LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")));
                if (!datasource.getParams().isEmpty()) {
                    pdf.secao("Parâmetros");
                    for (Param param : datasource.getParams()) {
                        pdf.linha(param.getName() + ": " + texto(param.getValue()));
                    }
                }
                for (Map.Entry<String, DatasetLoader<?>> dataset : datasource.getDatasets().entrySet()) {
                    List<?> linhas = dataset.getValue().load();
                    pdf.secao(String.format("Dados: %s (%d registros)", dataset.getKey(), linhas.size()));
                    int numero = 0;
                    for (Object linha : linhas) {
                        pdf.subsecao("Registro " + (++numero));
                        Map<?, ?> campos = objectMapper.convertValue(linha, LinkedHashMap.class);
                        for (Map.Entry<?, ?> campo : campos.entrySet()) {
                            pdf.linha(campo.getKey() + ": " + texto(campo.getValue()));
                        }
                    }
                }
            }
            documento.save(saida);
            return saida.toByteArray();
        } catch (IOException ex) {
            throw new UncheckedIOException("Não foi possível gerar o relatório " + reportFile.getName(), ex);
        }
    }

    private String texto(Object valor) throws JsonProcessingException {
        if (valor == null) {
            return "";
        }
        if (valor instanceof byte[]) {
            return String.format("(%d bytes)", ((byte[]) valor).length);
        }
        if (valor instanceof Map || valor instanceof Collection) {
            return objectMapper.writeValueAsString(valor);
        }
        return valor.toString();
    }
}
