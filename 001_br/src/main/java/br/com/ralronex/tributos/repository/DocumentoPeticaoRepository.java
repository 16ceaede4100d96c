/*
 * Read-only queries over Documento that follow the link between petições and certidões in both
 * directions. Two JPQL projections fill DocumentoItemPeticaoDTO through their aliases: one starts
 * from a petição, the other from a certidão's natural key. A third query reaches the debt parcelas
 * behind a petição's certidões. Default methods fix the document type, so callers pass only the
 * key. They also turn the raw Object[] rows into DebitoParcelaDTO.
 */
package br.com.ralronex.tributos.repository;

import br.com.ralronex.core.repository.support.ReadOnlyRepository;
import br.com.ralronex.tributos.domain.Documento;
import br.com.ralronex.tributos.domain.TipoDocumentoEnum;
import br.com.ralronex.tributos.dto.DebitoParcelaDTO;
import br.com.ralronex.tributos.dto.DocumentoItemPeticaoDTO;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * Petições de dívida ativa and the certidões (CDA) linked to them through
 * tribdocumentopeticaocda (Documento.certidoesDividaAtivaPeticao).
 */
public interface DocumentoPeticaoRepository extends ReadOnlyRepository<Documento, Long> {

    /**
     * The certidões linked to the petição, cancelled ones included.
     */
    @Query("select peticao.id as idPeticao, peticao.documento as documento, peticao.exercicio as exercicio, "
            + "       certidao.id as idCertidao, certidao.documento as documentoCertidao, "
            + "       certidao.exercicio as exercicioCertidao, certidao.cancelado as canceladoCertidao "
            + "from Documento peticao "
            + "join peticao.certidoesDividaAtivaPeticao certidao "
            + "where peticao.id = :idPeticao "
            + "order by certidao.exercicio, certidao.documento")
    List<DocumentoItemPeticaoDTO> findAllDocumentoPeticaoCdaByPeticao(@Param("idPeticao") Long idPeticao);

    /**
     * The reverse of the query above: it starts from a certidão given by its natural key and
     * document type and returns every petição holding it. Neither side is filtered on cancelado.
     * Results are ordered by the petição's exercicio, then documento. The aliases must match the
     * DTO's property names.
     */
    @Query("select peticao.id as idPeticao, peticao.documento as documento, peticao.exercicio as exercicio, "
            + "       certidao.id as idCertidao, certidao.documento as documentoCertidao, "
            + "       certidao.exercicio as exercicioCertidao, certidao.cancelado as canceladoCertidao "
            + "from Documento peticao "
            + "join peticao.certidoesDividaAtivaPeticao certidao "
            + "where certidao.entidade = :entidade "
            + "and certidao.exercicio = :exercicio "
            + "and certidao.documento = :documento "
            + "and certidao.tipoDocumento = :tipoDocumento "
            + "order by peticao.exercicio, peticao.documento")
    List<DocumentoItemPeticaoDTO> findPeticoesByCertidao(@Param("entidade") Long entidade,
                                                        @Param("exercicio") Long exercicio,
                                                        @Param("documento") Long documento,
                                                        @Param("tipoDocumento") Long tipoDocumento);

    /**
     * The petições linked to the certidão de dívida ativa given by its key.
     */
    default List<DocumentoItemPeticaoDTO> findPeticaoVinculadaComCDA(Long entidade, Long exercicio, Long documento) {
        // Supplies the CERTIDAO_DIVIDA_ATIVA code as tipoDocumento, so only certidões are matched.
        return findPeticoesByCertidao(entidade, exercicio, documento,
                TipoDocumentoEnum.CERTIDAO_DIVIDA_ATIVA.getCodigo());
    }

    /**
     * Debt id and parcela of every item of the certidões linked to the petição, each pair once.
     */
    @Query("select distinct debito.id, item.parcela "
            + "from Documento peticao "
            + "join peticao.certidoesDividaAtivaPeticao certidao, "
            + "     DocumentoItemDividaAtiva item, "
            + "     Debito debito "
            + "where peticao.id = :idPeticao "
            + "and item.documento.id = certidao.id "
            + "and debito.entidade = item.id.entidade "
            + "and debito.exercicio = item.exercicioDebito "
            + "and debito.tipoCadastro = item.tipoCadastro "
            + "and debito.cadastroGeralId = item.cadastroGeral "
            + "and debito.guiaRecolhimento = item.codigoDivida "
            + "and debito.subDivida = item.subDivida")
    List<Object[]> findIdDebitoAndParcelaPorPeticao(@Param("idPeticao") Long idPeticao);

    /**
     * Turns each row into a DebitoParcelaDTO, with linha[0] as the debt id and linha[1] as the
     * parcela. The casts assume both columns come back as Long. A petição without certidões or
     * items gives an empty list.
     */
    default List<DebitoParcelaDTO> findDebitoParcelasPorPeticao(Long idPeticao) {
        // The debt is matched to each item on six key fields, with the debt's guiaRecolhimento
        // against the item's codigoDivida. The parcela comes from the item alone.
        return findIdDebitoAndParcelaPorPeticao(idPeticao).stream()
                .map(linha -> DebitoParcelaDTO.from((Long) linha[0], (Long) linha[1]))
                .collect(Collectors.toList());
    }
}
