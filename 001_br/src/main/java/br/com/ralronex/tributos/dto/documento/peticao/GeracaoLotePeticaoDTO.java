package br.com.ralronex.tributos.dto.documento.peticao;

import br.com.ralronex.tributos.domain.TipoCadastro;
import br.com.ralronex.tributos.util.MultiValueFilter;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Objects;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * Filter of the CDAs that go into a petition lot (cadastro, CDA exercise and number, issue dates
 * and minimum value), and how the lot is built. filtro gives the " and (...)" conditions over the
 * document (alias doc) with the values written in.
 */
@Data
public class GeracaoLotePeticaoDTO {

    private TipoCadastro tipoCadastro;
    private String cadastroGeral;
    private String exercicio;
    private String documento;
    private LocalDate dataEmissaoInicial;
    private LocalDate dataEmissaoFinal;
    private BigDecimal valorMinimo;
    private Boolean agruparPorContribuinte = Boolean.FALSE;
    private Boolean ajuizarDebitos = Boolean.FALSE;

    /**
     * At least one filter of the CDAs must be given.
     */
    public boolean isValid() {
        return Objects.nonNull(tipoCadastro)
                || StringUtils.isNotBlank(cadastroGeral)
                || StringUtils.isNotBlank(exercicio)
                || StringUtils.isNotBlank(documento)
                || Objects.nonNull(dataEmissaoInicial)
                || Objects.nonNull(valorMinimo);
    }

    /**
     * The issue-date range is given whole or not at all.
     */
    public boolean isDateValid() {
        return Objects.isNull(dataEmissaoInicial) == Objects.isNull(dataEmissaoFinal);
    }

    public String filtro() {
        final StringBuilder filtro = new StringBuilder();
        if (Objects.nonNull(tipoCadastro)) {
            filtro.append(String.format(" and (doc.tipocadastro = %d)", tipoCadastro.getValue()));
        }
        if (StringUtils.isNotBlank(cadastroGeral)) {
            filtro.append(" and (").append(MultiValueFilter.generateFilters(cadastroGeral, "doc.codigocadastrogeral")).append(")");
        }
        if (StringUtils.isNotBlank(exercicio)) {
            filtro.append(" and (").append(MultiValueFilter.generateFilters(exercicio, "doc.exercicio")).append(")");
        }
        if (StringUtils.isNotBlank(documento)) {
            filtro.append(" and (").append(MultiValueFilter.generateFilters(documento, "doc.documento")).append(")");
        }
        if (Objects.nonNull(dataEmissaoInicial) && Objects.nonNull(dataEmissaoFinal)) {
            filtro.append(String.format(" and (doc.dataemissao between '%s' and '%s')", dataEmissaoInicial, dataEmissaoFinal));
        }
        return filtro.toString();
    }
}
