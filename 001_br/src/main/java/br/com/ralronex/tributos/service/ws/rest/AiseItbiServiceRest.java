/*
 * Connects ITBI records in the local repository to the remote tax system. Transfer and
 * cancellation post JSON to REST endpoints with a bearer token fetched on each call. The other
 * operations load an ITBI, check its configuration and delegate to the debit, parcel and slip
 * services. Debit generation turns the ITBI's type into a delimited revenue string, then stores
 * the returned subdivision, which getMotivoDesconto later uses as a key to find the parcel. Most
 * validation failures are raised as ImobiliarioItbiException with BAD_REQUEST status.
 */
package br.com.ralronex.tributos.service.ws.rest;

import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.tributos.config.HttpEntityFactory;
import br.com.ralronex.tributos.config.TributosProperties;
import br.com.ralronex.tributos.domain.DebitoParcela;
import br.com.ralronex.tributos.domain.ImobiliarioItbi;
import br.com.ralronex.tributos.domain.MotivoDeducao;
import br.com.ralronex.tributos.domain.ParametroItbi;
import br.com.ralronex.tributos.domain.ProprietarioItbi;
import br.com.ralronex.tributos.dto.BloquetoDTO;
import br.com.ralronex.tributos.dto.GerarDebitoRequestDTO;
import br.com.ralronex.tributos.dto.GerarDebitoResponseDTO;
import br.com.ralronex.tributos.dto.ReceitaValorItbiDTO;
import br.com.ralronex.tributos.dto.SituacaoLegal;
import br.com.ralronex.tributos.repository.ImobiliarioItbiRepository;
import br.com.ralronex.tributos.service.AiseBloquetoService;
import br.com.ralronex.tributos.service.AiseDebitoService;
import br.com.ralronex.tributos.service.DebitoParcelaService;
import br.com.ralronex.tributos.service.exception.ImobiliarioItbiException;
import br.com.ralronex.tributos.service.ws.AiseItbiService;
import br.com.ralronex.tributos.ws.domain.LoginRespostaRest;
import br.com.ralronex.tributos.ws.rest.dto.DebitoItbiDTO;
import br.com.ralronex.tributos.ws.rest.dto.TransferenciaItbiDTO;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collector;
import java.util.stream.Collectors;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
public class AiseItbiServiceRest implements AiseItbiService {

    private final RestTemplate restTemplate;

    /**
     * Supplies the token for both remote posts; login() is invoked on every transfer or cancel
     * rather than cached in this class.
     */
    private final AiseLoginServiceRest aiseLoginServiceRest;

    private final TributosProperties tributosProperties;

    private final ImobiliarioItbiRepository imobiliarioItbiRepository;

    private final AiseDebitoService debitoService;

    private final AiseBloquetoService aiseBloquetoService;

    private final DebitoParcelaService debitoParcelaService;

    public AiseItbiServiceRest(RestTemplate restTemplate, AiseLoginServiceRest aiseLoginServiceRest, TributosProperties tributosProperties,
            ImobiliarioItbiRepository imobiliarioItbiRepository, AiseDebitoService debitoService, AiseBloquetoService aiseBloquetoService,
            DebitoParcelaService debitoParcelaService) {
        this.restTemplate = restTemplate;
        this.aiseLoginServiceRest = aiseLoginServiceRest;
        this.tributosProperties = tributosProperties;
        this.imobiliarioItbiRepository = imobiliarioItbiRepository;
        this.debitoService = debitoService;
        this.aiseBloquetoService = aiseBloquetoService;
        this.debitoParcelaService = debitoParcelaService;
    }

    /**
     * Logs in, then posts the ITBI id and user as JSON to the transfer endpoint under the
     * configured base URL. The response type is Void, so nothing is returned to the caller.
     */
    @Override
    public void transferir(Long idItbi, String usuario) {
        LoginRespostaRest loginResposta = aiseLoginServiceRest.login();

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.set(HttpHeaders.AUTHORIZATION, "Bearer " + loginResposta.getIdToken());

        restTemplate.exchange(tributosProperties.getAise().getWsBaseUrl() + "/datasnap/rest/titbi/transferir/",
                HttpMethod.POST,
                HttpEntityFactory.createHttpEntity(TransferenciaItbiDTO.from(idItbi, usuario), headers),
                Void.class);
    }

    /**
     * Follows the same login and header sequence as transferir, but targets the cancel endpoint
     * and adds the cancellation note and discount reason to the payload; getMotivoDesconto can
     * supply that reason.
     */
    @Override
    public void cancelar(Long idItbi, String usuario, String obsCancelamento, Long motivoDesconto) {
        LoginRespostaRest loginResposta = aiseLoginServiceRest.login();

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.set(HttpHeaders.AUTHORIZATION, "Bearer " + loginResposta.getIdToken());

        restTemplate.exchange(tributosProperties.getAise().getWsBaseUrl() + "/datasnap/rest/titbi/cancelar/",
                HttpMethod.POST,
                HttpEntityFactory.createHttpEntity(TransferenciaItbiDTO.from(idItbi, usuario, obsCancelamento, motivoDesconto), headers),
                Void.class);
    }

    /**
     * Picks the default deduction reason from the ITBI's parameter set, based on the legal
     * situation of the parcel found with the ITBI's entity, year, registration type, general
     * registration, collection guide and subdivision, plus the literal 1L as the last key.
     */
    @Override
    public Long getMotivoDesconto(Long idItbi) {

        ImobiliarioItbi itbi = imobiliarioItbiRepository.findOne(idItbi);
        if (itbi == null) {
            throw new ImobiliarioItbiException(HttpStatus.BAD_REQUEST,
                    String.format("Não foi possível encontrar o ITBI de id %s", idItbi));
        }

        if (itbi.getParametroItbi() == null) {
            throw new ImobiliarioItbiException(HttpStatus.BAD_REQUEST,
                    String.format("Não há parâmetro configurado para o ITBI com sequência %d", idItbi));
        }

        // An absent parcel becomes a BAD_REQUEST rather than falling back to a default reason.
        DebitoParcela debitoParcela = debitoParcelaService.findByDebitoParcela(itbi.getEntidade(),
                itbi.getExercicio(),
                itbi.getTipoCadastro().getValue(),
                itbi.getCadastroGeral(),
                itbi.getGuiaRecolhimento(),
                itbi.getSubDivida(),
                1L).orElseThrow(() ->
                new ImobiliarioItbiException(HttpStatus.BAD_REQUEST, "Não foi possível definir o motivo de desconto pois nenhuma " +
                        "parcela do débito foi encontrada"));

        SituacaoLegal situacaoLegal = debitoParcela.getSituacaoLegal();
        // Boolean.TRUE.equals treats a null flag as false, so only an explicit true selects the
        // active-debt default. Either default may be unset, which the next check rejects.
        MotivoDeducao motivoDeducao = Boolean.TRUE.equals(situacaoLegal.isDividaAtivaOrJuizo()) ?
                itbi.getParametroItbi().getMotivoDeducaoPadraoDividaAtiva() :
                itbi.getParametroItbi().getMotivoDeducaoPadraoExercicio();

        if (motivoDeducao == null) {
            throw new ImobiliarioItbiException(HttpStatus.BAD_REQUEST,
                    String.format("Não há motivo de dedução padrão configurado para o parâmetro de ITBI %s na situação legal '%s'",
                            itbi.getParametroItbi().getId(), situacaoLegal.getDescricao()));
        }
        return motivoDeducao.getId();
    }

    /**
     * The ITBI is updated and saved only after geraDebito returns, so if that call throws, the
     * stored ITBI keeps its previous subdivision and flag.
     */
    @Override
    public GerarDebitoResponseDTO gerarDebito(Long id, GerarDebitoRequestDTO gerarDebitoRequestDTO) {
        ImobiliarioItbi itbi = imobiliarioItbiRepository.findOne(id);
        if (itbi == null) {
            throw new ImobiliarioItbiException(HttpStatus.BAD_REQUEST,
                    String.format("Não foi possível encontrar o ITBI de id %s", id));
        }

        GerarDebitoRequestDTO sendGerarDebitoRequestDTO = criarGerarDebitoRequest(itbi, gerarDebitoRequestDTO);

        GerarDebitoResponseDTO gerarDebitoResponseDTO = debitoService.geraDebito(sendGerarDebitoRequestDTO);

        itbi.setSubDivida(gerarDebitoResponseDTO.getSubDivida());
        itbi.setDebitoGerado(true);
        imobiliarioItbiRepository.save(itbi);

        return gerarDebitoResponseDTO;
    }

    /**
     * Identifying fields, dates and revenues come from the ITBI, not the caller; only the user,
     * note and exemption fields are copied from the incoming DTO. The four amount fields are sent
     * as zero, while per-revenue amounts are carried in the receitaLista string.
     */
    private GerarDebitoRequestDTO criarGerarDebitoRequest(ImobiliarioItbi itbi, GerarDebitoRequestDTO gerarDebitoRequestDTO) {
        final GerarDebitoRequestDTO sendGerarDebitoRequestDTO = new GerarDebitoRequestDTO();
        sendGerarDebitoRequestDTO.setTipoCadastro(itbi.getTipoCadastro().getValue());
        sendGerarDebitoRequestDTO.setCadastroGeral(itbi.getCadastroGeral());
        sendGerarDebitoRequestDTO.setExercicio(itbi.getExercicio());
        sendGerarDebitoRequestDTO.setEntidade(itbi.getEntidade());
        sendGerarDebitoRequestDTO.setGuiaRecolhimento(itbi.getGuiaRecolhimento());
        sendGerarDebitoRequestDTO.setDataLancamento(itbi.getDataLancamento());
        sendGerarDebitoRequestDTO.setDataVencimento(itbi.getDataVencimento());
        sendGerarDebitoRequestDTO.setTelaOrigemDebito("ITBI Online");
        sendGerarDebitoRequestDTO.setReceitaLista(montarReceitaLista(itbi));
        sendGerarDebitoRequestDTO.setUsuario(gerarDebitoRequestDTO.getUsuario());
        sendGerarDebitoRequestDTO.setObservacao(gerarDebitoRequestDTO.getObservacao());
        sendGerarDebitoRequestDTO.setIdImobiliarioItbi(itbi.getId());
        sendGerarDebitoRequestDTO.setValorPrincipal(BigDecimal.ZERO);
        sendGerarDebitoRequestDTO.setValorJuros(BigDecimal.ZERO);
        sendGerarDebitoRequestDTO.setValorMulta(BigDecimal.ZERO);
        sendGerarDebitoRequestDTO.setValorCorrecao(BigDecimal.ZERO);

        // The exemption value and note are set only when supplied, so a null input leaves the new
        // DTO's default untouched instead of passing null to the setter.
        Optional.ofNullable(gerarDebitoRequestDTO.getValorIsencao())
                .ifPresent(sendGerarDebitoRequestDTO::setValorIsencao);

        Optional.ofNullable(gerarDebitoRequestDTO.getObservacaoIsencao())
                .ifPresent(sendGerarDebitoRequestDTO::setObservacaoIsencao);
        return sendGerarDebitoRequestDTO;
    }

    /**
     * Maps the ITBI type to revenue entries. Normal and exemption use the default tax with value
     * and base. Financed pairs the cash tax (value/base) with the financed tax (financed
     * value/base). Consent pairs the default tax with the consent tax on the financed value/base.
     * Any other type is rejected.
     */
    public String montarReceitaLista(ImobiliarioItbi itbi) {
        ParametroItbi paramItbi = itbi.getParametroItbi();
        List<ReceitaValorItbiDTO> receitasItbi = new ArrayList<>();

        if (itbi.getTipoItbi().isNormal()) {
            receitasItbi.add(new ReceitaValorItbiDTO(paramItbi.getTributoPadrao(), itbi.getValor(), itbi.getBaseCalculo()));
        } else if (itbi.getTipoItbi().isFinanciado()) {
            receitasItbi.add(new ReceitaValorItbiDTO(paramItbi.getTributoAVista(), itbi.getValor(), itbi.getBaseCalculo()));
            receitasItbi.add(new ReceitaValorItbiDTO(paramItbi.getTributoFinanciado(), itbi.getValorFinanciado(),
                    itbi.getBaseCalculoFinanciado()));
        } else if (itbi.getTipoItbi().isAnuencia()) {
            receitasItbi.add(new ReceitaValorItbiDTO(paramItbi.getTributoPadrao(), itbi.getValor(), itbi.getBaseCalculo()));
            receitasItbi.add(new ReceitaValorItbiDTO(paramItbi.getTributoAnuencia(), itbi.getValorFinanciado(),
                    itbi.getBaseCalculoFinanciado()));
        } else if (itbi.getTipoItbi().isIsencao()) {
            receitasItbi.add(new ReceitaValorItbiDTO(paramItbi.getTributoPadrao(), itbi.getValor(), itbi.getBaseCalculo()));
        } else {
            throw new ImobiliarioItbiException(HttpStatus.BAD_REQUEST,
                    String.format("O tipo de Itbi %s não é suportado.", itbi.getTipoItbi().getDescricao()));
        }

        // Example: a consent ITBI whose default and consent taxes share code T, with value 100 and
        // financed value 20, becomes one entry T with value 120. A financed ITBI with financed
        // value 0 keeps only the cash entry.
        List<ReceitaValorItbiDTO> receitasItbiAgrupadas = agruparReceitasItbi(receitasItbi);

        return montarReceitasAise(receitasItbiAgrupadas);
    }

    private String montarReceitasAise(List<ReceitaValorItbiDTO> receitasItbiAgrupadas) {
        // Segments are concatenated with no separator because each already ends in a semicolon; an
        // empty list gives an empty string.
        return receitasItbiAgrupadas.stream().map(this::addReceita).reduce("", (accum, elemento) -> accum + elemento);
    }

    /**
     * Optional::get cannot fail, because groupingBy creates no empty group. Groups whose summed
     * value is zero or negative are dropped. The output follows the map's iteration order, not the
     * input order.
     */
    private List<ReceitaValorItbiDTO> agruparReceitasItbi(List<ReceitaValorItbiDTO> receitasItbi) {
        return receitasItbi.stream()
                .collect(Collectors.groupingBy(ReceitaValorItbiDTO::getReceita, somandoValor()))
                .values().stream()
                .map(Optional::get)
                .filter(receita -> receita.getValor().compareTo(BigDecimal.ZERO) > 0)
                .collect(Collectors.toList());
    }

    /**
     * Sums by mutating the first element of each group, adding value and calculation base into it.
     * The elements are the DTOs created within montarReceitaLista.
     */
    private Collector<ReceitaValorItbiDTO, ?, Optional<ReceitaValorItbiDTO>> somandoValor() {
        return Collectors.reducing((accum, element) -> {
            accum.setValor(accum.getValor().add(element.getValor()));
            accum.setBaseCalculo(accum.getBaseCalculo().add(element.getBaseCalculo()));
            return accum;
        });
    }

    /**
     * With the pt-BR locale the decimal separator is a comma and no digit grouping is applied. For
     * example, code T, value 1234.5 and base 50000 give T|1234,50|0|0|0|50000,00;.
     */
    private String addReceita(ReceitaValorItbiDTO receita) {
        Locale locale = new Locale("pt", "BR");
        return String.format(locale, "%s|%.2f|0|0|0|%.2f;", receita.getReceita(), receita.getValor(), receita.getBaseCalculo());
    }

    /**
     * Checks, in this order, that the ITBI exists, that it has a parameter set, a debit id, a slip
     * model and a principal buyer. It then passes the debit id, sequence, slip report, user and
     * buyer's person id to the slip service. A missing buyer raises EloValidationException instead
     * of the BAD_REQUEST exception.
     */
    @Override
    public BloquetoDTO gerarBloqueto(Long idSequencia, String usuario) {

        ImobiliarioItbi itbi = imobiliarioItbiRepository.findById(idSequencia).orElseThrow(() ->
                new ImobiliarioItbiException(HttpStatus.BAD_REQUEST, String.format("Não foi encontrado ITBI com sequência %d", idSequencia)));

        if (itbi.getParametroItbi() == null) {
            throw new ImobiliarioItbiException(HttpStatus.BAD_REQUEST,
                    String.format("Não há parâmetro configurado para o ITBI com sequência %d", idSequencia));
        }

        // The debit id comes from a separate query by sequence rather than from the loaded entity;
        // null means no debit is recorded for it.
        Long idDebito = imobiliarioItbiRepository.findIdDebitoById(idSequencia);
        if (idDebito == null) {
            throw new ImobiliarioItbiException(HttpStatus.BAD_REQUEST,
                    String.format("Não há débito gerado para o ITBI com sequência %d", idSequencia));
        }

        if (Objects.isNull(itbi.getParametroItbi().getModeloBoleto())) {
            throw new ImobiliarioItbiException(HttpStatus.BAD_REQUEST,
                    String.format("O parametro de itbi %s não possui o relatório de boleto configurado.", itbi.getParametroItbi().getId()));
        }

        ProprietarioItbi compradorPrincipal = Optional.ofNullable(itbi.getCompradorPrincipal())
                .orElseThrow(() -> new EloValidationException("Necessário definir o comprador principal"));

        DebitoItbiDTO debitoItbi = new DebitoItbiDTO();
        debitoItbi.setIdDebito(idDebito);
        debitoItbi.setIdSequencia(idSequencia);
        debitoItbi.setTipoRelatorioBloqueto(itbi.getParametroItbi().getModeloBoleto().getTipoRelatorio());
        debitoItbi.setRelatorioBloqueto(itbi.getParametroItbi().getModeloBoleto().getRelatorio());
        debitoItbi.setUsuario(usuario);
        debitoItbi.setPessoaCompradorPrincipal(compradorPrincipal.getId().getPessoa().getId());

        return aiseBloquetoService.geraBloquetoItbi(debitoItbi);
    }

}
