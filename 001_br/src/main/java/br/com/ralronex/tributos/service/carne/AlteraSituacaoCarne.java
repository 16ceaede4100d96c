package br.com.ralronex.tributos.service.carne;

import br.com.ralronex.tributos.domain.Carne;
import br.com.ralronex.tributos.domain.SituacaoCarne;

import java.time.LocalDate;

/**
 * Change of the delivery situation of a carnê. Each situation is one subclass; altera sets the
 * situation dated today, plus what the subclass adds, and returns the carnê to be saved.
 */
public abstract class AlteraSituacaoCarne {

    protected final Carne carne;

    protected AlteraSituacaoCarne(Carne carne) {
        this.carne = carne;
    }

    protected abstract SituacaoCarne getSituacao();

    /**
     * What the situation records besides itself and its date; nothing by default.
     */
    protected void complementa() {
    }

    public Carne altera() {
        complementa();
        carne.setSituacaoCarne(getSituacao());
        carne.setDataSituacao(LocalDate.now());
        return carne;
    }
}
