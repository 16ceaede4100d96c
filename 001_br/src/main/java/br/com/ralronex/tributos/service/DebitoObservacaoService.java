/*
 * Stores a free-text observation against a debt, keyed by the debt's composite id plus a sequence
 * number per debt. The next sequence is read as max plus one before the new row is built, inside
 * the class-level transaction. The text and the user name are cut to their column sizes before the
 * row is saved through the inherited save.
 */
package br.com.ralronex.tributos.service;

import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.tributos.domain.DebitoObservacao;
import br.com.ralronex.tributos.domain.DebitoObservacaoId;
import br.com.ralronex.tributos.dto.DebitoIdDTO;
import br.com.ralronex.tributos.security.SecurityUtils;

import java.time.LocalDate;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Observações dos débitos.
 */
@Service
@Transactional
public class DebitoObservacaoService extends CrudService<DebitoObservacao, DebitoObservacaoId> {

    /**
     * Tamanho das colunas de texto da observação.
     */
    private static final int TAMANHO_OBSERVACAO = 2000;
    /**
     * Column size for the stored user name; a longer name is cut, not rejected.
     */
    private static final int TAMANHO_USUARIO = 15;

    /**
     * Grava a observação no débito com a sequência seguinte à última do débito, a data de hoje e
     * o usuário AISE corrente.
     */
    public DebitoObservacao save(DebitoIdDTO debitoId, String observacao) {
        // The id copies the six debt key fields from the DTO and appends the next sequence, so
        // observations of one debt differ only by sequence.
        DebitoObservacaoId id = DebitoObservacaoId.of(debitoId.getEntidade(), debitoId.getExercicio(), debitoId.getTipoCadastro(),
                debitoId.getCadastroGeral(), debitoId.getDivida(), debitoId.getSubDivida(), getProximaSequencia(debitoId));

        DebitoObservacao debitoObservacao = new DebitoObservacao();
        debitoObservacao.setId(id);
        // StringUtils.left keeps null as null and cuts longer text, so a 2500-character
        // observation keeps its first 2000.
        debitoObservacao.setObservacao(StringUtils.left(observacao, TAMANHO_OBSERVACAO));
        debitoObservacao.setDataInclusao(LocalDate.now());
        debitoObservacao.setUsuario(StringUtils.left(SecurityUtils.getUserAise(), TAMANHO_USUARIO));
        return save(debitoObservacao, null);
    }

    private Long getProximaSequencia(DebitoIdDTO debitoId) {
        // The max is taken per debt key, not over the whole table, so each debt numbers its
        // observations on its own.
        Long ultima = getEm().createQuery("select max(o.id.sequencia) from DebitoObservacao o "
                        + "where o.id.entidade = :entidade and o.id.exercicio = :exercicio "
                        + "and o.id.tipoCadastro = :tipoCadastro and o.id.cadastroGeral = :cadastroGeral "
                        + "and o.id.divida = :divida and o.id.subDivida = :subDivida", Long.class)
                .setParameter("entidade", debitoId.getEntidade())
                .setParameter("exercicio", debitoId.getExercicio())
                .setParameter("tipoCadastro", debitoId.getTipoCadastro())
                .setParameter("cadastroGeral", debitoId.getCadastroGeral())
                .setParameter("divida", debitoId.getDivida())
                .setParameter("subDivida", debitoId.getSubDivida())
                .getSingleResult();
        // max over no rows is null, so a debt's first observation gets 1; after sequences 1 to 3
        // the next one is 4.
        return Objects.isNull(ultima) ? 1L : ultima + 1L;
    }
}
