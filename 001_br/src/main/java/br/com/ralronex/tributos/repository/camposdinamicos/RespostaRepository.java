/*
 * Runs JPQL queries that start from GrupoCampo groups of one functionality and pair each of their
 * campos with the answer entity of that functionality for one referencia id. Each answer type
 * links to a different owner: cadastroImobiliario, segmento, logradouroTestada, cadastroGeral,
 * cadastroMobiliario or cadastroRural. The plain variants left join the answers and build one
 * RespostaDTO per field from a constructor expression. The OnlyAnswered variants inner join the
 * answers instead. The FilterByCampo variants return the answer entities themselves for a single
 * field. If a field has several answers for the same referencia, it yields one row per answer.
 */
package br.com.ralronex.tributos.repository.camposdinamicos;

import br.com.ralronex.core.repository.support.CrudRepository;
import br.com.ralronex.tributos.domain.camposdinamicos.Resposta;
import br.com.ralronex.tributos.domain.camposdinamicos.RespostaMobiliario;
import br.com.ralronex.tributos.domain.camposdinamicos.RespostaSegmento;
import br.com.ralronex.tributos.domain.camposdinamicos.RespostaTerreno;
import br.com.ralronex.tributos.dto.camposdinamicos.RespostaDTO;

import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface RespostaRepository extends CrudRepository<Resposta, Long> {

  /**
   * The referencia test sits in the ON clause, so unanswered fields still produce a row with rt
   * null. For example, a TERRENO group with 3 fields and 1 answer for this cadastroImobiliario
   * gives 3 DTOs, 2 of them without an answer.
   */
  @Query(" select new br.com.ralronex.tributos.dto.camposdinamicos.RespostaDTO(c, gc, rt) " +
      " from br.com.ralronex.tributos.domain.camposdinamicos.GrupoCampo gc " +
      " inner join gc.campos c  " +
      " left join br.com.ralronex.tributos.domain.camposdinamicos.RespostaTerreno rt on c.id = rt.campo.id and rt.cadastroImobiliario.id = :referencia " +
      " where gc.funcionalidade = 'TERRENO' ")
  List<RespostaDTO> getRespostasFromTerreno(@Param("referencia") Long referencia);

  /**
   * The WHERE test on rt.campo.id discards rows whose answer did not match, so the list holds only
   * RespostaTerreno entities for that field and cadastroImobiliario, or is empty.
   */
  @Query(" select rt " +
      " from br.com.ralronex.tributos.domain.camposdinamicos.GrupoCampo gc " +
      " inner join gc.campos c  " +
      " left join br.com.ralronex.tributos.domain.camposdinamicos.RespostaTerreno rt on c.id = rt.campo.id and rt.cadastroImobiliario.id = :referencia " +
      " where gc.funcionalidade = 'TERRENO' " +
      " and rt.campo.id = :idCampoDinamico ")
  List<RespostaTerreno> getRespostasTerrenoFilterByCampo(@Param("referencia") Long referencia,
                                                         @Param("idCampoDinamico") Long idCampoDinamico);

  /**
   * Same shape as the TERRENO listing, matching RespostaSegmento rows through segmento.id, so
   * every SEGMENTO field appears even when unanswered.
   */
  @Query(" select new br.com.ralronex.tributos.dto.camposdinamicos.RespostaDTO(c, gc, rs) " +
      " from br.com.ralronex.tributos.domain.camposdinamicos.GrupoCampo gc " +
      " inner join gc.campos c  " +
      " left join br.com.ralronex.tributos.domain.camposdinamicos.RespostaSegmento rs on c.id = rs.campo.id and rs.segmento.id = :referencia " +
      " where gc.funcionalidade = 'SEGMENTO' ")
  List<RespostaDTO> getRespostasFromSegmento(@Param("referencia") Long referencia);

  /**
   * As in the TERRENO filter, the WHERE on rs.campo.id drops unmatched rows, leaving only that
   * field's answers for the segmento.
   */
  @Query(" select rs " +
      " from br.com.ralronex.tributos.domain.camposdinamicos.GrupoCampo gc " +
      " inner join gc.campos c  " +
      " left join br.com.ralronex.tributos.domain.camposdinamicos.RespostaSegmento rs on c.id = rs.campo.id and rs.segmento.id = :referencia " +
      " where gc.funcionalidade = 'SEGMENTO' " +
      " and rs.campo.id = :idCampoDinamico ")
  List<RespostaSegmento> getRespostasSegmentoFiterByCampo(@Param("referencia") Long referencia,
                                                          @Param("idCampoDinamico") Long idCampoDinamico);

  /**
   * Lists every LOGRADOURO field, pairing each with the RespostaLogradouro whose
   * logradouroTestada.id equals referencia, or with null.
   */
  @Query(" select new br.com.ralronex.tributos.dto.camposdinamicos.RespostaDTO(c, gc, rl) " +
      " from br.com.ralronex.tributos.domain.camposdinamicos.GrupoCampo gc " +
      " inner join gc.campos c  " +
      " left join br.com.ralronex.tributos.domain.camposdinamicos.RespostaLogradouro rl on c.id = rl.campo.id and rl.logradouroTestada.id = :referencia " +
      " where gc.funcionalidade = 'LOGRADOURO' ")
  List<RespostaDTO> getRespostasFromLogradouro(@Param("referencia") Long referencia);

  /**
   * Lists every AVULSO field, pairing each with the RespostaAvulso whose cadastroGeral.id equals
   * referencia, or with null.
   */
  @Query(" select new br.com.ralronex.tributos.dto.camposdinamicos.RespostaDTO(c, gc, ra) " +
      " from br.com.ralronex.tributos.domain.camposdinamicos.GrupoCampo gc " +
      " inner join gc.campos c  " +
      " left join br.com.ralronex.tributos.domain.camposdinamicos.RespostaAvulso ra on c.id = ra.campo.id and ra.cadastroGeral.id = :referencia " +
      " where gc.funcionalidade = 'AVULSO' ")
  List<RespostaDTO> getRespostasFromAvulso(@Param("referencia") Long referencia);

  /**
   * Lists every MOBILIARIO field, pairing each with the RespostaMobiliario whose
   * cadastroMobiliario.id equals referencia, or with null.
   */
  @Query(" select new br.com.ralronex.tributos.dto.camposdinamicos.RespostaDTO(c, gc, rm) " +
      " from br.com.ralronex.tributos.domain.camposdinamicos.GrupoCampo gc " +
      " inner join gc.campos c  " +
      " left join br.com.ralronex.tributos.domain.camposdinamicos.RespostaMobiliario rm on c.id = rm.campo.id and rm.cadastroMobiliario.id = :referencia " +
      " where gc.funcionalidade = 'MOBILIARIO' ")
  List<RespostaDTO> getRespostasFromMobiliario(@Param("referencia") Long referencia);

  /**
   * The WHERE on rm.campo.id keeps only rows where an answer matched, so the result holds that
   * field's RespostaMobiliario entities for the cadastroMobiliario.
   */
  @Query(" select rm " +
      " from br.com.ralronex.tributos.domain.camposdinamicos.GrupoCampo gc " +
      " inner join gc.campos c  " +
      " left join br.com.ralronex.tributos.domain.camposdinamicos.RespostaMobiliario rm on c.id = rm.campo.id and rm.cadastroMobiliario.id = :referencia " +
      " where gc.funcionalidade = 'MOBILIARIO' " +
      " and rm.campo.id = :idCampoDinamico ")
  List<RespostaMobiliario> getRespostasMobiliarioFilterByCampo(@Param("referencia") Long referencia,
                                                               @Param("idCampoDinamico") Long idCampoDinamico);

  /**
   * Lists every RURAL field, pairing each with the RespostaRural whose cadastroRural.id equals
   * referencia, or with null.
   */
  @Query(" select new br.com.ralronex.tributos.dto.camposdinamicos.RespostaDTO(c, gc, rr) " +
      " from br.com.ralronex.tributos.domain.camposdinamicos.GrupoCampo gc " +
      " inner join gc.campos c  " +
      " left join br.com.ralronex.tributos.domain.camposdinamicos.RespostaRural rr on c.id = rr.campo.id and rr.cadastroRural.id = :referencia " +
      " where gc.funcionalidade = 'RURAL' ")
  List<RespostaDTO> getRespostasFromRural(@Param("referencia") Long referencia);

  /**
   * The inner join keeps only answered fields: with 3 TERRENO fields and 1 answer for this
   * cadastroImobiliario, a single DTO comes back.
   */
  @Query(" select new br.com.ralronex.tributos.dto.camposdinamicos.RespostaDTO(c, gc, rt) " +
      " from br.com.ralronex.tributos.domain.camposdinamicos.GrupoCampo gc " +
      " inner join gc.campos c  " +
      " inner join br.com.ralronex.tributos.domain.camposdinamicos.RespostaTerreno rt on c.id = rt.campo.id and rt.cadastroImobiliario.id = :referencia " +
      " where gc.funcionalidade = 'TERRENO' ")
  List<RespostaDTO> getRespostasFromTerrenoOnlyAnswered(@Param("referencia") Long referencia);

  /**
   * Inner-join counterpart of the SEGMENTO listing; fields without a RespostaSegmento for the
   * segmento are left out.
   */
  @Query(" select new br.com.ralronex.tributos.dto.camposdinamicos.RespostaDTO(c, gc, rs) " +
      " from br.com.ralronex.tributos.domain.camposdinamicos.GrupoCampo gc " +
      " inner join gc.campos c  " +
      " inner join br.com.ralronex.tributos.domain.camposdinamicos.RespostaSegmento rs on c.id = rs.campo.id and rs.segmento.id = :referencia " +
      " where gc.funcionalidade = 'SEGMENTO' ")
  List<RespostaDTO> getRespostasFromSegmentoOnlyAnswered(@Param("referencia") Long referencia);

  /**
   * Inner-join counterpart of the LOGRADOURO listing; fields without a RespostaLogradouro for the
   * logradouroTestada are left out.
   */
  @Query(" select new br.com.ralronex.tributos.dto.camposdinamicos.RespostaDTO(c, gc, rl) " +
      " from br.com.ralronex.tributos.domain.camposdinamicos.GrupoCampo gc " +
      " inner join gc.campos c  " +
      " inner join br.com.ralronex.tributos.domain.camposdinamicos.RespostaLogradouro rl on c.id = rl.campo.id and rl.logradouroTestada.id = :referencia " +
      " where gc.funcionalidade = 'LOGRADOURO' ")
  List<RespostaDTO> getRespostasFromLogradouroOnlyAnswered(@Param("referencia") Long referencia);
}
