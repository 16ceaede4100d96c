/*
 * Repository for certidão items of dívida ativa. It finds items by debt installment or by
 * document, deletes their petition links with native SQL, and runs two native existence checks
 * that tie a book entry to a non-cancelled document of a given type.
 */
package br.com.ralronex.tributos.repository;

import br.com.ralronex.core.repository.support.CrudRepository;
import br.com.ralronex.tributos.domain.DocumentoItemDividaAtiva;
import br.com.ralronex.tributos.domain.DocumentoItemDividaAtivaId;
import br.com.ralronex.tributos.repository.documento.cda.DocumentoItemDividaAtivaRepositoryCustom;

import java.util.List;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface DocumentoItemDividaAtivaRepository extends CrudRepository<DocumentoItemDividaAtiva, DocumentoItemDividaAtivaId>,
        DocumentoItemDividaAtivaRepositoryCustom {


    /**
     * The exercicio argument is matched against exercicioDebito, not the item's own id exercise,
     * and divida against codigoDivida. The result is a list because one installment can appear in
     * several items.
     */
    @Query("select cda from DocumentoItemDividaAtiva cda "
            + " where cda.id.entidade = :entidade "
            + " and cda.exercicioDebito = :exercicio "
            + " and cda.tipoCadastro = :tipoCadastro "
            + " and cda.cadastroGeral = :cadastroGeral "
            + " and cda.codigoDivida = :divida "
            + " and cda.subDivida = :subDivida "
            + " and cda.parcela = :parcela ")
    List<DocumentoItemDividaAtiva> findByDebitoParcela(
            @Param("entidade") Long entidade,
            @Param("exercicio") Long exercicio,
            @Param("tipoCadastro") Long tipoCadastro,
            @Param("cadastroGeral") Long cadastroGeral,
            @Param("divida") Long divida,
            @Param("subDivida") Long subDivida,
            @Param("parcela") Long parcela);

    /**
     * Deletes, by native SQL, every petition-link row that refers to the item through its five
     * certidão columns. It returns nothing, so the caller cannot see how many rows were removed.
     */
    @Modifying
    @Query(value = "delete from tribdocumentoitempeticao "
            + " where entidade = :entidade "
            + "   and exerciciocertidao = :exercicio "
            + "   and tipodocumentocertidao = :tipoDocumento "
            + "   and documentocertidao = :documento "
            + "   and sequenciacertidao = :sequencia",
            nativeQuery = true)
    void deleteDocumentoItemPeticaoByDocumentoItemDividaAtivaId(
            @Param("entidade") Long entidade,
            @Param("exercicio") Long exercicio,
            @Param("tipoDocumento") Long tipoDocumento,
            @Param("documento") Long documento,
            @Param("sequencia") Long sequencia);

    @Query("select cda from DocumentoItemDividaAtiva cda where cda.documento.id = :idDocumento ")
    List<DocumentoItemDividaAtiva> findByDocumentoId(@Param("idDocumento") Long idDocumento);

    /**
     * count(1) >= 1 gives true when at least one row matches and false for none. It joins one book
     * entry, by entity, exercise, book, sequence and tribute line id, to that line. It then joins
     * the certidão item that repeats the line's debt key and the same book, and finally the item's
     * document of the given type, which must not be cancelled ('N').
     */
    @Query(value = "select count(1) >= 1 from triblivroparcelareceita tlpr " +
                "               join tribdebitoparcelareceita tdpr on tdpr.iddebitoparcelareceita = tlpr.iddebitoparcelareceita " +
                "               join tribdocumentoitemdividaativa cda on cda.exerciciolivro = tlpr.exercicio " +
                "                                                   and cda.livro = tlpr.livro " +
                "                                                   and cda.entidade = tlpr.entidade " +
                "                                                   and cda.exerciciodebito = tdpr.exercicio " +
                "                                                   and cda.tipocadastro = tdpr.tipocadastro " +
                "                                                   and cda.cadastrogeral = tdpr.cadastrogeral " +
                "                                                   and cda.guiarecolhimento = tdpr.guiarecolhimento " +
                "                                                   and cda.subdivida = tdpr.subdivida " +
                "                                                   and cda.receita = tdpr.receita " +
                "                                                   and cda.parcela = tdpr.parcela " +
                "               join tribdocumento td on td.entidade = cda.entidade " +
                "                                   and td.tipocadastro = cda.tipocadastro " +
                "                                   and td.cadastrogeral = cda.cadastrogeral " +
                "                                   and td.documento = cda.documento " +
                "                                   and td.tipodocumento = :tipoDocumento" +
                " where tlpr.entidade = :entidade " +
                " and tlpr.exercicio = :exercicio " +
                " and tlpr.livro = :livro " +
                " and tlpr.sequencia = :sequencia " +
                " and tlpr.iddebitoparcelareceita = :idDebitoParcelaReceita " +
                " and td.cancelado = 'N' ",
            nativeQuery = true)
    Boolean findDocumentoByLivro(
            @Param("entidade") Long entidade,
            @Param("exercicio") Long exercicio,
            @Param("livro") Long livro,
            @Param("sequencia") Long sequencia,
            @Param("idDebitoParcelaReceita") Long idDebitoParcelaReceita,
            @Param("tipoDocumento") Long tipoDocumento
    );

    /**
     * Same existence test, but starting from a debt id and subdívida. It walks all of that debt's
     * installments and tribute lines, so a match on any line in the given book, on a non-cancelled
     * document of the given type, yields true. No sequence or single line is required.
     */
    @Query(value = "select count(1) >= 1 from  tribdebito td " +
        "                        join tribdebitoparcela tdp on td.entidade = tdp.entidade and td.exercicio = tdp.exercicio and td.tipocadastro = tdp.tipocadastro and td.cadastrogeral = tdp.cadastrogeral and td.guiarecolhimento = tdp.guiarecolhimento and td.subdivida = tdp.subdivida" +
        "                        join tribdebitoparcelareceita tdpr on tdp.entidade = tdpr.entidade and tdp.exercicio = tdpr.exercicio and tdp.tipocadastro = tdpr.tipocadastro and tdp.cadastrogeral = tdpr.cadastrogeral and tdp.guiarecolhimento = tdpr.guiarecolhimento and tdp.subdivida = tdpr.subdivida and tdp.parcela = tdpr.parcela " +
        "                        join tribdocumentoitemdividaativa cda on " +
        " cda.exerciciodebito = tdpr.exercicio " +
        " and cda.tipocadastro = tdpr.tipocadastro " +
        " and cda.cadastrogeral = tdpr.cadastrogeral " +
        " and cda.guiarecolhimento = tdpr.guiarecolhimento " +
        " and cda.subdivida = tdpr.subdivida " +
        " and cda.receita = tdpr.receita " +
        " and cda.parcela = tdpr.parcela " +
        "                        join tribdocumento tdc on tdc.entidade = cda.entidade " +
        "                                             and tdc.tipocadastro = cda.tipocadastro " +
        "                                             and tdc.cadastrogeral = cda.cadastrogeral " +
        "                                             and tdc.documento = cda.documento " +
        "                                             and tdc.tipodocumento = :tipoDocumento" +
        "         where cda.entidade = :entidade " +
        "         and cda.exerciciolivro = :exercicio " +
        "         and cda.livro = :livro " +
        "         and td.iddebito = :idDebito " +
        "         and td.subdivida = :subDivida " +
        "         and tdc.cancelado = 'N' ",
        nativeQuery = true)
    Boolean findDocumentoByLivroEnglobado(
            @Param("entidade") Long entidade,
            @Param("exercicio") Long exercicio,
            @Param("livro") Long livro,
            @Param("idDebito") Long idDebito,
            @Param("tipoDocumento") Long tipoDocumento,
            @Param("subDivida") Long subDivida
    );
}
