// Stands in for the maker's report library (br.com.ralronex.report): resolves report template files
// against a base folder (setting relatorios.diretorio, default "reports/"; an empty base takes the
// name as a full path).
package br.com.ralronex.report.file;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class ReportFileResolverFactory {

    private final String base;

    public ReportFileResolverFactory(@Value("${relatorios.diretorio:reports/}") String base) {
        this.base = base;
    }

    public ReportFile fromFile(String file) {
        Path caminho = base.isEmpty() ? Paths.get(file) : Paths.get(base, file);
        String nome = caminho.getFileName().toString();
        int ponto = nome.lastIndexOf('.');
        return new ReportFile(ponto > 0 ? nome.substring(0, ponto) : nome, caminho.toString());
    }
}
