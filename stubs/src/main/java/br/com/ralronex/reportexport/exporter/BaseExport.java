// Stands in for the maker's report export library (br.com.ralronex.reportexport): exports a page
// of rows as an HTML listing, with the captions (@Caption) of the fields as column heads.
package br.com.ralronex.reportexport.exporter;

import br.com.ralronex.core.metamodel.annotation.Caption;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.util.ReflectionUtils;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.View;
import org.springframework.web.util.HtmlUtils;

@Component
public class BaseExport {

    private static final Locale PT_BR = new Locale("pt", "BR");

    /**
     * The client's page and sort, with at most limite rows in the page.
     */
    public PageRequest toPageRequest(Optional<Integer> limite, Pageable pageable) {
        if (pageable.isUnpaged()) {
            return PageRequest.of(0, limite.orElse(Integer.MAX_VALUE), pageable.getSort());
        }
        int tamanho = limite.map(maximo -> Math.min(maximo, pageable.getPageSize())).orElse(pageable.getPageSize());
        return PageRequest.of(pageable.getPageNumber(), tamanho, pageable.getSort());
    }

    public <T> ModelAndView toHTML(ReportParam<T> reportParam) {
        String html = montarHtml(reportParam);
        View view = (model, request, response) -> {
            response.setContentType(MediaType.TEXT_HTML_VALUE);
            response.setCharacterEncoding(StandardCharsets.UTF_8.name());
            response.getWriter().write(html);
        };
        return new ModelAndView(view);
    }

    private <T> String montarHtml(ReportParam<T> reportParam) {
        List<String> campos = campos(reportParam.getFields());
        if (campos.isEmpty()) {
            campos = Arrays.stream(reportParam.getClazzDTO().getDeclaredFields())
                    .filter(campo -> !java.lang.reflect.Modifier.isStatic(campo.getModifiers()))
                    .map(java.lang.reflect.Field::getName)
                    .collect(Collectors.toList());
        }
        List<String> somados = campos(reportParam.getSumFields());
        List<? extends T> linhas = reportParam.getPage().getContent();
        if (reportParam.getMaxRecord() > 0 && linhas.size() > reportParam.getMaxRecord()) {
            linhas = linhas.subList(0, reportParam.getMaxRecord());
        }

        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>")
                .append(escapar(reportParam.getReportTitle()))
                .append("</title><style>table{border-collapse:collapse}th,td{border:1px solid #999;padding:2px 6px}"
                        + "td.n{text-align:right}tfoot td{font-weight:bold}</style></head><body><h1>")
                .append(escapar(reportParam.getReportTitle())).append("</h1>");
        if (StringUtils.isNotBlank(reportParam.getSearchFilter())) {
            html.append("<p>Filtro: ").append(escapar(reportParam.getSearchFilter())).append("</p>");
        }
        html.append("<table><thead><tr>");
        for (String campo : campos) {
            html.append("<th>").append(escapar(legenda(reportParam.getClazzDTO(), campo))).append("</th>");
        }
        html.append("</tr></thead><tbody>");
        List<BigDecimal> totais = new ArrayList<>();
        campos.forEach(campo -> totais.add(BigDecimal.ZERO));
        for (T linha : linhas) {
            BeanWrapperImpl wrapper = new BeanWrapperImpl(linha);
            html.append("<tr>");
            for (int i = 0; i < campos.size(); i++) {
                Object valor = wrapper.isReadableProperty(campos.get(i)) ? wrapper.getPropertyValue(campos.get(i)) : null;
                if (valor instanceof Number && somados.contains(campos.get(i))) {
                    totais.set(i, totais.get(i).add(new BigDecimal(valor.toString())));
                }
                html.append(valor instanceof Number ? "<td class=\"n\">" : "<td>").append(escapar(formatar(valor))).append("</td>");
            }
            html.append("</tr>");
        }
        html.append("</tbody>");
        if (!somados.isEmpty()) {
            html.append("<tfoot><tr>");
            for (int i = 0; i < campos.size(); i++) {
                html.append(somados.contains(campos.get(i))
                        ? "<td class=\"n\">" + escapar(formatar(totais.get(i))) + "</td>"
                        : (i == 0 ? "<td>Total</td>" : "<td></td>"));
            }
            html.append("</tr></tfoot>");
        }
        html.append("</table><p>Registros: ").append(linhas.size()).append("</p></body></html>");
        return html.toString();
    }

    private static List<String> campos(String lista) {
        if (StringUtils.isBlank(lista)) {
            return new ArrayList<>();
        }
        return Arrays.stream(lista.split(","))
                .map(String::trim)
                .filter(StringUtils::isNotEmpty)
                .collect(Collectors.toList());
    }

    /**
     * The @Caption of the field (the last one of a nested path), or the field name.
     */
    private static String legenda(Class<?> classe, String caminho) {
        Class<?> atual = classe;
        String[] partes = caminho.split("\\.");
        for (int i = 0; i < partes.length && atual != null; i++) {
            java.lang.reflect.Field campo = ReflectionUtils.findField(atual, partes[i]);
            if (campo == null) {
                break;
            }
            if (i == partes.length - 1 && campo.isAnnotationPresent(Caption.class)) {
                return campo.getAnnotation(Caption.class).value();
            }
            atual = campo.getType();
        }
        return caminho;
    }

    private static String formatar(Object valor) {
        if (valor == null) {
            return "";
        }
        if (valor instanceof BigDecimal) {
            NumberFormat formato = NumberFormat.getNumberInstance(PT_BR);
            formato.setMinimumFractionDigits(2);
            formato.setMaximumFractionDigits(2);
            return formato.format(valor);
        }
        if (valor instanceof LocalDate) {
            return ((LocalDate) valor).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
        }
        if (valor instanceof LocalDateTime) {
            return ((LocalDateTime) valor).format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss"));
        }
        if (valor instanceof Boolean) {
            return Boolean.TRUE.equals(valor) ? "Sim" : "Não";
        }
        return valor.toString();
    }

    private static String escapar(String texto) {
        return texto == null ? "" : HtmlUtils.htmlEscape(texto, StandardCharsets.UTF_8.name());
    }
}
