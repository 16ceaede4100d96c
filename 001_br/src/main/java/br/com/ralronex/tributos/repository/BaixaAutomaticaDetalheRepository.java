/*
 * Reads the detail lines of automatic payment write-off files. Each line is keyed by entity,
 * exercise, lot and sequence within the file. The lookups fetch lines, count them, get the highest
 * sequence and find boletos from the line contents.
 */
package br.com.ralronex.tributos.repository;

import br.com.ralronex.core.repository.support.CrudRepository;
import br.com.ralronex.tributos.domain.Bloqueto;
import br.com.ralronex.tributos.domain.TipoArquivoRetornoPagamento;
import br.com.ralronex.tributos.domain.pagamento.BaixaAutomaticaDetalhe;
import br.com.ralronex.tributos.domain.pagamento.BaixaAutomaticaDetalheId;
import br.com.ralronex.tributos.domain.pagamento.PagamentoLote;
import br.com.ralronex.tributos.domain.tipomensagem.ClassificacaoTipoMensagem;

import java.util.Collection;
import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface BaixaAutomaticaDetalheRepository extends CrudRepository<BaixaAutomaticaDetalhe, BaixaAutomaticaDetalheId> {

    /**
     * Selects by the PagamentoLote relation; findByLote gives the same lines from the raw key
     * parts.
     */
    List<BaixaAutomaticaDetalhe> findByPagamentoLote(PagamentoLote pagamentoLote);

    @Query("select d from BaixaAutomaticaDetalhe d "
            + "where d.id.entidade = :entidade and d.id.exercicio = :exercicio and d.id.lote = :lote")
    List<BaixaAutomaticaDetalhe> findByLote(@Param("entidade") Long entidade, @Param("exercicio") Long exercicio,
                                            @Param("lote") Long lote);

    /**
     * Counts every line of the lot. Comparing it with countByLoteAndSituacaoIn shows how many
     * lines are in other situations.
     */
    @Query("select count(d) from BaixaAutomaticaDetalhe d "
            + "where d.id.entidade = :entidade and d.id.exercicio = :exercicio and d.id.lote = :lote")
    Long countByLote(@Param("entidade") Long entidade, @Param("exercicio") Long exercicio, @Param("lote") Long lote);

    @Query("select count(d) from BaixaAutomaticaDetalhe d "
            + "where d.id.entidade = :entidade and d.id.exercicio = :exercicio and d.id.lote = :lote "
            + "and d.situacao in :situacoes")
    Long countByLoteAndSituacaoIn(@Param("entidade") Long entidade, @Param("exercicio") Long exercicio,
                                  @Param("lote") Long lote, @Param("situacoes") Collection<ClassificacaoTipoMensagem> situacoes);

    /**
     * Returns null, not zero, when the lot has no lines yet.
     */
    @Query("select max(d.id.sequenciaArquivo) from BaixaAutomaticaDetalhe d "
            + "where d.id.entidade = :entidade and d.id.exercicio = :exercicio and d.id.lote = :lote")
    Long findMaxSequenciaArquivo(@Param("entidade") Long entidade, @Param("exercicio") Long exercicio, @Param("lote") Long lote);

    /**
     * SpEL pulls entity, exercise and number out of the given boleto. The result is true when a
     * line in any lot or file already points to it.
     */
    @Query("select case when count(d) > 0 then true else false end from BaixaAutomaticaDetalhe d "
            + "where d.boleto.entidade = :#{#boleto.entidade} "
            + "and d.boleto.exercicioBloqueto = :#{#boleto.exercicioBloqueto} "
            + "and d.boleto.bloqueto = :#{#boleto.bloqueto}")
    Boolean existsByBoleto(@Param("boleto") Bloqueto boleto);

    /**
     * Boletos já ligados a linhas de arquivos do tipo informado cujo detalhe traz, na posição
     * dada (1 = primeiro caractere), o identificador informado; os mais recentes primeiro.
     */
    @Query("select d.boleto from BaixaAutomaticaDetalhe d "
            + "where d.pagamentoLote.tipoArquivo = :tipoArquivo "
            + "and substring(d.detalhe, :inicio, :tamanho) = :identificador "
            + "and d.boleto is not null "
            + "order by d.id.exercicio desc, d.id.lote desc, d.id.sequenciaArquivo desc")
    List<Bloqueto> findBoletosByIdentificadorDetalhe(@Param("tipoArquivo") TipoArquivoRetornoPagamento tipoArquivo,
                                                     @Param("inicio") Integer inicio,
                                                     @Param("tamanho") Integer tamanho,
                                                     @Param("identificador") String identificador,
                                                     Pageable pageable);
}
