/*
 * Holds the search criteria for a debt statement and turns them into one SQL where-clause fragment
 * over the aliases td, tdp and tsp. buildFilter collects one condition per filled-in criterion and
 * joins them with "and". Date conditions are left as named parameters (:DATALANCAMENTOINICIAL,
 * :DATAATUAL and others) that the caller must bind. Registration ids, legal status and installment
 * statuses are formatted straight into the text. Lombok @Data supplies the accessors.
 */
package br.com.ralronex.tributos.dto;

import br.com.ralronex.tributos.domain.SituacaoParcela;
import br.com.ralronex.tributos.domain.SituacaoVencimentoEnum;
import br.com.ralronex.tributos.domain.TipoExtratoDebitoEnum;
import br.com.ralronex.tributos.util.MultiValueFilter;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class FiltroExtratoDebitoDTO {
    /**
     * Starts as an empty list; each entry becomes one tipocadastro/cadastrogeral pair in the first
     * or-group of buildFilter.
     */
    private List<CadastroGeralResumidoDTO> cadastros = new ArrayList<>();
    private Boolean todosCadastros = Boolean.FALSE;
    private TipoExtratoDebitoEnum filtroCard;
    private LocalDate dataLancamentoInicial;
    private LocalDate dataLancamentoFinal;
    private LocalDate dataVencimentoInicial;
    private LocalDate dataVencimentoFinal;
    private Long situacaoLegal;
    private List<SituacaoParcela> situacaoParcela;
    private String ano;
    private String divida;
    private SituacaoVencimentoEnum situacaoVencimento;
    /**
     * Read as a plain boolean at the end of buildFilter to decide whether unconstituted debts that
     * are not yet due are shown.
     */
    private Boolean visualizaDebitosNaoConstituidos = Boolean.FALSE;

    public String buildFilter() {
        List<String> filtros = new ArrayList<>();

        // Two registrations of type 1 with ids 10 and 20 give "(td.tipocadastro = 1 and
        // td.cadastrogeral = 10) or (td.tipocadastro = 1 and td.cadastrogeral = 20)". The outer
        // parentheses added next keep the or from mixing with the later and-joined conditions.
        String filtroCadastros = cadastros.stream()
                .map(cadastro -> String.format("(td.tipocadastro = %d and td.cadastrogeral = %d)", cadastro.getTipoCadastro().getValue(), cadastro.getCadastroGeral()))
                .collect(Collectors.joining(" or "));
        filtros.add(String.format("(%s)", filtroCadastros));

        if(Objects.nonNull(this.filtroCard) && !TipoExtratoDebitoEnum.TODOS.equals(this.filtroCard)) {
            filtros.add(this.filtroCard.getFiltro());
        }
        if(Objects.nonNull(this.dataLancamentoInicial)) {
            filtros.add("tdp.datalancamento >= :DATALANCAMENTOINICIAL");
        }
        if(Objects.nonNull(this.dataLancamentoFinal)) {
            filtros.add("tdp.datalancamento <= :DATALANCAMENTOFINAL");
        }
        if(Objects.nonNull(this.dataVencimentoInicial)) {
            filtros.add("tdp.datavencimento >= :DATAVENCIMENTOINICIAL");
        }
        if(Objects.nonNull(this.dataVencimentoFinal)) {
            filtros.add("tdp.datavencimento <= :DATAVENCIMENTOFINAL");
        }
        if(Objects.nonNull(this.situacaoLegal)) {
            filtros.add(String.format("tdp.situacaolegal = %s", this.situacaoLegal));
        }
        // Each status adds one or-term from its getId_2 value; an empty list adds no condition.
        if(Objects.nonNull(this.situacaoParcela) && !this.situacaoParcela.isEmpty()) {
            String filtroSituacaoParcelas = this.situacaoParcela.stream()
                    .map(cadastro -> String.format("(tsp.situacaoparcela = %d )", cadastro.getId_2()))
                    .collect(Collectors.joining(" or "));
            filtros.add(String.format("(%s)", filtroSituacaoParcelas));
        }
        // Free-text year and debt inputs are handed to MultiValueFilter along with the column they
        // match.
        if(StringUtils.isNotBlank(this.ano)) {
            filtros.add(MultiValueFilter.generateFilters(this.ano, "td.exercicio"));
        }
        if(StringUtils.isNotBlank(this.divida)) {
            filtros.add(MultiValueFilter.generateFilters(this.divida, "td.guiarecolhimento"));
        }
        // Splits on :DATAATUAL: overdue means strictly before it, upcoming means on or after it.
        // Any other value adds nothing.
        if(SituacaoVencimentoEnum.VENCIDOS.equals(this.situacaoVencimento)) {
            filtros.add("tdp.datavencimento < :DATAATUAL");
        }
        if(SituacaoVencimentoEnum.A_VENCER.equals(this.situacaoVencimento)) {
            filtros.add("tdp.datavencimento >= :DATAATUAL");
        }
        if(visualizaDebitosNaoConstituidos) {
            filtros.add("( td.constituido = 'S' or ( td.constituido = 'N' and tdp.datavencimento >= :DATAATUAL ))");
        } else {
            filtros.add("td.constituido = 'S'");
        }
        // The cadastro group and the constituido condition are always added, so the joined result
        // is never empty.
        return String.join(" and ", filtros);
    }
}
