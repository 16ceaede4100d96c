/*
 * Builds the correspondence address of a cadastro from one of three sources picked by the
 * requested type. The sources are the cadastro's own address entities, the main address of its
 * person, or the free-text correspondence fields stored on the cadastro. The two entity-based
 * cases reduce street and district objects to descriptions through the helper methods at the end.
 */
package br.com.ralronex.tributos.service;

import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.tributos.domain.Bairro;
import br.com.ralronex.tributos.domain.CadastroGeral;
import br.com.ralronex.tributos.domain.Cidade;
import br.com.ralronex.tributos.domain.EnderecoPessoa;
import br.com.ralronex.tributos.domain.Logradouro;
import br.com.ralronex.tributos.domain.TipoEnderecoCorrespondencia;
import br.com.ralronex.tributos.domain.UnidadeFederacao;
import br.com.ralronex.tributos.dto.EnderecoCorrespondenciaDTO;
import br.com.ralronex.tributos.repository.CadastroGeralRepository;

import java.util.Objects;
import java.util.Optional;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Endereço de correspondência de um cadastro conforme o tipo escolhido: o endereço do próprio
 * cadastro, o endereço principal do contribuinte ou o endereço informado à parte no cadastro.
 */
@Service
public class EnderecoCorrespondenciaService {

    private final CadastroGeralRepository cadastroGeralRepository;

    public EnderecoCorrespondenciaService(CadastroGeralRepository cadastroGeralRepository) {
        this.cadastroGeralRepository = cadastroGeralRepository;
    }

    /**
     * A cidade vem como "Cidade/UF", como no campo cidadeUfCorrespondencia do cadastro.
     */
    @Transactional(readOnly = true)
    public EnderecoCorrespondenciaDTO findEnderecoCorrespondenciaByIdAndTipo(Long idCadastro, TipoEnderecoCorrespondencia tipo) {
        // An unknown cadastro id raises a validation error before any address is read.
        CadastroGeral cadastro = cadastroGeralRepository.findById(idCadastro)
                .orElseThrow(() -> new EloValidationException(String.format("Cadastro Geral %d não encontrado", idCadastro)));
        switch (tipo) {
            case CADASTRO:
                // The city text comes from the cadastro's formatted city and the UF from its city;
                // the CEP is turned into text, or null when absent.
                return new EnderecoCorrespondenciaDTO(
                        descricaoLogradouro(cadastro.getLogradouro()),
                        cadastro.getNumero(),
                        cadastro.getComplemento(),
                        descricaoBairro(cadastro.getBairro()),
                        cadastro.getCidadeFormatada(),
                        Optional.ofNullable(cadastro.getCidade()).map(Cidade::getUnidadeFederacao).orElse(null),
                        Objects.toString(cadastro.getCep(), null));
            case CONTRIBUINTE:
                // A cadastro with no person, or a person with no main address, yields an empty DTO
                // rather than an error.
                EnderecoPessoa endereco = Optional.ofNullable(cadastro.getPessoa())
                        .map(pessoa -> pessoa.getEnderecoPrincipal())
                        .orElse(null);
                if (Objects.isNull(endereco)) {
                    return new EnderecoCorrespondenciaDTO();
                }
                // The address's own UF wins, with the city's UF as the fallback; either way the
                // result may be null.
                String uf = Optional.ofNullable(endereco.getUnidadeFederacao()).map(UnidadeFederacao::getUnidadeFederacao)
                        .orElse(Optional.ofNullable(endereco.getCidade()).map(Cidade::getUnidadeFederacao).orElse(null));
                return new EnderecoCorrespondenciaDTO(
                        descricaoLogradouro(endereco.getLogradouro()),
                        endereco.getNumero(),
                        endereco.getComplemento(),
                        descricaoBairro(endereco.getBairro()),
                        Optional.ofNullable(endereco.getCidade())
                                .map(cidade -> Objects.isNull(uf) ? cidade.getDescricao() : cidade.getDescricao() + "/" + uf)
                                .orElse(null),
                        uf,
                        Objects.toString(endereco.getCep(), null));
            case OUTROS:
            // Any type other than the two above also uses the correspondence fields stored on the
            // cadastro, copied as they are.
            default:
                return new EnderecoCorrespondenciaDTO(
                        cadastro.getEnderecoCorrespondencia(),
                        cadastro.getNumeroCorrespondencia(),
                        cadastro.getComplementoCorrespondencia(),
                        cadastro.getBairroCorrespondencia(),
                        cadastro.getCidadeUfCorrespondencia(),
                        cadastro.getUfCorrespondencia(),
                        cadastro.getCepCorrespondencia());
        }
    }

    private String descricaoLogradouro(Logradouro logradouro) {
        // Prefixes the street type: type Rua and description Das Flores give Rua Das Flores. A
        // null type becomes empty, and trim drops the leading space.
        return Optional.ofNullable(logradouro)
                .map(l -> String.format("%s %s", Objects.toString(l.getTipoLogradouroDescricao(), ""), l.getDescricao()).trim())
                .orElse(null);
    }

    private String descricaoBairro(Bairro bairro) {
        // A null district maps to null.
        return Optional.ofNullable(bairro).map(Bairro::getDescricao).orElse(null);
    }
}
