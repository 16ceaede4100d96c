/*
 * Spring Data repository for property registrations (CadastroImobiliario). It combines derived
 * finders by registration key and owner, derived existence checks against linked quadricula,
 * loteamento and testada records, duplicate and prefix searches on inscricaoCadastral, a native
 * lookup of the latest valuation, and the search for unification candidates.
 */
package br.com.ralronex.tributos.repository.imobiliario;

import br.com.ralronex.core.repository.support.CrudRepository;
import br.com.ralronex.tributos.domain.TipoCadastro;
import br.com.ralronex.tributos.domain.imobiliario.CadastroImobiliario;
import br.com.ralronex.tributos.projection.ImobiliarioAvaliacaoProjection;

import java.util.List;
import java.util.stream.Stream;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * CadastroImobiliario Repository CRUD
 */
@SuppressWarnings("all")
public interface CadastroImobiliarioRepository extends CrudRepository<CadastroImobiliario, Long> {

    /**
     * Derived single-result finder on the (tipoCadastro, cadastroGeral) pair. It returns null when
     * nothing matches and throws if several rows match.
     */
    CadastroImobiliario findByTipoCadastroAndCadastroGeral(TipoCadastro tipoCadastro, Long cadastroGeral);

    List<CadastroImobiliario> findByPessoaId(Long id);

    /**
     * Matches the owner's name exactly; the argument is not treated as a pattern.
     */
    List<CadastroImobiliario> findByPessoaNome(String nome);

    /**
     * Lists active registrations with the same inscricaoCadastral, leaving out the one with this
     * id. A null id, as for a record not yet saved, checks against every active registration.
     */
    @Query("Select ci from CadastroImobiliario ci " +
            "where ci.inscricaoCadastral = :inscricao " +
            "  and (:id is null or ci.id != :id) " +
            " and ci.exclusaoLogica = false ")
    List<CadastroImobiliario> findDuplicadosByInscricaoCadastralAndId(@Param("inscricao") String inscricaoCadastral, @Param("id") Long id);

    /**
     * The native query is fixed to TIPOCADASTRO = 1. It keeps only the valuation with the highest
     * SEQUENCIA for this cadastroGeral, adds the owner's PESSOA name, and drops logically excluded
     * registrations. The returned Stream holds an open database cursor, so callers must close it
     * and consume it inside a transaction.
     */
    @Query(value = "SELECT  CG.CADASTROGERAL," +
            "  AVAL.DATAAVALIACAO," +
            "  AVAL.INFORMADOMANUAL," +
            "  P.NOME," +
            "  AVAL.SEQUENCIA," +
            "  AVAL.ValorVenalCondominio," +
            "  AVAL.ValorVenalPredial," +
            "  AVAL.ValorVenalPredialITBI," +
            "  AVAL.ValorVenalTerritorial," +
            "  AVAL.ValorVenalTerritorialITBI" +
            " FROM " +
            "  TRIBIMOBILIARIOAVALIACAO AVAL " +
            " INNER JOIN TRIBCADASTROGERAL CG " +
            " ON CG.TIPOCADASTRO = AVAL.TIPOCADASTRO" +
            " AND CG.CADASTROGERAL = AVAL.CADASTROGERAL" +
            " INNER JOIN PESSOA P ON P.PESSOA = CG.PESSOA" +
            " WHERE AVAL.TIPOCADASTRO = 1 " +
            " AND AVAL.CADASTROGERAL = :cadastroGeral " +
            " AND CG.EXCLUSAOLOGICA = 'N' " +
            " AND AVAL.SEQUENCIA = (SELECT MAX(MX.SEQUENCIA) " +
            "                       FROM" +
            "                       TRIBIMOBILIARIOAVALIACAO MX " +
            "                       WHERE MX.TIPOCADASTRO = AVAL.TIPOCADASTRO " +
            "                         AND MX.CADASTROGERAL = AVAL.CADASTROGERAL)",
            nativeQuery = true)
    Stream<ImobiliarioAvaliacaoProjection> findImobiliarioAvaliacao(
            @Param("cadastroGeral") Long cadastroGeral
    );

    /**
     * These are derived existence checks on nested paths. The quadricula id is a String, while the
     * other two ids are Long. testadas is a collection, so one matching testada is enough.
     */
    Boolean existsByQuadriculaLocalizacaoId(String id);

    Boolean existsByLoteamentoId(Long id);

    Boolean existsByTestadasLogradouroTestadaId(Long id);

    /**
     * Prefix search: the '%' appended to the argument matches every inscricaoCadastral that starts
     * with it, including equal ones, and a '%' or '_' inside the argument also acts as a wildcard.
     * A null idAtual keeps all matches; otherwise that registration is left out. Unlike the
     * duplicate query, this one does not filter out logically excluded rows.
     */
    @Query("select ci from CadastroImobiliario ci " +
            "where ci.inscricaoCadastral like :inscricaoCadastral||'%' " +
            " and (:idAtual is null or ci.id != :idAtual) ")
    List<CadastroImobiliario> getCadastrosMesmaInscricao(@Param("inscricaoCadastral") String inscricaoCadastral, @Param("idAtual") Long idAtual);

    /**
     * Candidates share distrito, setor and quadra with the given cadastro, are active, and exclude
     * the given cadastro itself. The first NOT EXISTS clause does not refer to ci, so the whole list
     * is empty once the given cadastro belongs to a UNIFICACAO; the second leaves out candidates that
     * already belong to one.
     */
    @Query("Select ci " +
            "   from CadastroImobiliario ci " +
            "    where ci.cadastroGeral <> :cadastroGeral " +
            "      and ci.distritoLocalizacao.distrito = :distritoInscr " +
            "      and ci.setorLocalizacao.setor = :setorInscr " +
            "      and ci.quadraLocalizacao.quadra = :quardraInscr " +
            "      and ci.exclusaoLogica = false " +
            "      and not exists ( select 1 " +
            "                           from DivisaoUnificacaoLote dul " +
            "                               join dul.cadastrosImobiliarios cdi " +
            "                          where cdi.cadastroGeral = :cadastroGeral " +
            "                             and dul.tipo = br.com.ralronex.tributos.domain.TipoDivisaoUnificacaoLote.UNIFICACAO ) " +
            "      and not exists ( select 1 " +
            "                           from DivisaoUnificacaoLote dul " +
            "                               join dul.cadastrosImobiliarios cdi " +
            "                          where cdi.id = ci.id " +
            "                             and dul.tipo = br.com.ralronex.tributos.domain.TipoDivisaoUnificacaoLote.UNIFICACAO ) " +
            "   order by ci.cadastroGeral, ci.tipoCadastro ")
    List<CadastroImobiliario> getImobiliariosElegiveisUnificacao(@Param("cadastroGeral") Long cadastroGeral,
                                                                 @Param("distritoInscr") String distritoInscr,
                                                                 @Param("setorInscr") String setorInscr,
                                                                 @Param("quardraInscr") String quardraInscr);
}
