/*
 * Builds a search filter from optional lot-location parts. Each non-null part (distrito, setor,
 * quadra, lote, unidade) becomes one "=in=" condition, and the conditions are joined with " and ".
 */
package br.com.ralronex.tributos.dto.integracaogeomais;

import static java.lang.String.format;
import static java.lang.String.join;
import static java.util.Optional.ofNullable;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class CadastroGeralElogeoSearchDTO {

    private String distrito;
    private String setor;
    private String quadra;
    private String lote;
    private String unidade;

    public String toRsqlSearch() {
        List<String> condicoes = new ArrayList<>();
        // Values are inserted verbatim, with no quoting or escaping. Conditions keep field order,
        // so distrito "1" and lote "5" give "distritoLocalizacao.distrito=in=1 and
        // loteLocalizacao=in=5". With every part null, the result is an empty string.
        ofNullable(distrito).ifPresent(value -> condicoes.add(format("distritoLocalizacao.distrito=in=%s", this.distrito)));
        ofNullable(setor).ifPresent(value -> condicoes.add(format("setorLocalizacao.setor=in=%s", this.setor)));
        ofNullable(quadra).ifPresent(value -> condicoes.add(format("quadraLocalizacao.quadra=in=%s", this.quadra)));
        ofNullable(lote).ifPresent(value -> condicoes.add(format("loteLocalizacao=in=%s", this.lote)));
        ofNullable(unidade).ifPresent(value -> condicoes.add(format("unidadeLocalizacao=in=%s", this.unidade)));

        return join(" and ", condicoes);
    }

}
