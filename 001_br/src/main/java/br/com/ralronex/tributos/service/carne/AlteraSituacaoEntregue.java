/*
 * Marks a carnê as ENTREGUE; complementa adds nothing, so altera only sets the situation and
 * today's date.
 */
package br.com.ralronex.tributos.service.carne;

import br.com.ralronex.tributos.domain.Carne;
import br.com.ralronex.tributos.domain.SituacaoCarne;

/**
 * The carnê was delivered to the contribuinte.
 */
public class AlteraSituacaoEntregue extends AlteraSituacaoCarne {

    public AlteraSituacaoEntregue(Carne carne) {
        super(carne);
    }

    @Override
    protected SituacaoCarne getSituacao() {
        return SituacaoCarne.ENTREGUE;
    }
}
