/*
 * Marks a carnê as DEVOLVIDO, checking the devolução reason and copying it and the observation
 * onto the carnê before the base altera sets the situation and today's date.
 */
package br.com.ralronex.tributos.service.carne;

import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.tributos.domain.Carne;
import br.com.ralronex.tributos.domain.SituacaoCarne;

import org.apache.commons.lang3.StringUtils;

/**
 * The carnê came back undelivered; the reason is required, the observation optional.
 */
public class AlteraSituacaoDevolvido extends AlteraSituacaoCarne {

    private final String motivoDevolucao;
    private final String observacaoDevolucao;

    public AlteraSituacaoDevolvido(Carne carne, String motivoDevolucao, String observacaoDevolucao) {
        super(carne);
        this.motivoDevolucao = motivoDevolucao;
        this.observacaoDevolucao = observacaoDevolucao;
    }

    @Override
    protected SituacaoCarne getSituacao() {
        return SituacaoCarne.DEVOLVIDO;
    }

    @Override
    protected void complementa() {
        // Runs inside altera before any setter, so a null, empty or whitespace reason throws and
        // leaves the carnê completely unchanged.
        if (StringUtils.isBlank(motivoDevolucao)) {
            throw new EloValidationException("O motivo da devolução do carnê é obrigatório.");
        }
        carne.setMotivoDevolucao(motivoDevolucao);
        carne.setObservacaoDevolucao(observacaoDevolucao);
    }
}
