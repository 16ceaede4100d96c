package br.com.ralronex.tributos.repository;

import br.com.ralronex.core.repository.support.CrudRepository;
import br.com.ralronex.tributos.domain.CadastroGeralImagem;
import br.com.ralronex.tributos.dto.cadastrogeralimagem.ArquivoCadastroGeralDTO;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * Files attached to a cadastro; the id is the id of the stored file.
 */
public interface CadastroGeralImagemRepository extends CrudRepository<CadastroGeralImagem, Long> {

    /**
     * The files of the cadastro, read through the ArquivoCadastroGeralDTO projection.
     */
    Page<ArquivoCadastroGeralDTO> findAllByCadastroGeralId(Long cadastroGeralId, Pageable pageable);
}
