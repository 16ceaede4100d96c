/*
 * Builds an XML remittance of protest items for the CRA web service, sends it, records what was
 * sent and answered, and queries the CRA for one protest's status. enviarRemessa groups a
 * remittance's items by IBGE municipality code, remapped to a principal comarca when
 * IbgeProtestoAbrangente has one. It turns each group into a comarca with a header, transactions
 * and a trailer, marshals the result to XML and calls the remote port with the URL and credentials
 * read from general parameters. After the call, the remittance record is updated whether the call
 * worked or not, and protests in comarcas the CRA reports as valid are set to GERADO.
 * consultarRemessa sends a nosso número and title number, and saves the protest only when the CRA
 * situation differs from the stored one.
 */
package br.com.ralronex.tributos.service.integracaoprotestocra;

import static br.com.ralronex.core.enumerable.common.ModuloEnum.MODULO_TRIBUTARIO;
import static br.com.ralronex.tributos.enums.SituacaoProtesto.GERADO;
import static br.com.ralronex.tributos.enums.SituacaoProtestoTipoRemessa.R;
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Objects.isNull;
import static java.util.Objects.nonNull;

import br.com.ralronex.core.enumerable.common.SimNao;
import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.tributos.domain.Cidade;
import br.com.ralronex.tributos.domain.Documento;
import br.com.ralronex.tributos.domain.ParametroGeralEnum;
import br.com.ralronex.tributos.domain.protesto.IbgeProtestoAbrangente;
import br.com.ralronex.tributos.domain.protesto.Protesto;
import br.com.ralronex.tributos.domain.protesto.ProtestoRemessa;
import br.com.ralronex.tributos.domain.protesto.ProtestoRemessaItem;
import br.com.ralronex.tributos.dto.EntidadeDTO;
import br.com.ralronex.tributos.dto.integracaoprotestocra.CraComarcaDTO;
import br.com.ralronex.tributos.dto.integracaoprotestocra.CraComarcaHeaderDTO;
import br.com.ralronex.tributos.dto.integracaoprotestocra.CraComarcaRetornoDTO;
import br.com.ralronex.tributos.dto.integracaoprotestocra.CraComarcaTraillerDTO;
import br.com.ralronex.tributos.dto.integracaoprotestocra.CraComarcaTransacaoDTO;
import br.com.ralronex.tributos.dto.integracaoprotestocra.CraRelatorioRetornoDTO;
import br.com.ralronex.tributos.dto.integracaoprotestocra.CraRemessaDTO;
import br.com.ralronex.tributos.dto.integracaoprotestocra.CraRetornoConsultaDTO;
import br.com.ralronex.tributos.dto.integracaoprotestocra.CraRetornoConsultaTituloDTO;
import br.com.ralronex.tributos.dto.integracaoprotestocra.IbgeGroupDTO;
import br.com.ralronex.tributos.enums.SituacaoProtesto;
import br.com.ralronex.tributos.repository.SequenceGeneratorRepository;
import br.com.ralronex.tributos.service.IbgeProtestoAbrangenteService;
import br.com.ralronex.tributos.service.ParametroGeralService;
import br.com.ralronex.tributos.service.ProtestoRemessaItemService;
import br.com.ralronex.tributos.service.ProtestoRemessaService;
import br.com.ralronex.tributos.service.ProtestoService;
import br.com.ralronex.tributos.service.impl.EntidadeServiceImpl;
import br.com.ralronex.tributos.service.integracaoprotestocra.servercra.ServerCraLocator;
import br.com.ralronex.tributos.util.FileUtils;

import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring wraps each public method in a transaction, so the remittance and protest saves made
 * during a send or a query belong to that transaction.
 */
@Slf4j
@Service
@Transactional
@RequiredArgsConstructor
public class IntegracaoProtestoCraService {

    /**
     * Leading character of every remittance file name built by createNomeArquivoRemessa, placed
     * before the presenter code.
     */
    private static final String TIPO_ARQUIVO_REMESSA = "B";

    private final ProtestoRemessaService protestoRemessaService;
    private final ProtestoRemessaItemService protestoRemessaItemService;
    private final ProtestoService protestoService;
    private final ParametroGeralService parametroGeralService;
    private final EntidadeServiceImpl entidadeService;
    /**
     * Used by groupingByIbge to map a debtor's city to the principal comarca that covers it.
     */
    private final IbgeProtestoAbrangenteService ibgeProtestoAbrangenteService;
    /**
     * Supplies the per-municipality counters that createComarcaDTO draws from sequences named
     * after the IBGE code.
     */
    private final SequenceGeneratorRepository sequenceGeneratorRepository;
    /**
     * Gives the remote CRA port for a URL and credentials; both the remessa and the consulta calls
     * go through it.
     */
    private final ServerCraLocator serverCraLocator;

    /**
     * Sends one remittance and returns the CRA's parsed report, or null when the remote call gave
     * no answer. The file name, which also enforces the daily limit, and the XML are built before
     * the call because both are stored afterwards even if the call fails.
     */
    public CraRelatorioRetornoDTO enviarRemessa(ProtestoRemessa protestoRemessa) {
        List<ProtestoRemessaItem> protestoRemessaItems = protestoRemessaItemService.findByProtestoRemessa(protestoRemessa);
        // groupingBy relies on IbgeGroupDTO equality, so items whose cities map to the same
        // principal comarca end up in one list and become a single comarca in the XML.
        Map<IbgeGroupDTO, List<ProtestoRemessaItem>> protestosByIbge = protestoRemessaItems.stream()
                .collect(Collectors.groupingBy(this::groupingByIbge));

        CraRemessaDTO craRemessaDTO = createCraRemessaDTO(protestosByIbge);
        String userArq = craRemessaDTO.getNomeArquivo();
        // The UTF-8 bytes of the marshalled XML are read back as ISO-8859-1, so each non-ASCII
        // character becomes two characters in xmlEnvio while ASCII text is unchanged; this string
        // is both sent and stored.
        String xmlEnvio = new String(marshalEnvio(craRemessaDTO).getBytes(UTF_8), ISO_8859_1);

        URL url = getUrlFrom(parametroGeralService.getParamValueAsString(
                ParametroGeralEnum.URL_WEB_SERVICE_PROTESTO,
                MODULO_TRIBUTARIO.getValue()));
        String usuario = parametroGeralService.getParamValueAsString(
                ParametroGeralEnum.USUARIO_WEB_SERVICE_PROTESTO,
                MODULO_TRIBUTARIO.getValue());
        String senha = parametroGeralService.getParamValueAsString(
                ParametroGeralEnum.SENHA_WEB_SERVICE_PROTESTO,
                MODULO_TRIBUTARIO.getValue());

        // AtomicReference lets the finally block read the answer whether or not the call
        // succeeded; it stays null when the port lookup or the remessa call throws.
        AtomicReference<String> xmlRetorno = new AtomicReference<>();
        CraRelatorioRetornoDTO craRelatorioRetornoDTO = null;
        try {
            //Envio para o CRA da remessa no layout .xml
            log.debug("Enviando XML para o CRA. Credenciais da Web Service: [URL: {}, Usuário: {}]", url, usuario);
            xmlRetorno.set(
                    serverCraLocator
                            .getServerCraPort(url, usuario, senha)
                            .remessa(userArq, xmlEnvio));
            log.debug("Envio do XML finalizado");
        } catch (Exception e) {
            // Any failure during lookup or sending is rethrown as a validation error carrying the
            // original message, and the finally block still runs before it propagates.
            throw new EloValidationException("Erro ao enviar XML de remessa para o CRA. " + e.getMessage());
        } finally {
            // Runs on success and on failure; if unmarshalling here throws, that exception
            // replaces the one raised in the catch block.
            if (nonNull(xmlRetorno.get())) {
                //Conversão do retorno do CRA de XML em Objeto Java
                craRelatorioRetornoDTO = unmarshalRetorno(xmlRetorno.get());
            }
            //Remessa é atualizada após o envio, independente do retorno
            log.debug("Atualizando remessa dos protestos após o envio para o CRA");
            updateProtestoRemessaAfterEnviarRemessa(protestoRemessa, craRemessaDTO, xmlEnvio, xmlRetorno.get());
            //Protestos são atualizados em bloco após o envio
            log.debug("Atualizando protestos para o(s) seguinte(s) município(s): {}", protestosByIbge.keySet());
            // With a null report nothing is changed here, so protests keep their current situation
            // when the CRA gave no readable answer.
            updateProtestosAfterEnviarRemessa(protestosByIbge, craRelatorioRetornoDTO);
        }

        return craRelatorioRetornoDTO;
    }

    /**
     * Asks the CRA for the state of one protest's title and returns the title data. The protest
     * must have a remittance item, otherwise a validation error is raised. Unlike enviarRemessa,
     * URL, XML and remote errors reach the caller as checked exceptions instead of being wrapped.
     */
    public CraRetornoConsultaTituloDTO consultarRemessa(Protesto protesto) throws MalformedURLException, JAXBException, RemoteException {
        if (isNull(protesto)) {
            throw new EloValidationException("O protesto é obrigatório para a consulta de títulos no CRA.");
        }
        ProtestoRemessaItem protestoRemessaItem = protestoRemessaItemService.findByProtesto(protesto)
                .orElseThrow(() -> new EloValidationException(String.format("Item da remessa do protesto não encontrado para o protesto %d", protesto.getId_2())));

        URL url = new URL(parametroGeralService.getParamValueAsString(
                ParametroGeralEnum.URL_WEB_SERVICE_PROTESTO,
                MODULO_TRIBUTARIO.getValue()));
        String usuario = parametroGeralService.getParamValueAsString(
                ParametroGeralEnum.USUARIO_WEB_SERVICE_PROTESTO,
                MODULO_TRIBUTARIO.getValue());
        String senha = parametroGeralService.getParamValueAsString(
                ParametroGeralEnum.SENHA_WEB_SERVICE_PROTESTO,
                MODULO_TRIBUTARIO.getValue());
        // nossoNumero is the item id; the title number joins exercise and document with no
        // separator, for example exercise 1 and document 45 give 145.
        String nossoNumero = protestoRemessaItem.getId_2().toString();
        String numeroTitulo = String.format("%d%d", protestoRemessaItem.getExercicioDocumento(), protestoRemessaItem.getDocumento());

        AtomicReference<String> xmlRetorno = new AtomicReference<>(
                serverCraLocator.getServerCraPort(url, usuario, senha).consulta(nossoNumero, numeroTitulo));

        CraRetornoConsultaDTO craRetornoConsultaDTO = unmarshalRetornoConsulta(xmlRetorno.get());
        // An error answer from the CRA becomes a validation error carrying its ocorrencia text;
        // otherwise the title's situation is compared with the CRA description of the stored
        // situation, and when both match nothing is saved.
        if (craRetornoConsultaDTO.isRetornoErro()) {
            throw new EloValidationException(craRetornoConsultaDTO.getOcorrencia());
        } else if (craRetornoConsultaDTO.getTitulo().getSituacao().equals(protesto.getSituacao().getDescricaoCRA())) {
            return craRetornoConsultaDTO.getTitulo();
        }

        // The stored situation is replaced by the one mapped back from the CRA description, and
        // the protest is saved only in this branch.
        protesto.setSituacao(SituacaoProtesto.fromDescricaoCRA(craRetornoConsultaDTO.getTitulo().getSituacao()));
        protestoService.save(protesto, null);
        return craRetornoConsultaDTO.getTitulo();
    }

    /**
     * Produces one comarca per group, sharing the principal entity, presenter code and due-date
     * flag read once here. The builder evaluates the file name after the comarcas list, so a
     * daily-limit rejection happens after every municipality sequence has already been requested.
     */
    private CraRemessaDTO createCraRemessaDTO(Map<IbgeGroupDTO, List<ProtestoRemessaItem>> protestosByIbge) {
        EntidadeDTO entidadeDTO = getInfoEntidadePrincipal();
        String codApresentante = parametroGeralService.getParamValueAsString(
                ParametroGeralEnum.CODIGO_CONVENIO_PROTESTO,
                MODULO_TRIBUTARIO.getValue());
        String usarVencimentoBloqueto = parametroGeralService.getParamValueAsString(
                ParametroGeralEnum.VENCIMENTO_BLOQUETO_REMESSA_PROTESTO,
                MODULO_TRIBUTARIO.getValue());

        List<CraComarcaDTO> comarcas = protestosByIbge.entrySet().stream()
                .map(entry -> createComarcaDTO(entidadeDTO, entry.getKey(), codApresentante, usarVencimentoBloqueto, entry.getValue()))
                .collect(Collectors.toList());

        return CraRemessaDTO.builder()
                .nomeArquivo(createNomeArquivoRemessa(codApresentante))
                .comarcas(comarcas)
                .build();
    }

    /**
     * When the parameter equals the SIM sigla, the document's validity date is sent as ddMMyyyy,
     * or an empty string if the item has no protest, document or date; for any other value,
     * including null, the fixed 99999999 is used.
     */
    private String getDataVencimentoTitulo(String usarVencimentoBloqueto, ProtestoRemessaItem protesto) {
        Optional<LocalDate> dataValidade = Optional.ofNullable(protesto.getProtesto())
                .map(Protesto::getDocumento)
                .map(Documento::getDataValidade);
        return SimNao.SIM.getSigla().equals(usarVencimentoBloqueto)
                ? dataValidade.map(dv -> dv.format(DateTimeFormatter.ofPattern("ddMMyyyy"))).orElse("")
                : "99999999";
    }

    /**
     * Keys each item by the city of the debtor's principal address. If that IBGE code is
     * registered as covered by another comarca, the principal comarca's code and name are used
     * instead, so several cities can share one key. The chain from item to city expects every link
     * to be present.
     */
    private IbgeGroupDTO groupingByIbge(ProtestoRemessaItem protesto) {
        Cidade cidade = protesto.getProtesto().getDocumento().getPessoa().getEnderecoPrincipal().getCidade();
        Long ibge = cidade.getCodigoIbge();
        IbgeProtestoAbrangente ibgeProtestoAbrangente = ibgeProtestoAbrangenteService.findByCodIbgeComarcaAbrangente(ibge);
        if (isNull(ibgeProtestoAbrangente)) {
            return IbgeGroupDTO.builder()
                    .ibge(ibge)
                    .cidade(cidade.getDescricao())
                    .build();
        }
        return IbgeGroupDTO.builder()
                .ibge(ibgeProtestoAbrangente.getCodIbgeComarcaPrincipal())
                .cidade(ibgeProtestoAbrangente.getDescricaoMunicipioPrincipal())
                .build();
    }


    /**
     * Builds one comarca for a municipality group. The header counts all items as transaction
     * records but only unlinked or principal items as titles, and only those items become
     * transactions; for example 5 items of which 3 are unlinked or principal give 5 records, 3
     * titles and 3 transactions.
     */
    private CraComarcaDTO createComarcaDTO(EntidadeDTO entidadeDTO, IbgeGroupDTO ibgeGroupDTO, String codApresentante, String usarVencimentoBloqueto, List<ProtestoRemessaItem> protestos) {
        List<ProtestoRemessaItem> protestosSemVinculoOuPrincipal = protestos.stream()
                .filter(ProtestoRemessaItem::isSemVinculoOrPrincipal)
                .collect(Collectors.toList());
        Long qtdeRegistrosTransacao = (long) protestos.size();
        Long qtdeTitulosRemessa = (long) protestosSemVinculoOuPrincipal.size();
        String codIbgeCartorio = ibgeGroupDTO.getIbge().toString();

        // Each municipality draws from its own database sequence named from its IBGE code, so
        // remittance numbers advance per city; for example code 1234567 reads
        // s05protesto_cidade_1234567.
        String sequenceName = String.format("s05protesto_cidade_%s", codIbgeCartorio);
        Long sequencialRemessaCidade = sequenceGeneratorRepository.getNextVal(sequenceName);
        log.debug("Gerando comarca da remessa de protestos. Código do Município: {}, Nome da Sequência: {}, Valor: {}", codIbgeCartorio, sequenceName, sequencialRemessaCidade);

        CraComarcaHeaderDTO header = createCraComarcaHeaderDTO(entidadeDTO.getNome(), sequencialRemessaCidade, codIbgeCartorio, codApresentante, qtdeRegistrosTransacao, qtdeTitulosRemessa);
        List<CraComarcaTransacaoDTO> transacoes = createCraComarcaTransacaoDTOS(header, entidadeDTO, ibgeGroupDTO.getCidade(), usarVencimentoBloqueto, protestosSemVinculoOuPrincipal);
        CraComarcaTraillerDTO trailler = createCraComarcaTraillerDTO(header, transacoes);

        return CraComarcaDTO.builder()
                .codigoMunicipio(codIbgeCartorio)
                .header(header)
                .transacoes(transacoes)
                .trailler(trailler)
                .build();
    }

    private CraComarcaHeaderDTO createCraComarcaHeaderDTO(String nomeApresentante, Long sequencialRemessaCidade, String codIbgeCartorio, String codApresentante, Long qtdeRegistrosTransacao, Long qtdeTitulosRemessa) {
        return CraComarcaHeaderDTO.from(nomeApresentante, sequencialRemessaCidade, codIbgeCartorio, codApresentante, qtdeRegistrosTransacao, qtdeTitulosRemessa);
    }

    /**
     * Creates transactions in input order. Record numbers continue from the header's sequencial
     * registro and are pre-incremented, so with a header at 1 the first transaction gets 2. The
     * debtor counter is recomputed by scanning earlier transactions: a match increments it and a
     * non-match resets it to 1, so titles A, A then A give 3, while A, B then A give 1.
     */
    private List<CraComarcaTransacaoDTO> createCraComarcaTransacaoDTOS(CraComarcaHeaderDTO craComarcaHeaderDTO, EntidadeDTO entidadeDTO, String pracaPagamento, String usarVencimentoBloqueto, List<ProtestoRemessaItem> protestoRemessaItems) {
        AtomicLong sequencialRegistro = new AtomicLong(craComarcaHeaderDTO.getSequencialRegistro());
        AtomicLong sequencialDevedoresNoMesmoTitulo = new AtomicLong(1);
        List<CraComarcaTransacaoDTO> transacoes = new ArrayList<>();
        protestoRemessaItems.forEach(protestoRemessaItem -> {
            String numTitulo = String.format("%s%s", protestoRemessaItem.getExercicioDocumento(), protestoRemessaItem.getDocumento());

            // Each item triggers a fetch of its protest term and a zip, so the remittance size and
            // send time grow with the number of items.
            String imagemDocumentos = findImagemDocumentos(protestoRemessaItem.getProtesto());

            sequencialDevedoresNoMesmoTitulo.set(1);
            transacoes.forEach(transacao -> {
                if (numTitulo.equals(transacao.getNumTitulo())) {
                    sequencialDevedoresNoMesmoTitulo.incrementAndGet();
                } else {
                    sequencialDevedoresNoMesmoTitulo.set(1);
                }
            });

            transacoes.add(CraComarcaTransacaoDTO.from(
                    protestoRemessaItem, imagemDocumentos, craComarcaHeaderDTO.getCodApresentante(), pracaPagamento, entidadeDTO,
                    getDataVencimentoTitulo(usarVencimentoBloqueto, protestoRemessaItem), sequencialDevedoresNoMesmoTitulo.get(), sequencialRegistro.incrementAndGet()));
        });

        return transacoes;
    }

    /**
     * Zips the protest term bytes under the name from createNomeArquivoZip and returns the archive
     * as standard Base64 text for embedding in the XML.
     */
    private String findImagemDocumentos(Protesto protesto) {
        byte[] zip = FileUtils.zipBytes(createNomeArquivoZip(protesto), protestoService.findTermoProtestoS3(protesto));
        return Base64.getEncoder().encodeToString(zip);
    }

    private String createNomeArquivoZip(Protesto protesto) {
        // For example protest 10, entity 2 and exercise 5 give termo-protesto_10_2_5.
        return String.format("termo-protesto_%s_%s_%s", protesto.getProtesto(), protesto.getEntidade(), protesto.getExercicio());
    }

    /**
     * The trailer sequence is the title count plus one header and one trailer, so 3 titles give 5.
     * The balance sums every transaction value from zero, so an empty list gives zero.
     */
    private CraComarcaTraillerDTO createCraComarcaTraillerDTO(CraComarcaHeaderDTO header, List<CraComarcaTransacaoDTO> transacoes) {
        Long qtdeHeaders = 1L;
        Long qtdeTraillers = 1L;
        Long sequencialRegistroTrailler = header.getQtdeTitulosRemessa() + qtdeTraillers + qtdeHeaders;
        BigDecimal somatoriaSaldoTitulo = transacoes.stream()
                .map(CraComarcaTransacaoDTO::getValorTitulo)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        return CraComarcaTraillerDTO.from(header.getNomeApresentante(), header.getCodApresentante(), header.getSomatoriaSeguranca(), sequencialRegistroTrailler, somatoriaSaldoTitulo);
    }

    private EntidadeDTO getInfoEntidadePrincipal() {
        // Fails with a validation error when no principal entity exists, before any comarca is
        // built.
        return entidadeService.getInfoEntidadePrincipal()
                .orElseThrow(() -> new EloValidationException("Não foi possível encontrar a entidade principal"));
    }

    /**
     * Today's count of remittances of type R sets the trailing sequence, so with 2 already sent
     * the name ends in 3. A limit of zero or less disables the check; otherwise reaching the limit
     * is rejected. The name joins B, the presenter code, today in ddMM.yy and the sequence number.
     */
    private String createNomeArquivoRemessa(String codApresentante) {
        LocalDate dataAtual = LocalDate.now();
        String dataNomeArquivo = dataAtual.format(DateTimeFormatter.ofPattern("ddMM.yy"));

        Long qtdRemessaDiaAtual = protestoRemessaService.getQtdRemessaPorData(dataAtual, R);
        Long qtdMaximaRemessaPorDia = parametroGeralService.getParamValueAsLong(ParametroGeralEnum.QTD_MAX_REMESSA_DIA_PROTESTO, MODULO_TRIBUTARIO.getValue());
        Long sequencialArquivo = qtdRemessaDiaAtual + 1;

        if (qtdMaximaRemessaPorDia > 0 && qtdRemessaDiaAtual >= qtdMaximaRemessaPorDia) {
            throw new EloValidationException(
                    String.format("A quantidade máxima de remessas para este tipo já foi atingida para a data atual. Quantidade encontrada: %d remessa(s) enviada(s). Limite por dia: %d remessa(s).",
                            qtdRemessaDiaAtual,
                            qtdMaximaRemessaPorDia));
        }
        return String.format("%s%s%s%d", TIPO_ARQUIVO_REMESSA, codApresentante, dataNomeArquivo, sequencialArquivo);
    }

    private String marshalEnvio(CraRemessaDTO craRemessaDTO) {
        try {
            JAXBContext jaxbContext = JAXBContext.newInstance(CraRemessaDTO.class);
            Marshaller marshaller = jaxbContext.createMarshaller();
            // JAXB_FRAGMENT leaves out the XML declaration, so the string starts directly at the
            // root element; any marshalling error becomes a validation error.
            marshaller.setProperty(Marshaller.JAXB_FRAGMENT, true);
            StringWriter stringWriter = new StringWriter();
            marshaller.marshal(craRemessaDTO, stringWriter);
            return stringWriter.toString();
        } catch (Exception e) {
            throw new EloValidationException("Erro ao converter objeto em XML. " + e.getMessage());
        }
    }

    /**
     * Turns a malformed URL parameter into a validation error before any remote call is made.
     */
    private URL getUrlFrom(String value) {
        try {
            return new URL(value);
        } catch (MalformedURLException mee) {
            throw new EloValidationException("Erro ao converter texto em URL. " + mee.getMessage());
        }
    }

    /**
     * Parses the CRA answer into the report DTO; any parse failure becomes a validation error.
     */
    private CraRelatorioRetornoDTO unmarshalRetorno(String xmlRetorno) {
        try {
            JAXBContext jaxbContext = JAXBContext.newInstance(CraRelatorioRetornoDTO.class);
            Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
            return (CraRelatorioRetornoDTO) unmarshaller.unmarshal(new StringReader(xmlRetorno));
        } catch (Exception e) {
            throw new EloValidationException("Erro ao converter XML de retorno do CRA. " + e.getMessage());
        }
    }

    private void updateProtestoRemessaAfterEnviarRemessa(ProtestoRemessa protestoRemessa, CraRemessaDTO craRemessaDTO, String xmlEnvio, String xmlRetorno) {
        // The send date is read from the first comarca's header in ddMMyyyy, so at least one
        // comarca is required; with no items get(0) throws.
        protestoRemessa.setArqenvData(LocalDate.parse(craRemessaDTO.getComarcas().get(0).getHeader().getDataEnvioRemessa(), DateTimeFormatter.ofPattern("ddMMyyyy")));
        protestoRemessa.setArqenvUsuario(protestoRemessa.getUsuario());
        // The sent XML is stored as bytes in the platform default charset, and the answer stored
        // below may be null when the call failed.
        protestoRemessa.setArqenvArquivo(xmlEnvio.getBytes());
        protestoRemessa.setArqenvArquivonome(craRemessaDTO.getNomeArquivo());
        protestoRemessa.setTotalRegistros(craRemessaDTO.getTotalRegistros());
        protestoRemessa.setXmlRetorno(xmlRetorno);
        protestoRemessaService.save(protestoRemessa, null);
    }

    /**
     * Only comarcas flagged registrosOk are processed. Their municipality code is parsed as a
     * number and looked up among the sent groups through a key built with the IBGE code alone, and
     * the protests of that group are marked GERADO and saved together.
     */
    private void updateProtestosAfterEnviarRemessa(Map<IbgeGroupDTO, List<ProtestoRemessaItem>> protestosByIbge, CraRelatorioRetornoDTO craRelatorioRetornoDTO) {
        if (nonNull(craRelatorioRetornoDTO) && nonNull(craRelatorioRetornoDTO.getComarcas())) {
            craRelatorioRetornoDTO.getComarcas()
                    .stream()
                    .filter(c -> {
                        log.debug("Código de Município: {}, Qtde. Registros: {}, Registros Válidos: {}", c.getCodigoMunicipio(), c.getTotalRegistros(), c.isRegistrosOk());
                        return c.isRegistrosOk();
                    })
                    .map(CraComarcaRetornoDTO::getCodigoMunicipio)
                    .map(Long::parseLong)
                    .forEach(ibge -> {
                        List<Protesto> protestos = protestosByIbge.get(IbgeGroupDTO.builder().ibge(ibge).build())
                                .stream()
                                .map(ProtestoRemessaItem::getProtesto)
                                .collect(Collectors.toList());
                        protestos.forEach(p -> p.setSituacao(GERADO));
                        protestoService.saveAll(protestos);
                    });
        }
    }

    /**
     * Unlike unmarshalRetorno, parse errors are not wrapped and reach the caller as JAXBException.
     */
    private CraRetornoConsultaDTO unmarshalRetornoConsulta(String xmlRetorno) throws JAXBException {
        JAXBContext jaxbContext = JAXBContext.newInstance(CraRetornoConsultaDTO.class);
        Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
        return (CraRetornoConsultaDTO) unmarshaller.unmarshal(new StringReader(xmlRetorno));
    }
}
