/*
 * Declares a paged search of mobile DTOs filtered by name and activity group.
 */
package br.com.ralronex.tributos.repository.mobiliario;

import br.com.ralronex.tributos.dto.mobile.CadastroMobiliarioMobileDTO;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * Mobile search over active business cadastros, implemented in CadastroMobiliarioRepositoryImpl.
 */
public interface CadastroMobiliarioRepositoryCustom {

    /**
     * The Pageable picks page number, size and sort of the returned Page.
     */
    Page<CadastroMobiliarioMobileDTO> searchCadastrosAtivosByNomeAndGrupoAtividade(String nome, String grupoAtividade, Pageable pageable);
}
