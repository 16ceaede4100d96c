/*
 * Declares three cadastro lookups: the partners of a mobiliário cadastro, the owners of a
 * cadastro, and the cadastros held by one CPF/CNPJ.
 */
package br.com.ralronex.tributos.repository;

import br.com.ralronex.tributos.dto.CadastroGeralResponsavelDTO;
import br.com.ralronex.tributos.dto.parcelamento.ParcelamentoCadastroDTO;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * Plain SQL queries over cadastros, implemented in CadastroGeralRepositoryImpl and merged into
 * CadastroGeralRepository.
 */
public interface CadastroGeralCustomRepository {

    List<CadastroGeralResponsavelDTO> findSocioMobiliario(Long tipoCadastro, Long cadastroGeral);

    List<CadastroGeralResponsavelDTO> findProprietario(Long tipoCadastro, Long cadastroGeral);

    /**
     * Results come back one page at a time, sized and positioned by the Pageable.
     */
    Page<ParcelamentoCadastroDTO> getCadastrosByCpfCnpj(String cpfCnpj, Optional<String> search, Pageable page);
}
