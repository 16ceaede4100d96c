/*
 * Manages MotivoDeducao records and blocks loading for change, editing or deleting a motive once
 * the repository reports accounting movement for it. It also forwards paged and filtered searches
 * to the repository.
 */
package br.com.ralronex.tributos.service;

import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.tributos.domain.MotivoDeducao;
import br.com.ralronex.tributos.dto.MotivoDeducaoDTO;
import br.com.ralronex.tributos.exception.MotivoDeducaoException;
import br.com.ralronex.tributos.repository.MotivoDeducaoRepository;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.http.HttpStatus;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Service;

@Service
public class MotivoDeducaoService extends CrudService<MotivoDeducao, Long> {

    private final MotivoDeducaoRepository motivoDeducaoRepository;

    public MotivoDeducaoService(MotivoDeducaoRepository motivoDeducaoRepository) {
        this.motivoDeducaoRepository = motivoDeducaoRepository;
    }

    /**
     * Validates before loading, so a motive with movement throws MotivoDeducaoException instead of
     * being returned.
     */
    public MotivoDeducao findByMotivoId(Long id) {
        validaMotivoMovimentacao(id);
        return getCrudRepository().findOne(id);

    }

    /**
     * Throws with HTTP 400 status when existsMotivoMovimentacao reports movement for the id, and
     * returns normally otherwise.
     */
    public void validaMotivoMovimentacao(Long motivoId) {
        Boolean possuiMovimentacao = motivoDeducaoRepository.existsMotivoMovimentacao(motivoId);
        if (possuiMovimentacao) {
            throw new MotivoDeducaoException(HttpStatus.BAD_REQUEST,
                    String.format("Não é possível alterar o motivo %d, pois já existe movimentação contábil", motivoId));
        }
    }

    /**
     * exercicio and entidade are passed on in the same order the repository method receives them.
     */
    public Page<MotivoDeducaoDTO> findByEntidadeExercicioAndDescricao(Long exercicio,
                                                                       Long entidade,
                                                                       String descricao,
                                                                       Pageable pageable) {
        return this.motivoDeducaoRepository.findByEntidadeExercicioAndDescricao(exercicio, entidade, descricao, pageable);
    }

    public List<MotivoDeducao> findAllByDescricaoAndTipoOperacaoTCE(String descricao, List<Long> tipoOperacao) {
        return this.motivoDeducaoRepository.findByDescricaoAndTipoOperacaoTce(descricao, tipoOperacao);
    }
    /**
     * Deletion and edit both run the same movement check after the parent hook, so a motive with
     * movement can be neither deleted nor changed.
     */
    @Override
    protected void beforeDelete(MotivoDeducao entity, Authentication authentication) {
        super.beforeDelete(entity, authentication);
        validaMotivoMovimentacao(entity.getId());
    }

    @Override
    protected void beforeEdit(MotivoDeducao entity) {
        super.beforeEdit(entity);
        validaMotivoMovimentacao(entity.getId());
    }
}
