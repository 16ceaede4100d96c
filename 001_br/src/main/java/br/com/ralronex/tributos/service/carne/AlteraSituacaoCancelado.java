package br.com.ralronex.tributos.service.carne;

import br.com.ralronex.tributos.domain.Carne;
import br.com.ralronex.tributos.domain.SituacaoCarne;

/**
 * The carnê was cancelled and will not be delivered.
 */
public class AlteraSituacaoCancelado extends AlteraSituacaoCarne {

    public AlteraSituacaoCancelado(Carne carne) {
        super(carne);
    }

    @Override
    protected SituacaoCarne getSituacao() {
        return SituacaoCarne.CANCELADO;
    }
}
