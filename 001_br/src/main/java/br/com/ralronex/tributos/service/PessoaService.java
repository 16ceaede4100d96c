/*
 * Declares the person operations offered to callers: lookup by CNPJ/CPF or by id, creation from a
 * REST request, changes to a person's RG and address, and paged listing.
 */
package br.com.ralronex.tributos.service;

import br.com.ralronex.tributos.domain.Pessoa;
import br.com.ralronex.tributos.dto.PessoaDTO;
import br.com.ralronex.tributos.ws.rest.dto.pessoa.IncluirPessoaRequestDTO;

import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface PessoaService {
    Pessoa findByCnpjCpf(String cnpjCpf);

    Pessoa incluirPessoa(IncluirPessoaRequestDTO request);

    void alterarRgPessoa(Pessoa pessoa, PessoaDTO pessoaDTO);

    void alterarEnderecoPessoa(PessoaDTO pessoaDTO);

    /**
     * findOne returns the person directly, while findById wraps the result in an Optional.
     */
    Pessoa findOne(Long id);

    Optional<Pessoa> findById(Long id);

    Page<Pessoa> findAll(Pageable pageable);
}
