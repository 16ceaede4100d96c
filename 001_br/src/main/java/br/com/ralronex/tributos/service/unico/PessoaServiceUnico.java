/*
 * Finds or creates a Pessoa by its cnpjCpf value: it prefers an active local record, then an
 * active person in the Único service, and only then creates one there. incluirPessoa delegates to
 * buscarOuCriaPessoa. On both Único paths that method reads the local Pessoa back by its Único id,
 * so a local row must carry that id once the client call returns. Creation maps the request into
 * the Único client DTOs: contacts one to one, addresses through the city, district and street
 * services, and an optional RG. beforeEdit overrides a CrudService hook so that stored addresses
 * survive an edit.
 */
package br.com.ralronex.tributos.service.unico;

import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.tributos.domain.Bairro;
import br.com.ralronex.tributos.domain.Cidade;
import br.com.ralronex.tributos.domain.Logradouro;
import br.com.ralronex.tributos.domain.Pessoa;
import br.com.ralronex.tributos.dto.BairroDTO;
import br.com.ralronex.tributos.dto.CidadeDTO;
import br.com.ralronex.tributos.dto.LogradouroDTO;
import br.com.ralronex.tributos.repository.PessoaRepository;
import br.com.ralronex.tributos.service.BairroService;
import br.com.ralronex.tributos.service.CidadeService;
import br.com.ralronex.tributos.service.LogradouroService;
import br.com.ralronex.tributos.service.PessoaService;
import br.com.ralronex.tributos.util.ConvertToUpperCase;
import br.com.ralronex.tributos.ws.rest.dto.pessoa.IncluirPessoaRequestDTO;
import br.com.ralronex.unico.client.dto.ContatoDTO;
import br.com.ralronex.unico.client.dto.PessoaContatoDTO;
import br.com.ralronex.unico.client.dto.PessoaDTO;
import br.com.ralronex.unico.client.dto.PessoaEnderecoDTO;
import br.com.ralronex.unico.client.dto.PessoaRg;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

public class PessoaServiceUnico extends CrudService<Pessoa, Long> implements PessoaService {

    private final PessoaRepository pessoaRepository;
    /**
     * Each service resolves or creates the local record for one address part and returns it with
     * its Único id, which is the only value copied into the Único address DTOs.
     */
    private final CidadeService cidadeService;
    private final LogradouroService logradouroService;
    private final BairroService bairroService;
    /**
     * Client for the Único service, used to look up, activate and create a person; each of these
     * calls is followed by a local read by Único id.
     */
    private final PessoaClientUnico pessoaClient;

    public PessoaServiceUnico(final PessoaRepository pessoaRepository,
                              final CidadeService cidadeService,
                              final LogradouroService logradouroService,
                              final BairroService bairroService,
                              final PessoaClientUnico pessoaClient) {
        this.pessoaRepository = pessoaRepository;
        this.cidadeService = cidadeService;
        this.logradouroService = logradouroService;
        this.bairroService = bairroService;
        this.pessoaClient = pessoaClient;
    }

    /**
     * Only records whose inativo flag is false count. When several match, the first one the
     * repository returns wins. Null means none matched, which buscarOuCriaPessoa takes as the cue
     * to ask the Único service.
     */
    @Override
    public Pessoa findByCnpjCpf(final String cnpjCpf) {
        return pessoaRepository.findByCnpjCpfAndInativo(cnpjCpf, false)
                .stream()
                .findFirst()
                .orElse(null);
    }

    /**
     * Thin public entry point; all lookup and creation happens in buscarOuCriaPessoa.
     */
    @Override
    public Pessoa incluirPessoa(final IncluirPessoaRequestDTO incluirPessoaRequestDTO) {
        return this.buscarOuCriaPessoa(incluirPessoaRequestDTO);
    }

    /**
     * When an active local record exists it is returned as found, and none of the request's other
     * fields (name, contacts, addresses, RG) are applied to it.
     */
    private Pessoa buscarOuCriaPessoa(final IncluirPessoaRequestDTO incluirPessoaRequestDTO) {
        // Called for its effect on the request, before cnpjCpf is first read, so the local lookup,
        // the Único lookup and any new Único record all see the converted values.
        ConvertToUpperCase.convert(incluirPessoaRequestDTO);

        final Pessoa pessoaTributo = this.findByCnpjCpf(incluirPessoaRequestDTO.getCnpjCpf());

        if (Objects.nonNull(pessoaTributo)) {
            return pessoaTributo;
        }

        // Reached only when no active local record matched; an active person already in Único is
        // reused rather than created again.
        final Optional<PessoaDTO> pessoaUnico = pessoaClient.getPessoaByCnpjCpfAndAtivo(incluirPessoaRequestDTO.getCnpjCpf());

        if (pessoaUnico.isPresent()) {
            // Activation is sent with the Único id just found, and the id used afterwards is the
            // one the activation call returns.
            final PessoaDTO pessoaUnicoDTO = pessoaClient.ativaContribuinte(pessoaUnico.get().getId());

            // The activated person must now exist locally under its Único id; if it does not, the
            // call fails with EloValidationException naming that id.
            return pessoaRepository.findByIdUnico(pessoaUnicoDTO.getId())
                    .orElseThrow(() -> new EloValidationException(
                            String.format("Não foi possível ativar o contribuinte através do Único %d", pessoaUnicoDTO.getId())
                    ));
        }

        // Neither side knows the person, so it is created in Único and, as above, must then be
        // found locally by the id Único assigned.
        final PessoaDTO novaPessoa = this.incluirPessoaUnico(incluirPessoaRequestDTO);

        return pessoaRepository.findByIdUnico(novaPessoa.getId())
                .orElseThrow(() -> new EloValidationException(
                        String.format("Não foi possível incluir o contribuinte através do Único %d", novaPessoa.getId())
                ));
    }

    /**
     * Builds a PessoaDTO from the request and saves it through the client. Every person created
     * this way is marked contribuinte, and the optional parts are only set when the request
     * carries them.
     */
    private PessoaDTO incluirPessoaUnico(final IncluirPessoaRequestDTO incluirPessoaRequestDTO) {
        final PessoaDTO novaPessoa = new PessoaDTO();

        // tipoPessoa is optional; when it is absent, the DTO keeps its own default.
        if (Objects.nonNull(incluirPessoaRequestDTO.getTipoPessoa())) {
            novaPessoa.setTipoPessoa(incluirPessoaRequestDTO.getTipoPessoa().getValue());
        }

        novaPessoa.setCnpjCpf(incluirPessoaRequestDTO.getCnpjCpf());
        novaPessoa.setNomeFantasia(incluirPessoaRequestDTO.getNomeFantasia());
        novaPessoa.setNome(incluirPessoaRequestDTO.getNome());
        novaPessoa.setContribuinte(Boolean.TRUE);

        // Contacts and addresses are only set when the request lists at least one. An address list
        // can still end up empty after getPessoaEnderecosDTO filters it.
        if (!incluirPessoaRequestDTO.getContatos().getItems().isEmpty()) {
            final List<PessoaContatoDTO> contatos = this.getPessoaContatosDTO(incluirPessoaRequestDTO);

            novaPessoa.setContatos(contatos);
        }

        if (!incluirPessoaRequestDTO.getEnderecos().getItems().isEmpty()) {
            final List<PessoaEnderecoDTO> enderecos = this.getPessoaEnderecosDTO(incluirPessoaRequestDTO);

            novaPessoa.setEnderecos(enderecos);
        }

        // An RG is sent only when its number is non-blank; an issuer or issue date given without a
        // number is ignored.
        if (StringUtils.isNotBlank(incluirPessoaRequestDTO.getRg())) {
            final PessoaRg rg = new PessoaRg();

            // Joins issuer and state with a space and skips blank ones: "SSP" and "PR" give "SSP
            // PR", only "PR" gives "PR", and two blanks give an empty string that trimToNull turns
            // into null.
            rg.setOrgaoEmissor(StringUtils.trimToNull(Stream.of(incluirPessoaRequestDTO.getOrgaoEmissor(), incluirPessoaRequestDTO.getEstadoEmissor())
                    .filter(StringUtils::isNotBlank)
                    .collect(Collectors.joining(" "))));
            rg.setDataEmissao(incluirPessoaRequestDTO.getDataEmissao());
            rg.setNumero(incluirPessoaRequestDTO.getRg());

            novaPessoa.setRg(rg);
        }

        return pessoaClient.savePessoa(novaPessoa);
    }

    /**
     * Maps each request contact, in order, to one PessoaContatoDTO wrapping a ContatoDTO; none of
     * them is flagged principal.
     */
    private List<PessoaContatoDTO> getPessoaContatosDTO(final IncluirPessoaRequestDTO incluirPessoaRequestDTO) {
        return incluirPessoaRequestDTO.getContatos().getItems().stream().map(contato -> {
            final PessoaContatoDTO pessoaContatoDTO = new PessoaContatoDTO();

            pessoaContatoDTO.setPrincipal(Boolean.FALSE);

            final ContatoDTO contatoDTO = new ContatoDTO();

            contatoDTO.setEmail(contato.getEmail());
            contatoDTO.setNome(contato.getNome());
            contatoDTO.setTelefoneComercial(contato.getTelefoneComercial());
            contatoDTO.setTelefoneFax(contato.getTelefoneFax());
            contatoDTO.setTelefoneResidencial(contato.getTelefoneResidencial());
            contatoDTO.setTelefoneCelular(contato.getTelefoneCelular());
            contatoDTO.setHomePage(contato.getHomePage());

            pessoaContatoDTO.setContato(contatoDTO);

            return pessoaContatoDTO;
        }).collect(Collectors.toList());
    }

    /**
     * Turns each request address into a PessoaEnderecoDTO whose city, district and street point to
     * the Único ids of local records found or created by the matching services. An address still
     * missing any of the three after this is dropped, not rejected.
     */
    private List<PessoaEnderecoDTO> getPessoaEnderecosDTO(final IncluirPessoaRequestDTO incluirPessoaRequestDTO) {
        return incluirPessoaRequestDTO.getEnderecos().getItems().stream().map(enderecoPessoaRequestDTO -> {
            final PessoaEnderecoDTO enderecoDTO = new PessoaEnderecoDTO();

            if (StringUtils.isNotBlank(enderecoPessoaRequestDTO.getCep())) {
                // Non-digits are stripped before parsing, so "87.020-000" becomes 87020000. A
                // leading zero is lost ("01310-100" becomes 1310100). A non-blank CEP with no
                // digits is refused.
                final String cep = enderecoPessoaRequestDTO.getCep().replaceAll("\\D+", "");
                if (cep.isEmpty()) {
                    throw new EloValidationException(String.format("CEP %s inválido.", enderecoPessoaRequestDTO.getCep()));
                }
                enderecoDTO.getEndereco().setCep(Long.valueOf(cep));
            }

            // Number and complement are copied even for addresses that the final filter later
            // drops.
            enderecoDTO.getEndereco().setNumero(enderecoPessoaRequestDTO.getNumero());
            enderecoDTO.getEndereco().setComplemento(enderecoPessoaRequestDTO.getComplemento());

            // The city is resolved from code, description and UF. District and street are looked
            // up only inside the branch below, so without a city all three stay unset and the
            // address is filtered out.
            final Optional<Cidade> cidade =
                    this.cidadeService.buscaOuCriaCidade(CidadeDTO.builder()
                            .id(enderecoPessoaRequestDTO.getCodigoCidade())
                            .descricao(enderecoPessoaRequestDTO.getCidade())
                            .uf(enderecoPessoaRequestDTO.getUnidadeFederacao())
                            .build());

            if (cidade.isPresent()) {
                final br.com.ralronex.unico.client.dto.CidadeDTO cidadeUnicoDTO = new br.com.ralronex.unico.client.dto.CidadeDTO();

                // Only the Único id is set; the Único city DTO carries nothing else from the local
                // record.
                cidadeUnicoDTO.setId(cidade.get().getIdUnico());
                enderecoDTO.getEndereco().setCidade(cidadeUnicoDTO);

                // District and street lookups both receive the local city id and its Único id,
                // alongside the request's own code and description.
                final Optional<Bairro> bairro =
                        this.bairroService.buscaOuCriaBairro(BairroDTO.builder()
                                .id(enderecoPessoaRequestDTO.getCodigoBairro())
                                .idCidade(cidade.get().getId())
                                .descricao(enderecoPessoaRequestDTO.getBairro())
                                .idCidadeUnico(cidade.get().getIdUnico())
                                .build());

                // An unresolved district leaves the field null, which is enough for the final
                // filter to drop the address.
                bairro.ifPresent(bairroAise -> {
                    final br.com.ralronex.unico.client.dto.BairroDTO bairroUnicoDTO = new br.com.ralronex.unico.client.dto.BairroDTO();

                    bairroUnicoDTO.setId(bairroAise.getIdunico());
                    enderecoDTO.getEndereco().setBairro(bairroUnicoDTO);
                });

                final Optional<Logradouro> logradouro =
                        this.logradouroService.buscaOuCriaLogradouro(LogradouroDTO.builder()
                                .id(enderecoPessoaRequestDTO.getCodigoLogradouro())
                                .idCidade(cidade.get().getId())
                                .descricao(enderecoPessoaRequestDTO.getLogradouro())
                                .idCidadeUnico(cidade.get().getIdUnico())
                                .build());

                logradouro.ifPresent(logradouroAise -> {
                    final br.com.ralronex.unico.client.dto.LogradouroDTO logradouroDTO = new br.com.ralronex.unico.client.dto.LogradouroDTO();

                    logradouroDTO.setId(logradouroAise.getIdunico());
                    enderecoDTO.getEndereco().setLogradouro(logradouroDTO);
                });
            }

            // Keeps an address only when district, city and street are all set. For example, a
            // known city and street with an unknown district is discarded without any error.
            return enderecoDTO;
        }).filter(endereco -> Objects.nonNull(endereco.getEndereco().getBairro()) &&
                Objects.nonNull(endereco.getEndereco().getCidade()) &&
                Objects.nonNull(endereco.getEndereco().getLogradouro())
        ).collect(Collectors.toList());
    }

    /**
     * The body cannot carry the addresses (hidden from JSON and owned with orphan removal): the
     * stored ones stay.
     */
    @Override
    protected void beforeEdit(final Pessoa pessoa) {
        // If no stored row has this id, nothing is added and the incoming address collection is
        // kept as it is.
        pessoaRepository.findById(pessoa.getId()).ifPresent(salva -> pessoa.getEnderecos().addAll(salva.getEnderecos()));
    }

    @Override
    public void alterarRgPessoa(final Pessoa pessoa, final br.com.ralronex.tributos.dto.PessoaDTO pessoaDTO) {
    }

    @Override
    public void alterarEnderecoPessoa(final br.com.ralronex.tributos.dto.PessoaDTO pessoaDTO) {
    }

}
