package br.com.ralronex.tributos.service;

import br.com.ralronex.core.exception.RecordNotFoundException;
import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.tributos.domain.SituacaoParcela;
import br.com.ralronex.tributos.domain.TipoEventoSituacaoParcelaEnum;
import br.com.ralronex.tributos.domain.TipoSituacaoParcela;

import java.math.BigDecimal;
import java.util.Objects;

import org.springframework.stereotype.Service;

/**
 * Situações de parcela. As situações padrão têm como id o código do seu TipoSituacaoParcela; uma
 * situação própria da entidade aponta para o tipo que representa.
 */
@Service
public class SituacaoParcelaService extends CrudService<SituacaoParcela, Long> {

    public SituacaoParcela findSituacaoParcelaById(Long id) {
        return findById(id)
                .orElseThrow(() -> new RecordNotFoundException(String.format("Situação de parcela %d não encontrada.", id)));
    }

    /**
     * A situação a que o evento leva a parcela. Uma parcela que já está numa situação do tipo a que
     * o evento leva fica como está (o chamador compara os ids para saber se houve mudança).
     */
    public SituacaoParcela getNovaSituacaoParcela(TipoEventoSituacaoParcelaEnum evento, SituacaoParcela situacaoAtual) {
        TipoSituacaoParcela tipoDestino = evento.getTipoSituacaoParcela();
        if (Objects.nonNull(situacaoAtual) && tipoDestino.equals(situacaoAtual.getTipoSituacaoParcela())) {
            return situacaoAtual;
        }
        return findByTipoSituacaoParcela(tipoDestino);
    }

    /**
     * Situação inicial de uma parcela de débito novo: uma parcela sem valor nasce isenta de origem;
     * as demais ficam na situação informada ou, sem ela, em aberto.
     */
    public SituacaoParcela getSituacaoParcelaNovoDebito(SituacaoParcela situacaoInformada, BigDecimal valorTotal) {
        if (Objects.isNull(valorTotal) || valorTotal.compareTo(BigDecimal.ZERO) <= 0) {
            return findByTipoSituacaoParcela(TipoSituacaoParcela.ISENTO_ORIGEM);
        }
        if (Objects.nonNull(situacaoInformada) && Objects.nonNull(situacaoInformada.getId())) {
            return findSituacaoParcelaById(situacaoInformada.getId());
        }
        return findByTipoSituacaoParcela(TipoSituacaoParcela.ABERTO);
    }

    /**
     * A situação padrão do tipo (id igual ao código do tipo) ou, sem ela, a de menor id desse tipo.
     */
    private SituacaoParcela findByTipoSituacaoParcela(TipoSituacaoParcela tipo) {
        return findById(tipo.getValue())
                .filter(situacao -> tipo.equals(situacao.getTipoSituacaoParcela()))
                .orElseGet(() -> getEm()
                        .createQuery("select s from SituacaoParcela s where s.tipoSituacaoParcela = :tipo order by s.id",
                                SituacaoParcela.class)
                        .setParameter("tipo", tipo)
                        .setMaxResults(1)
                        .getResultStream()
                        .findFirst()
                        .orElseThrow(() -> new RecordNotFoundException(String.format(
                                "Nenhuma situação de parcela do tipo %s cadastrada.", tipo.name()))));
    }
}
