// Stands in for the maker's shared registry client (br.com.ralronex.unico): the people of the
// registry. PessoaFeignClientLocal keeps them on this machine.
package br.com.ralronex.unico.client;

import br.com.ralronex.core.utils.EloPage;
import br.com.ralronex.unico.client.dto.PessoaDTO;

import org.springframework.http.ResponseEntity;

public interface PessoaFeignClient {

    PessoaDTO savePessoa(String token, PessoaDTO pessoa);

    /**
     * search is RSQL over the fields of PessoaDTO, e.g. cnpjCpf=="123";inativo==false.
     */
    ResponseEntity<EloPage<PessoaDTO>> findPessoaByRSQL(String token, String search);

    /**
     * Marks the person as contribuinte of the tax module.
     */
    ResponseEntity<PessoaDTO> ativaContribuinte(Long idPessoa, String token);
}
