/*
 * Finds certidões de dívida ativa in two ways. The first lists those holding an item of a given
 * debt parcela, using a JPQL constructor expression through the EntityManager. The second picks
 * certidões for a lot of petições with native SQL through the NamedParameterJdbcTemplate. That SQL
 * is built from a template with two %s slots: the lot filter text and an optional having clause.
 * Both paths keep only documents of type CERTIDAO_DIVIDA_ATIVA that are not cancelled. The only
 * shared state is the two injected collaborators; neither query writes anything.
 */
package br.com.ralronex.tributos.repository;

import br.com.ralronex.core.domain.support.RalronexBeanPropertyRowMapper;
import br.com.ralronex.tributos.domain.DebitoParcelaId;
import br.com.ralronex.tributos.domain.TipoDocumentoEnum;
import br.com.ralronex.tributos.dto.CertidaoDividaAtivaDTO;
import br.com.ralronex.tributos.dto.documento.peticao.CdaGeracaoPeticaoDTO;
import br.com.ralronex.tributos.dto.documento.peticao.GeracaoLotePeticaoDTO;

import java.util.List;
import java.util.Objects;

import javax.persistence.EntityManager;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Certidões de dívida ativa (documents of type CERTIDAO_DIVIDA_ATIVA) looked up by their items.
 */
@Repository
public class CertidaoDividaAtivaRepository {

    /**
     * The filter of GeracaoLotePeticaoDTO works on the alias doc and names the cadastro column
     * codigocadastrogeral, so doc is the document row with that column added.
     */
    private static final String SQL_CDA_GERACAO_PETICAO =
            "select doc.idkey as iddocumento, doc.entidade, doc.exercicio, doc.documento, doc.dataemissao, "
                    + "       doc.tipocadastro, doc.codigocadastrogeral as cadastrogeral, doc.pessoa, pes.nome, "
                    + "       coalesce(sum(coalesce(item.valor, 0) + coalesce(item.valormulta, 0) "
                    + "                  + coalesce(item.valorjuros, 0) + coalesce(item.valorcorrecao, 0)), 0) as valor "
                    + "  from (select d.*, d.cadastrogeral as codigocadastrogeral from tribdocumento d) doc "
                    + "  left join pessoa pes on pes.pessoa = doc.pessoa "
                    + "  left join tribdocumentoitemdividaativa item on item.entidade = doc.entidade "
                    + "                                             and item.exercicio = doc.exercicio "
                    + "                                             and item.tipodocumento = doc.tipodocumento "
                    + "                                             and item.documento = doc.documento "
                    + " where doc.entidade = :entidade "
                    + "   and doc.tipodocumento = :tipoDocumento "
                    + "   and doc.cancelado = 'N' "
                    + "   and not exists (select 1 from tribdocumentopeticaocda peticaocda "
                    + "                     join tribdocumento peticao on peticao.idkey = peticaocda.idpeticao "
                    + "                    where peticaocda.idcertidaodividaativa = doc.idkey "
                    + "                      and peticao.cancelado = 'N') "
                    + "%s"
                    + " group by doc.idkey, doc.entidade, doc.exercicio, doc.documento, doc.dataemissao, "
                    + "          doc.tipocadastro, doc.codigocadastrogeral, doc.pessoa, pes.nome "
                    + "%s"
                    + " order by doc.exercicio, doc.documento";

    /**
     * Used only by findCdaGeracaoPeticao, for the native SQL template.
     */
    private final NamedParameterJdbcTemplate namedParameterJdbcTemplate;
    /**
     * Used only by findByDebitoParcela, for the JPQL query over the mapped entities.
     */
    private final EntityManager entityManager;

    /**
     * Both collaborators come in through the constructor and are never reassigned.
     */
    public CertidaoDividaAtivaRepository(NamedParameterJdbcTemplate namedParameterJdbcTemplate,
                                         EntityManager entityManager) {
        this.namedParameterJdbcTemplate = namedParameterJdbcTemplate;
        this.entityManager = entityManager;
    }

    /**
     * The certidões not cancelled that hold an item of the parcela.
     */
    public List<CertidaoDividaAtivaDTO> findByDebitoParcela(DebitoParcelaId parcelaId) {
        // The distinct lists a certidão once even when several of its items belong to the same
        // parcela. The exercicio of the parcela is matched against item.exercicioDebito, not the
        // document's exercicio. The divida is matched against codigoDivida. Here cancelado is
        // compared as a boolean attribute, while the native SQL compares the column with 'N'.
        return entityManager.createQuery(
                        "select distinct new br.com.ralronex.tributos.dto.CertidaoDividaAtivaDTO("
                                + "doc.id, doc.entidade, doc.exercicio, doc.tipoDocumento, doc.documento) "
                                + "from DocumentoItemDividaAtiva item "
                                + "join item.documento doc "
                                + "where item.id.entidade = :entidade "
                                + "and item.exercicioDebito = :exercicio "
                                + "and item.tipoCadastro = :tipoCadastro "
                                + "and item.cadastroGeral = :cadastroGeral "
                                + "and item.codigoDivida = :divida "
                                + "and item.subDivida = :subDivida "
                                + "and item.parcela = :parcela "
                                + "and doc.tipoDocumento = :tipoDocumento "
                                + "and doc.cancelado = false", CertidaoDividaAtivaDTO.class)
                .setParameter("entidade", parcelaId.getEntidade())
                .setParameter("exercicio", parcelaId.getExercicio())
                .setParameter("tipoCadastro", parcelaId.getTipoCadastro())
                .setParameter("cadastroGeral", parcelaId.getCadastroGeral())
                .setParameter("divida", parcelaId.getDivida())
                .setParameter("subDivida", parcelaId.getSubDivida())
                .setParameter("parcela", parcelaId.getParcela())
                .setParameter("tipoDocumento", TipoDocumentoEnum.CERTIDAO_DIVIDA_ATIVA.getCodigo())
                .getResultList();
    }

    /**
     * Certidões of the entidade, not cancelled and not yet in a petição in force, that pass the
     * lot filter; the value of each is the sum of its items, and with a minimum value only the
     * ones reaching it are kept.
     */
    public List<CdaGeracaoPeticaoDTO> findCdaGeracaoPeticao(GeracaoLotePeticaoDTO geracaoLotePeticaoDTO, Long entidade) {
        // Only entidade, tipoDocumento and, when set, valorMinimo are bound. The filter text is
        // inlined into the SQL, not bound.
        MapSqlParameterSource parameters = new MapSqlParameterSource();
        parameters.addValue("entidade", entidade);
        parameters.addValue("tipoDocumento", TipoDocumentoEnum.CERTIDAO_DIVIDA_ATIVA.getCodigo());

        // An empty string leaves the second slot blank, so every matching certidão comes back. A
        // certidão without items still appears, with valor 0 from the outer coalesce.
        String having = "";
        // The having clause repeats the summed expression of the select list instead of the alias
        // valor. Example: valor 100, multa 10, juros 5 and correção null sum to 115. That row is
        // dropped for a minimum of 120 and kept for 100. A certidão with no items sums to 0, so
        // any positive minimum drops it.
        if (Objects.nonNull(geracaoLotePeticaoDTO.getValorMinimo())) {
            having = " having coalesce(sum(coalesce(item.valor, 0) + coalesce(item.valormulta, 0) "
                    + "+ coalesce(item.valorjuros, 0) + coalesce(item.valorcorrecao, 0)), 0) >= :valorMinimo ";
            parameters.addValue("valorMinimo", geracaoLotePeticaoDTO.getValorMinimo());
        }

        // The filter lands after the not-exists condition, so it must be empty or text that
        // continues the where clause. The having text lands between group by and order by.
        String sql = String.format(SQL_CDA_GERACAO_PETICAO, geracaoLotePeticaoDTO.filtro(), having);
        // Rows come back ordered by exercicio, then documento, as the template sets.
        return namedParameterJdbcTemplate.query(sql, parameters,
                new RalronexBeanPropertyRowMapper<>(CdaGeracaoPeticaoDTO.class));
    }
}
