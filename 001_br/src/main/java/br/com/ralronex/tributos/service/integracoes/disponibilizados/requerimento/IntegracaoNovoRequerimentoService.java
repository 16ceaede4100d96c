/*
 * Turns an external request into a tax service request (requerimento) with its payment slip, and
 * looks up the slip status of an existing request. novoRequerimento first resolves the request
 * type, from the request or from a general parameter. It then registers the applicant as a person
 * with a standalone registry and loads the general registry that comes back. Last, it builds and
 * generates the request, reloads it, and asks the PDF service for the slip's print URL. Every
 * failure on the way reaches the caller as a RestException.
 */
package br.com.ralronex.tributos.service.integracoes.disponibilizados.requerimento;

import br.com.ralronex.core.enumerable.common.EnderecoTipo;
import br.com.ralronex.core.enumerable.common.ModuloEnum;
import br.com.ralronex.core.enumerable.common.TipoPessoa;
import br.com.ralronex.core.exception.RestException;
import br.com.ralronex.tributos.domain.Bloqueto;
import br.com.ralronex.tributos.domain.CadastroGeral;
import br.com.ralronex.tributos.domain.ParametroGeral;
import br.com.ralronex.tributos.domain.ParametroGeralEnum;
import br.com.ralronex.tributos.domain.TipoCadastro;
import br.com.ralronex.tributos.domain.TipoRequerimento;
import br.com.ralronex.tributos.domain.requerimento.Requerimento;
import br.com.ralronex.tributos.domain.requerimento.RequerimentoId;
import br.com.ralronex.tributos.dto.integracoes.disponibilizados.requerimentos.ConsultaStatusRequerimentoResponse;
import br.com.ralronex.tributos.dto.integracoes.disponibilizados.requerimentos.IntegracaoNovoRequerimentoRequest;
import br.com.ralronex.tributos.dto.integracoes.disponibilizados.requerimentos.IntegracaoNovoRequerimentoResponse;
import br.com.ralronex.tributos.dto.requerimento.RequerimentoDTO;
import br.com.ralronex.tributos.dto.requerimento.RequerimentoItemDTO;
import br.com.ralronex.tributos.repository.requerimento.RequerimentoRepository;
import br.com.ralronex.tributos.service.CadastroAvulsoService;
import br.com.ralronex.tributos.service.CadastroGeralService;
import br.com.ralronex.tributos.service.ContextService;
import br.com.ralronex.tributos.service.ParametroGeralService;
import br.com.ralronex.tributos.service.TipoRequerimentoService;
import br.com.ralronex.tributos.service.requerimento.RequerimentoService;
import br.com.ralronex.tributos.service.ws.AisePdfService;
import br.com.ralronex.tributos.ws.rest.dto.pessoa.ContatoPessoaRequestDTO;
import br.com.ralronex.tributos.ws.rest.dto.pessoa.ContatoPessoaTransportDTO;
import br.com.ralronex.tributos.ws.rest.dto.pessoa.EnderecoPessoaRequestDTO;
import br.com.ralronex.tributos.ws.rest.dto.pessoa.EnderecoPessoaTransportDTO;
import br.com.ralronex.tributos.ws.rest.dto.pessoa.IncluirPessoaAndCadastroAvulsoResponseDTO;
import br.com.ralronex.tributos.ws.rest.dto.pessoa.IncluirPessoaRequestDTO;

import java.time.LocalDate;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

/**
 * Lombok builds a constructor over the final fields, which Spring uses to inject the collaborating
 * services; the class keeps no other state between calls.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class IntegracaoNovoRequerimentoService {

    private final TipoRequerimentoService tipoRequerimentoService;
    private final RequerimentoRepository requerimentoRepository;
    private final CadastroAvulsoService cadastroAvulsoService;
    private final ParametroGeralService parametroGeralService;
    private final CadastroGeralService cadastroGeralService;
    private final RequerimentoService requerimentoService;
    private final AisePdfService aisePdfService;
    private final ContextService contextService;

    /**
     * The repository's Optional is returned unchanged, so a request id and year that match nothing
     * reach the caller as an empty result.
     */
    public Optional<ConsultaStatusRequerimentoResponse> consultarBoleto(Long requerimentoId, Long anoRequerimento) {
        return this.requerimentoRepository.consultaSituacaoBoleto(requerimentoId, anoRequerimento);
    }

    public IntegracaoNovoRequerimentoResponse novoRequerimento(IntegracaoNovoRequerimentoRequest request) {
        // A RestException keeps its HTTP status and message. Any other exception, such as a
        // NumberFormatException from a non-numeric type id or an index error from a type with no
        // items, becomes BAD_REQUEST carrying the original message. The new exception has no cause
        // attached, so the stack trace is only in the log.
        try {
            return doNovoRequerimento(request);
        } catch (RestException e) {
            log.error("Ocorreu complicação ao gerar débito da taxa de inscrição de concurso público", e);
            throw new RestException(e.getStatus(), e.getMessage());
        } catch (Exception e) {
            log.error("Ocorreu complicação ao gerar débito da taxa de inscrição de concurso público", e);
            throw new RestException(HttpStatus.BAD_REQUEST, e.getMessage());
        }
    }

    /**
     * The order is fixed: the type and the registry must exist before the request DTO can be
     * built, and the slip can only be read from the request that was generated and reloaded.
     */
    private IntegracaoNovoRequerimentoResponse doNovoRequerimento(IntegracaoNovoRequerimentoRequest request) {
        TipoRequerimento tipoRequerimento = this.findTipoRequerimento(request.getTipoRequerimento());
        CadastroGeral cadastroAvulso = this.findCadastro(request);
        Requerimento requerimento = this.doRequerimento(request, tipoRequerimento, cadastroAvulso);

        // The print URL is built from this slip's number and fiscal year, so the request must come
        // back from generation with its slip attached.
        Bloqueto bloqueto = requerimento.getBoleto();

        String urlImpressao = this.geraUrlImpressao(bloqueto);

        return IntegracaoNovoRequerimentoResponse.with(requerimento)
                .andUrlImpressao(urlImpressao);
    }

    /**
     * Registering the person yields only a registry type code and number. These are turned into a
     * TipoCadastro and used to load the full CadastroGeral, whose person id and type the request
     * needs. If that lookup finds nothing, the result is NOT_FOUND with both values in the
     * message.
     */
    private CadastroGeral findCadastro(IntegracaoNovoRequerimentoRequest request) {
        IncluirPessoaRequestDTO pessoaRequest = this.mountIncluirPessoaRequestDTO(request);
        IncluirPessoaAndCadastroAvulsoResponseDTO cadastroResponse = this.incluirPessoaEGerarCadastroAvulso(pessoaRequest);
        TipoCadastro tipoCadastro = TipoCadastro.fromValue(cadastroResponse.getTipoCadastro());

        return this.cadastroGeralService.findByTipoCadastroAndCadastroGeral(tipoCadastro, cadastroResponse.getCadastroGeral())
                .orElseThrow(() -> new RestException(HttpStatus.NOT_FOUND, String.format("Não foi possível encontrar o cadastro. Tipo: %s, cadastro: %s", cadastroResponse.getTipoCadastro(), cadastroResponse.getCadastroGeral())));
    }

    private String geraUrlImpressao(Bloqueto bloqueto) {
        return this.aisePdfService.fetchBloquetoByExercicio(bloqueto.getBloqueto(), bloqueto.getExercicioBloqueto());
    }

    private IncluirPessoaAndCadastroAvulsoResponseDTO incluirPessoaEGerarCadastroAvulso(IncluirPessoaRequestDTO pessoaRequest) {
        return this.cadastroAvulsoService.incluirCadastroAvulsoEPessoa(pessoaRequest);
    }

    /**
     * gerar returns only the new id, so the request is read again through findOne to get the saved
     * entity, including the slip that doIntegration reads next.
     */
    private Requerimento doRequerimento(IntegracaoNovoRequerimentoRequest request, TipoRequerimento tipoRequerimento, CadastroGeral cadastroAvulso) {
        RequerimentoDTO requerimentoDTO = this.mountRequerimento(request, tipoRequerimento, cadastroAvulso);
        RequerimentoId requerimentoId = this.requerimentoService.gerar(requerimentoDTO);

        return this.requerimentoService.findOne(requerimentoId);
    }

    /**
     * The request gets the principal entity and the current fiscal year from the context, with the
     * registry's type and number and its person as requester.
     */
    private RequerimentoDTO mountRequerimento(IntegracaoNovoRequerimentoRequest request, TipoRequerimento tipoRequerimento, CadastroGeral cadastroAvulso) {
        // Only the first item configured on the request type is used. A type with no items throws
        // here, and the public method turns that into BAD_REQUEST.
        RequerimentoItemDTO item = RequerimentoItemDTO.from(tipoRequerimento.getItens().get(0));
        List<RequerimentoItemDTO> itens = Collections.singletonList(item);

        // Each request made through this path carries this fixed text as its only observation.
        String observacao = "Requerimento solicitado por meio de integração ";

        RequerimentoDTO requerimento = new RequerimentoDTO();
        LocalDate currentDate = LocalDate.now();

        requerimento.setEntidade(this.contextService.getEntidadePrincipal());
        requerimento.setExercicio(this.contextService.getExercicioAtual());
        requerimento.setTipoCadastro(cadastroAvulso.getTipoCadastro().getValue());
        requerimento.setCadastroGeral(cadastroAvulso.getCadastroGeral());
        requerimento.setDataLancamento(currentDate);
        // The due date counts the type's payment term in calendar days from today; with a term of
        // 5 days, a request made on day D falls due on day D+5.
        requerimento.setDataVencimento(currentDate.plusDays(tipoRequerimento.getPrazoPagamento()));
        requerimento.setTipoRequerimento(tipoRequerimento.getId());
        requerimento.setRequerente(cadastroAvulso.getPessoa().getId());
        requerimento.setItens(itens);
        requerimento.setObservacoes(Collections.singletonList(observacao));

        return requerimento;
    }

    /**
     * The person DTO is filled with a single contact and a single address, both taken from the
     * flat fields of the integration request.
     */
    private IncluirPessoaRequestDTO mountIncluirPessoaRequestDTO(IntegracaoNovoRequerimentoRequest request) {
        IncluirPessoaRequestDTO pessoa = this.mountPessoa(request);
        ContatoPessoaTransportDTO contatoTransport = this.mountContatos(request);
        EnderecoPessoaTransportDTO enderecoTransport = this.mountEndereco(request);

        pessoa.setContatos(contatoTransport);
        pessoa.setEnderecos(enderecoTransport);

        return pessoa;
    }

    /**
     * Only the string length decides the person type, so an unformatted CPF "12345678900" (11
     * characters) becomes FISICA. A punctuated "123.456.789-00" (14 characters) becomes JURIDICA,
     * as does any length other than 11.
     */
    private IncluirPessoaRequestDTO mountPessoa(IntegracaoNovoRequerimentoRequest request) {
        IncluirPessoaRequestDTO pessoa = new IncluirPessoaRequestDTO();

        // 11 dígitos indicam CPF (pessoa física); caso contrário, CNPJ
        pessoa.setTipoPessoa(request.getCnpjCpf().length() == 11 ? TipoPessoa.FISICA : TipoPessoa.JURIDICA);
        pessoa.setNome(request.getNome());
        // The trade name has no field of its own in the request, so it takes the same value as the
        // name.
        pessoa.setNomeFantasia(request.getNome());
        pessoa.setCnpjCpf(request.getCnpjCpf());

        return pessoa;
    }

    private EnderecoPessoaTransportDTO mountEndereco(IntegracaoNovoRequerimentoRequest request) {
        EnderecoPessoaRequestDTO endereco = new EnderecoPessoaRequestDTO();

        // The address type is always set to RESIDENCIAL, whether the applicant is an individual or
        // a company.
        endereco.setTipoEndereco(EnderecoTipo.RESIDENCIAL);
        endereco.setTipoLogradouro(request.getTipoLogradouro());
        endereco.setLogradouro(request.getLogradouro());
        endereco.setBairro(request.getBairro());
        endereco.setNumero(request.getNumero());
        endereco.setComplemento(request.getComplemento());
        endereco.setCidade(request.getCidade());
        endereco.setUnidadeFederacao(request.getUf());
        endereco.setCep(request.getCep());

        EnderecoPessoaTransportDTO enderecoTransport = new EnderecoPessoaTransportDTO();
        enderecoTransport.setItems(Collections.singletonList(endereco));

        return enderecoTransport;
    }

    private ContatoPessoaTransportDTO mountContatos(IntegracaoNovoRequerimentoRequest request) {
        ContatoPessoaRequestDTO contato = new ContatoPessoaRequestDTO();

        // The contact is named after the applicant and keeps only the e-mail and the mobile phone
        // from the request.
        contato.setNome(request.getNome());
        contato.setEmail(request.getEmail());
        contato.setTelefoneCelular(request.getCelular());

        ContatoPessoaTransportDTO transport = new ContatoPessoaTransportDTO();
        transport.setItems(Collections.singletonList(contato));

        return transport;
    }

    /**
     * A type id given in the request is used as it is, and the general parameter of the tax module
     * is read only when it is null. Either value must parse as a Long, and a parameter with no
     * value or an id matching no type ends in BAD_REQUEST.
     */
    private TipoRequerimento findTipoRequerimento(String tipoRequerimentoIdEscolhido) {
        String tipoRequerimentoId;

        if(tipoRequerimentoIdEscolhido != null) {
            tipoRequerimentoId = tipoRequerimentoIdEscolhido;
        } else {
            // Sem tipo informado, usa o tipo padrão definido em parâmetro
            ParametroGeral parametro = this.parametroGeralService.findByParametroAndModulo(ParametroGeralEnum.TIPO_REQUERIMENTO_PADRAO_INTEGRACAO, ModuloEnum.MODULO_TRIBUTARIO.getValue());
            tipoRequerimentoId = Optional.ofNullable(parametro.getValor())
                    .orElseThrow(() -> new RestException(HttpStatus.BAD_REQUEST, "Não existe Tipo Requerimento padronizado. Por favor, verifique o parâmetro."));
        }

        return this.tipoRequerimentoService.findById(Long.valueOf(tipoRequerimentoId))
                .orElseThrow(() -> new RestException(HttpStatus.BAD_REQUEST, "Não foi encontrado o Tipo Requerimento para geração de taxa de inscrição de concurso. Por favor, contate a prefeitura! Tipo requerimento:" + tipoRequerimentoId));
    }

}
