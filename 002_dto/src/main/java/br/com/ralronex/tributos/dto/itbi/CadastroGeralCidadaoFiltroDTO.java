/*
 * Holds the criteria for a citizen general-registration query and turns the optional ones into SQL
 * condition text. Each set field adds its own " and ..." clause, so the text must follow an
 * existing WHERE condition. The query must also define the aliases GER, VERIFICADEBITO,
 * VERIFICAVENCIDO and VERIFICACARNE.
 */
package br.com.ralronex.tributos.dto.itbi;

import br.com.ralronex.tributos.dto.BooleanSimNao;
import br.com.ralronex.tributos.dto.TipoSituacaoDebitoCadastro;

import java.io.Serializable;
import java.util.Objects;

import javax.validation.constraints.NotBlank;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class CadastroGeralCidadaoFiltroDTO implements Serializable {

    /**
     * Only validation uses this; buildFiltro never adds it.
     */
    @NotBlank(message = "CPF/CNPJ é obrigatório para a consulta.")
    private String cpfCnpj;

    private Long tipoCadastro;

    private Long cadastroGeral;

    private TipoSituacaoDebitoCadastro tipoSituacaoDebito;

    private BooleanSimNao comCarne;

    /**
     * With tipoCadastro 2 and cadastroGeral 15 only, this returns " and GER.TIPOCADASTRO = 2 and
     * GER.CADASTROGERAL = 15"; with no fields set it returns "".
     */
    public String buildFiltro() {
        StringBuilder filtro = new StringBuilder();

        if (Objects.nonNull(tipoCadastro)) {
            filtro.append(String.format(" and GER.TIPOCADASTRO = %d", tipoCadastro));
        }
        if (Objects.nonNull(cadastroGeral)) {
            filtro.append(String.format(" and GER.CADASTROGERAL = %d", cadastroGeral));
        }
        // The enum field holds one value, so at most one of these three debt clauses is appended.
        if (Objects.nonNull(tipoSituacaoDebito) && tipoSituacaoDebito.equals(TipoSituacaoDebitoCadastro.VENCIDO)) {
            filtro.append(" and VERIFICADEBITO.EXISTEDEBITO is not null and VERIFICAVENCIDO.DEBITOVENCIDO = 'true'");
        }
        if (Objects.nonNull(tipoSituacaoDebito) && tipoSituacaoDebito.equals(TipoSituacaoDebitoCadastro.NAO_VENCIDO)) {
            filtro.append(" and VERIFICADEBITO.EXISTEDEBITO is not null and VERIFICAVENCIDO.DEBITOVENCIDO = 'false'");
        }
        if (Objects.nonNull(tipoSituacaoDebito) && tipoSituacaoDebito.equals(TipoSituacaoDebitoCadastro.SEM_DEBITO)) {
            filtro.append(" and VERIFICADEBITO.EXISTEDEBITO is null");
        }
        // A null comCarne adds no carnê condition.
        if (Objects.nonNull(comCarne) && comCarne.equals(BooleanSimNao.NAO)) {
            filtro.append(" and VERIFICACARNE.EXISTECARNE is null");
        }
        if (Objects.nonNull(comCarne) && comCarne.equals(BooleanSimNao.SIM)) {
            filtro.append(" and VERIFICACARNE.EXISTECARNE is not null");
        }

        return filtro.toString();

    }
}
