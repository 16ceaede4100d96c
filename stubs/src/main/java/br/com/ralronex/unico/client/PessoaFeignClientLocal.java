// Stands in for the maker's shared registry (br.com.ralronex.unico): keeps the people on this
// machine, as JSON files under the directory of the setting unico.diretorio (default: "unico" in
// java.io.tmpdir), and searches them with RSQL.
package br.com.ralronex.unico.client;

import br.com.ralronex.core.utils.EloPage;
import br.com.ralronex.lib.rsql.RsqlFiltro;
import br.com.ralronex.unico.client.dto.PessoaDTO;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Paths;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.PageRequest;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;

/**
 * The token of each call is not checked: the registry is in-process. A new person gets the next id
 * and starts active (inativo false).
 */
@Component
public class PessoaFeignClientLocal implements PessoaFeignClient {

    private final RegistroLocal<PessoaDTO> pessoas;

    public PessoaFeignClientLocal(@Value("${unico.diretorio:${java.io.tmpdir}/unico}") String diretorio,
                                  ObjectMapper objectMapper) {
        this.pessoas = new RegistroLocal<>(Paths.get(diretorio, "pessoas"), PessoaDTO.class, objectMapper);
    }

    @Override
    public synchronized PessoaDTO savePessoa(String token, PessoaDTO pessoa) {
        if (Objects.isNull(pessoa.getId())) {
            pessoa.setId(pessoas.proximoId());
        }
        if (Objects.isNull(pessoa.getInativo())) {
            pessoa.setInativo(Boolean.FALSE);
        }
        pessoas.salvar(pessoa.getId(), pessoa);
        return pessoa;
    }

    /**
     * All matches come in one page, in id order.
     */
    @Override
    public ResponseEntity<EloPage<PessoaDTO>> findPessoaByRSQL(String token, String search) {
        List<PessoaDTO> encontradas = pessoas.todos().stream()
                .filter(RsqlFiltro.of(search))
                .collect(Collectors.toList());
        return ResponseEntity.ok(new EloPage<>(encontradas,
                PageRequest.of(0, Math.max(1, encontradas.size())), encontradas.size()));
    }

    @Override
    public synchronized ResponseEntity<PessoaDTO> ativaContribuinte(Long idPessoa, String token) {
        return pessoas.buscar(idPessoa)
                .map(pessoa -> {
                    pessoa.setContribuinte(Boolean.TRUE);
                    pessoas.salvar(idPessoa, pessoa);
                    return ResponseEntity.ok(pessoa);
                })
                .orElseGet(() -> ResponseEntity.notFound().build());
    }
}
