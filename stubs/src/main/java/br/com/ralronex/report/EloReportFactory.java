// Stands in for the maker's report library (br.com.ralronex.report): sets up a report from its
// template file, its datasource and the JSON mapper its rows are read with.
package br.com.ralronex.report;

import br.com.ralronex.fluent.ReportDatasource;
import br.com.ralronex.report.file.ReportFile;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.util.Objects;

public final class EloReportFactory {

    private ReportFile reportFile;
    private ReportDatasource reportDatasource;
    private ObjectMapper objectMapper;

    private EloReportFactory() {
    }

    public static EloReportFactory jasper() {
        return new EloReportFactory();
    }

    public EloReportFactory reportFile(ReportFile reportFile) {
        this.reportFile = reportFile;
        return this;
    }

    public EloReportFactory setReportDatasource(ReportDatasource reportDatasource) {
        this.reportDatasource = reportDatasource;
        return this;
    }

    public EloReportFactory setObjectMapper(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
        return this;
    }

    public EloReport build() {
        ObjectMapper mapper = Objects.requireNonNullElseGet(objectMapper,
                () -> new ObjectMapper().findAndRegisterModules().disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS));
        return new EloReport(Objects.requireNonNull(reportFile, "Arquivo do relatório não informado."),
                Objects.requireNonNull(reportDatasource, "Dados do relatório não informados."), mapper);
    }
}
