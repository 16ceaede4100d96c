/*
 * Reads every detail line of one automatic payment lot through JPQL. It turns each entity into a
 * flat ConsistenciaBaixaDTO for the consistency report. The query returns entities in file order,
 * and a static mapper copies their key parts and fields. The EntityManager is the only state, and
 * nothing is written.
 */
package br.com.ralronex.tributos.repository;

import br.com.ralronex.tributos.domain.pagamento.BaixaAutomaticaDetalhe;
import br.com.ralronex.tributos.dto.ConsistenciaBaixaDTO;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;

import org.springframework.stereotype.Repository;

/**
 * The lines of a payment lot (TRIBBAIXAAUTOMATICADETALHE) with the result of their check, for the
 * consistency report of the return file.
 */
@Repository
public class ConsistenciaBaixaRepository {

    /**
     * Injected through the constructor; used only for the read query.
     */
    private final EntityManager entityManager;

    public ConsistenciaBaixaRepository(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    /**
     * One row per line of the lot, in file order.
     */
    public List<ConsistenciaBaixaDTO> findConsistenciasBaixa(Long entidade, Long exercicio, Long lote) {
        // Entidade, exercicio and lote together select the lot. A lot with no lines gives an empty
        // list. The order by sequenciaArquivo keeps rows in the sequence of the return file.
        return entityManager.createQuery("select detalhe from BaixaAutomaticaDetalhe detalhe "
                                + "where detalhe.id.entidade = :entidade "
                                + "and detalhe.id.exercicio = :exercicio "
                                + "and detalhe.id.lote = :lote "
                                + "order by detalhe.id.sequenciaArquivo",
                        BaixaAutomaticaDetalhe.class)
                .setParameter("entidade", entidade)
                .setParameter("exercicio", exercicio)
                .setParameter("lote", lote)
                .getResultList()
                .stream()
                .map(ConsistenciaBaixaRepository::toDTO)
                .collect(Collectors.toList());
    }

    /**
     * Copies the four key parts and the payment fields one to one; no value is computed here.
     */
    private static ConsistenciaBaixaDTO toDTO(BaixaAutomaticaDetalhe detalhe) {
        ConsistenciaBaixaDTO dto = new ConsistenciaBaixaDTO();
        dto.setEntidade(detalhe.getId().getEntidade());
        dto.setExercicio(detalhe.getId().getExercicio());
        dto.setLote(detalhe.getId().getLote());
        dto.setSequenciaArquivo(detalhe.getId().getSequenciaArquivo());
        dto.setNossoNumero(detalhe.getNossoNumero());
        dto.setDataVencimento(detalhe.getDataVencimento());
        dto.setDataPagamento(detalhe.getDataPagamento());
        dto.setDataCredito(detalhe.getDataCredito());
        dto.setValor(detalhe.getValor());
        dto.setValorPago(detalhe.getValorPago());
        // A line without a situação leaves the DTO's situacao null instead of failing on
        // getDescricao. When one is set, its description text is stored rather than the enum
        // itself.
        if (Objects.nonNull(detalhe.getSituacao())) {
            dto.setSituacao(detalhe.getSituacao().getDescricao());
        }
        dto.setMensagem(detalhe.getMensagem());
        dto.setDetalhe(detalhe.getDetalhe());
        return dto;
    }
}
