package br.com.ralronex.tributos.repository;

import br.com.ralronex.core.repository.support.CrudRepository;
import br.com.ralronex.tributos.domain.ComunicadoCadastro;
import br.com.ralronex.tributos.domain.ComunicadoCadastroId;
import br.com.ralronex.tributos.dto.SituacaoComunicadoCadastro;

import java.util.concurrent.atomic.AtomicLong;

import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface ComunicadoCadastroRepository extends CrudRepository<ComunicadoCadastro, ComunicadoCadastroId>,
        JpaSpecificationExecutor<ComunicadoCadastro> {

    /**
     * Highest sequencia used in the comunicado, null when it has no cadastro yet.
     */
    @Query("select max(cc.id.sequencia) from ComunicadoCadastro cc "
            + "where cc.id.comunicado.id.entidade = :entidade "
            + "and cc.id.comunicado.id.exercicio = :exercicio "
            + "and cc.id.comunicado.id.idComunicado = :idComunicado")
    Long findMaxSequencia(@Param("entidade") Long entidade,
                          @Param("exercicio") Long exercicio,
                          @Param("idComunicado") Long idComunicado);

    /**
     * Next free sequencia of the comunicado (max + 1), or null when it has no cadastro yet.
     */
    default AtomicLong findNextSequencia(Long entidade, Long exercicio, Long idComunicado) {
        Long max = findMaxSequencia(entidade, exercicio, idComunicado);
        return max == null ? null : new AtomicLong(max + 1);
    }

    /**
     * Bulk update of every cadastro of the comunicado. It skips the persistence context, so
     * entities already loaded keep their old situação. It needs an active transaction.
     */
    @Modifying
    @Query("update ComunicadoCadastro cc set cc.situacao = :situacao, cc.descricaoSituacao = :descricaoSituacao "
            + "where cc.id.comunicado.id.entidade = :entidade "
            + "and cc.id.comunicado.id.exercicio = :exercicio "
            + "and cc.id.comunicado.id.idComunicado = :idComunicado")
    void updateComunicadoCadastrosSituacao(@Param("entidade") Long entidade,
                                           @Param("exercicio") Long exercicio,
                                           @Param("idComunicado") Long idComunicado,
                                           @Param("situacao") SituacaoComunicadoCadastro situacao,
                                           @Param("descricaoSituacao") String descricaoSituacao);
}
