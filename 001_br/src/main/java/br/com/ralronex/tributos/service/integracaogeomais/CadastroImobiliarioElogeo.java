package br.com.ralronex.tributos.service.integracaogeomais;

import br.com.ralronex.tributos.dto.integracaogeomais.CadastroGeralExistsElogeoDTO;
import br.com.ralronex.tributos.dto.integracaogeomais.CadastroGeralGeomaisDTO;
import br.com.ralronex.tributos.dto.integracaogeomais.CadastroGeralPostGeomaisDTO;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * Real-estate cadastros as the Geomais (geoprocessing) integration reads and writes them.
 */
public interface CadastroImobiliarioElogeo {

    Page<CadastroGeralGeomaisDTO> findAllGeomaisDTO(Pageable pageable, String search);

    CadastroGeralGeomaisDTO findByCadastroGeralGeomaisDTO(Long cadastroGeral);

    /**
     * novoCadastro TRUE creates the cadastro (cadastroGeral null); FALSE changes the cadastro of
     * the given code.
     */
    CadastroGeralGeomaisDTO saveGeomaisDTO(CadastroGeralPostGeomaisDTO cadastroGeralPostGeomaisDTO, Boolean novoCadastro, Long cadastroGeral);

    CadastroGeralExistsElogeoDTO exists(Long cadastroGeral);

    Page<CadastroGeralGeomaisDTO> findByRSQL(String search, Pageable pageable);
}
