// Stands in for the maker's shared registry (br.com.ralronex.unico): keeps the people on this
// machine, as JSON files under the directory of the setting unico.diretorio (default: "unico" in
// java.io.tmpdir), and searches them with RSQL; like the registry, it leaves each person it saves or
// activates in the program's table PESSOA (the database they share), where the program reads it back
// by idUnico, with the addresses and contacts of a person new there.
package br.com.ralronex.unico.client;

import br.com.ralronex.core.converter.BooleanToStringConverter;
import br.com.ralronex.core.utils.EloPage;
import br.com.ralronex.lib.rsql.RsqlFiltro;
import br.com.ralronex.unico.client.dto.BairroDTO;
import br.com.ralronex.unico.client.dto.CidadeDTO;
import br.com.ralronex.unico.client.dto.ContatoDTO;
import br.com.ralronex.unico.client.dto.EnderecoDTO;
import br.com.ralronex.unico.client.dto.LogradouroDTO;
import br.com.ralronex.unico.client.dto.PessoaContatoDTO;
import br.com.ralronex.unico.client.dto.PessoaDTO;
import br.com.ralronex.unico.client.dto.PessoaEnderecoDTO;
import br.com.ralronex.unico.client.dto.PessoaRg;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Paths;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.PageRequest;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * The token of each call is not checked: the registry is in-process. A new person gets the next id
 * and starts active (inativo false).
 */
@Component
public class PessoaFeignClientLocal implements PessoaFeignClient {

    private static final BooleanToStringConverter SIM_NAO = new BooleanToStringConverter();

    private final RegistroLocal<PessoaDTO> pessoas;
    private final JdbcTemplate jdbcTemplate;

    public PessoaFeignClientLocal(@Value("${unico.diretorio:${java.io.tmpdir}/unico}") String diretorio,
                                  ObjectMapper objectMapper, JdbcTemplate jdbcTemplate) {
        this.pessoas = new RegistroLocal<>(Paths.get(diretorio, "pessoas"), PessoaDTO.class, objectMapper);
        this.jdbcTemplate = jdbcTemplate;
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
        gravaNoPrograma(pessoa);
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
                    gravaNoPrograma(pessoa);
                    return ResponseEntity.ok(pessoa);
                })
                .orElseGet(() -> ResponseEntity.notFound().build());
    }

    /**
     * The person's row of PESSOA with its idUnico: updated when there, else inserted with the next
     * value of the program's sequence of PESSOA.
     */
    private void gravaNoPrograma(PessoaDTO pessoa) {
        Optional<PessoaRg> rg = Optional.ofNullable(pessoa.getRg());
        Object[] valores = {pessoa.getTipoPessoa(), pessoa.getNome(), pessoa.getNomeFantasia(), pessoa.getCnpjCpf(),
                SIM_NAO.convertToDatabaseColumn(pessoa.getContribuinte()), SIM_NAO.convertToDatabaseColumn(pessoa.getInativo()),
                rg.map(PessoaRg::getNumero).orElse(null), rg.map(PessoaRg::getOrgaoEmissor).orElse(null),
                rg.map(PessoaRg::getDataEmissao).orElse(null), pessoa.getId()};
        if (jdbcTemplate.update("update pessoa set tipopessoa = ?, nome = ?, nomefantasia = ?, cnpj_cpf = ?, contribuinte = ?,"
                + " inativo = ?, rg = ?, orgaoemissor = ?, dataemissao = ? where idunico = ?", valores) == 0) {
            jdbcTemplate.execute("create sequence if not exists s90pessoa");
            jdbcTemplate.update("insert into pessoa (tipopessoa, nome, nomefantasia, cnpj_cpf, contribuinte, inativo, rg,"
                    + " orgaoemissor, dataemissao, idunico, pessoa, datainclusao)"
                    + " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, nextval('s90pessoa'), current_date)", valores);
            gravaEnderecosEContatos(pessoa);
        }
    }

    /**
     * The addresses of the person, each placed by the registry ids (idunico) of its cidade, bairro
     * and logradouro, the first one principal, and its contacts.
     */
    private void gravaEnderecosEContatos(PessoaDTO pessoa) {
        Long idPessoa = jdbcTemplate.queryForObject("select pessoa from pessoa where idunico = ?", Long.class, pessoa.getId());
        long codigo = 0;
        jdbcTemplate.execute("create sequence if not exists s_pessoaendereco_id");
        for (PessoaEnderecoDTO item : Optional.ofNullable(pessoa.getEnderecos()).orElse(List.of())) {
            EnderecoDTO endereco = item.getEndereco();
            jdbcTemplate.update("insert into pessoaendereco (idkey, pessoa, codigo, cep, numero, complemento, cidade, bairro_idkey, logradouro_idkey)"
                    + " values (nextval('s_pessoaendereco_id'), ?, ?, ?, ?, ?, (select cidade from cidade where idunico = ?),"
                    + " (select idkey from bairro where idunico = ?), (select idkey from logradouro where idunico = ?))",
                    idPessoa, ++codigo, endereco.getCep(), endereco.getNumero(), endereco.getComplemento(),
                    Optional.ofNullable(endereco.getCidade()).map(CidadeDTO::getId).orElse(null),
                    Optional.ofNullable(endereco.getBairro()).map(BairroDTO::getId).orElse(null),
                    Optional.ofNullable(endereco.getLogradouro()).map(LogradouroDTO::getId).orElse(null));
        }
        if (codigo > 0) {
            jdbcTemplate.update("update pessoa set sequenciaendereco = 1 where pessoa = ?", idPessoa);
        }
        codigo = 0;
        jdbcTemplate.execute("create sequence if not exists s_pessoacontato_id");
        for (PessoaContatoDTO item : Optional.ofNullable(pessoa.getContatos()).orElse(List.of())) {
            ContatoDTO contato = item.getContato();
            jdbcTemplate.update("insert into pessoacontato (idkey, pessoa, codigo, email, telefoneresidencial, telefonecomercial, telefonecelular)"
                    + " values (nextval('s_pessoacontato_id'), ?, ?, ?, ?, ?, ?)", idPessoa, ++codigo, contato.getEmail(),
                    contato.getTelefoneResidencial(), contato.getTelefoneComercial(), contato.getTelefoneCelular());
        }
    }
}
