/*
 * Serves certidões de dívida ativa (CDA): it reads a CDA with its items and property location,
 * cancels it, lists CDA documents and turns a CDA into a protesto. Printing goes through
 * buildImpressaoCDA, which builds the report request (filter, parameters, subreports) that the
 * report service renders to PDF bytes. saveArquivoUnico stores those bytes and writes the returned
 * id back on the document, and from then on printCertidaoDividaAtiva downloads the stored PDF
 * instead of rendering again. Protesting builds the protesto and its items in createProtesto,
 * which a parameter can block when boletos are not yet due, then numbers and saves it and updates
 * the parcelas.
 */
package br.com.ralronex.tributos.service;

import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.core.rsql.RsqlUtils;
import br.com.ralronex.tributos.domain.DebitoParcelaId;
import br.com.ralronex.tributos.domain.Documento;
import br.com.ralronex.tributos.domain.DocumentoItemDividaAtiva;
import br.com.ralronex.tributos.domain.ParametroGeralEnum;
import br.com.ralronex.tributos.domain.TipoDocumentoEnum;
import br.com.ralronex.tributos.domain.protesto.Protesto;
import br.com.ralronex.tributos.domain.protesto.ProtestoItem;
import br.com.ralronex.tributos.domain.relatorio.Relatorio;
import br.com.ralronex.tributos.dto.ArquivoUnicoSalvarDTO;
import br.com.ralronex.tributos.dto.CadastroImobiliarioLocalizacaoDTO;
import br.com.ralronex.tributos.dto.CertidaoDividaAtivaDTO;
import br.com.ralronex.tributos.dto.DocumentoDTO;
import br.com.ralronex.tributos.dto.DocumentoItemPeticaoDTO;
import br.com.ralronex.tributos.dto.ImprimirRelatorioDTO;
import br.com.ralronex.tributos.dto.SubReportDTO;
import br.com.ralronex.tributos.dto.SubReportItemDTO;
import br.com.ralronex.tributos.dto.cancelamento.CancelamentoDocumentoDTO;
import br.com.ralronex.tributos.dto.dividaativa.DividaAtivaBoletoDebitoDTO;
import br.com.ralronex.tributos.dto.documento.peticao.CdaGeracaoPeticaoDTO;
import br.com.ralronex.tributos.dto.documento.peticao.GeracaoLotePeticaoDTO;
import br.com.ralronex.tributos.exception.CadastroImobiliarioDTOException;
import br.com.ralronex.tributos.report.loader.CertidaoDividaAtivaParamLoader;
import br.com.ralronex.tributos.repository.CertidaoDividaAtivaRepository;
import br.com.ralronex.tributos.security.SecurityUtils;
import br.com.ralronex.tributos.service.ws.AiseRelatorioService;
import br.com.ralronex.unico.client.domain.TipoArquivoEnum;

import com.google.common.collect.Sets;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;

import lombok.AllArgsConstructor;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.server.ResponseStatusException;

@Service
@AllArgsConstructor
public class CertidaoDividaAtivaService {

    private final CadastroImobiliarioService cadastroImobiliarioService;
    private final CertidaoDividaAtivaRepository certidaoDividaAtivaRepository;
    private final CertidaoDividaAtivaParamLoader certidaoDividaAtivaParamLoader;
    private final DocumentoPeticaoService documentoPeticaoService;
    private final DocumentoService documentoService;
    private final ContextService contextService;
    private final AiseRelatorioService aiseRelatorioService;
    private final ArquivoUnicoService arquivoUnicoService;
    private final CertidaoDividaAtivaHistoricoService certidaoDividaAtivaHistoricoService;
    private final ProtestoService protestoService;
    private final DocumentoItemDividaAtivaService documentoItemDividaAtivaService;
    private final DebitoParcelaTributoService debitoParcelaTributoService;
    private final DebitoParcelaService debitoParcelaService;
    private final ParametroGeralService parametroGeralService;

    /**
     * Loads the document and answers 404 when the lookup returns null. Otherwise it builds the DTO
     * with its dívida ativa items and attaches the property location only for an imobiliário
     * cadastro. Last, it groups the items by parcela for the entidade principal from the context.
     */
    public DocumentoDTO findDocumentosDividaAtiva(Long id) {
        Documento documento = documentoService.findOne(id);

        if (Objects.isNull(documento)) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "Documento de dívida ativa não encontrado");
        }

        DocumentoDTO documentoDTO = DocumentoDTO.fromWithDocumentoItemDividaAtivas(documento);

        // A document with no cadastro geral, or one that is not imobiliário, skips the location
        // lookup and leaves the location unset here.
        if (Optional.ofNullable(documento.getCadastroGeral()).isPresent() &&
                documento.getCadastroGeral().getTipoCadastro().isImobiliario()) {
            Optional<CadastroImobiliarioLocalizacaoDTO> cadastroImobiliarioLocalizacaoDTO = Optional.ofNullable(
                            cadastroImobiliarioService.findByTipoCadastroAndCadastroGeral(
                                    documento.getCadastroGeral().getTipoCadastro(),
                                    documento.getCadastroGeral().getCadastroGeral()))
                    .map(CadastroImobiliarioLocalizacaoDTO::from);

            // orElseThrow is called only for its throw on an empty lookup, a 404 through
            // CadastroImobiliarioDTOException, and its result is dropped; once past it, the get()
            // below always has a value.
            cadastroImobiliarioLocalizacaoDTO.orElseThrow
                    (() -> new CadastroImobiliarioDTOException(HttpStatus.NOT_FOUND, "Cadastro Imobiliário não encontrado"));

            documentoDTO.setCadastroImobiliarioLocalizacaoDTO(cadastroImobiliarioLocalizacaoDTO.get());

        }
        // Runs after any location is set, and stores the items grouped by parcela for the entidade
        // principal.
        documentoDTO.setDocumentoDividaAtivaDTO(
                documentoDTO.agruparDocumentosDividaAtivaPorParcela(contextService.getEntidadePrincipal()));
        return documentoDTO;
    }

    public List<CertidaoDividaAtivaDTO> findByDebitoParcela(DebitoParcelaId parcelaId) {
        return certidaoDividaAtivaRepository.findByDebitoParcela(parcelaId);
    }

    /**
     * A CDA already linked to any petição cannot be cancelled, and the error names only the first
     * linked petição and its certidão as documento/exercício pairs. Otherwise the document is
     * cancelled first, and the history entry with the caller's observação is written from the
     * cancelled document that call returns.
     */
    public DocumentoDTO cancelarCda(Long id, CancelamentoDocumentoDTO cancelamentoDocumentoDTO) {
        List<DocumentoItemPeticaoDTO> peticao = documentoPeticaoService.findPeticoesVinculadasComCDA(id);
        if (!peticao.isEmpty()) {
            throw new EloValidationException(
                    String.format("Já existe uma petição %d/%d vinculada com esta Certidão de dívida ativa %d/%d",
                            peticao.get(0).getDocumento(), peticao.get(0).getExercicio(),
                            peticao.get(0).getDocumentoCertidao(), peticao.get(0).getExercicioCertidao()));
        }

        Documento documento =
                documentoService.cancelarDocumento(id, cancelamentoDocumentoDTO);

        certidaoDividaAtivaHistoricoService.salvaHistoricoOperacaoCancelamento(documento,
                cancelamentoDocumentoDTO.getObservacao());

        return DocumentoDTO.from(documento);
    }

    /**
     * Report id, module and type come from the relatório of the document's tipo. A null document,
     * or a tipo with no relatório, answers 404. The same filter drives the main report and every
     * subreport.
     */
    public ImprimirRelatorioDTO buildImpressaoCDA(Documento documento) {

        if (Objects.isNull(documento)) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "Documento de dívida ativa não encontrado");
        }

        Relatorio relatorio = documento.getDocumentoTipo().getRelatorio();

        if (Objects.isNull(relatorio)) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "Relatório não encontrado");
        }

        ImprimirRelatorioDTO dto = new ImprimirRelatorioDTO();
        dto.setRelatorio(relatorio.getId().getRelatorio());
        dto.setModulo(relatorio.getId().getModulo());
        dto.setTipoRelatorioFromEnum(relatorio.getId().getTipoRelatorio());
        // Example: exercício 9 and documento 37 give the filter " td.Exercicio = 9 and
        // td.Documento = 37".
        dto.setFiltro(String.format(" td.Exercicio = %d and td.Documento = %d", documento.getExercicio(),
                documento.getDocumento()));
        dto.setListParametros(certidaoDividaAtivaParamLoader.load(documento.getExercicio()));
        // Sets one environment variable, TabelaCDADebito=tribdocumentoitemdividaativa, ending in
        // the platform line separator from %n.
        dto.setListVariaveisAmbienteTela(String.format("TabelaCDADebito=%s%n", "tribdocumentoitemdividaativa"));
        dto.setSubReports(createSubReportImprimirCDA(dto.getFiltro()));

        return dto;
    }

    /**
     * Renders the CDA to PDF, stores it through the arquivo único service and saves the returned
     * id on the document, so later prints download it. A null lookup result is caught by
     * buildImpressaoCDA as a 404 before anything is stored.
     */
    public Long saveArquivoUnico(Long id) {
        Documento documento = documentoService.findOne(id);
        ArquivoUnicoSalvarDTO arquivoUnicoSalvarDTO = buildSalvarArquivoUnicoCDA(documento);
        Long idArquivoUnico = arquivoUnicoService.salvarPDF(arquivoUnicoSalvarDTO);
        documento.setIdArquivoUnico(idArquivoUnico);
        documentoService.save(documento, null);
        return idArquivoUnico;
    }

    /**
     * Example: document id 42 yields directory /cdas and file name certidao_divida_ativa_42.pdf,
     * typed CERTIDAO_DIVIDA_ATIVA and holding the bytes rendered from buildImpressaoCDA's request.
     */
    public ArquivoUnicoSalvarDTO buildSalvarArquivoUnicoCDA(Documento documento) {
        ImprimirRelatorioDTO imprimirRelatorioDTO = buildImpressaoCDA(documento);
        byte[] relatorio = aiseRelatorioService.imprimirRelatorioGenerico(imprimirRelatorioDTO);

        ArquivoUnicoSalvarDTO arquivoUnicoSalvarDTO = new ArquivoUnicoSalvarDTO();
        arquivoUnicoSalvarDTO.setContent(relatorio);
        arquivoUnicoSalvarDTO.setTipoArquivo(TipoArquivoEnum.CERTIDAO_DIVIDA_ATIVA);
        arquivoUnicoSalvarDTO.setDiretorio("/cdas");
        arquivoUnicoSalvarDTO.setFileName("certidao_divida_ativa_" + documento.getId() + ".pdf");
        return arquivoUnicoSalvarDTO;
    }

    /**
     * Eight subreports share the main filter, and they go into a HashSet, so no order among them
     * is kept. Three of them get the filter with td. rewritten, so " td.Exercicio = 9 ..." becomes
     * " a.Exercicio = 9 ...".
     */
    private SubReportDTO createSubReportImprimirCDA(String filtro) {
        SubReportDTO subReportDTO = new SubReportDTO();
        subReportDTO.setItems(Sets.newHashSet(
                new SubReportItemDTO("Debitos", filtro),
                new SubReportItemDTO("Sócios", filtro),
                new SubReportItemDTO("Proprietarios", filtro),
                new SubReportItemDTO("DevedorSolidario", filtro),
                new SubReportItemDTO("TotalDebitosCDA", filtro.replaceAll("td.", "a.")),
                new SubReportItemDTO("CertidaoDividaAtivaProprietarios", filtro),
                new SubReportItemDTO("VALOREXTENSO", filtro.replaceAll("td.", "a.")),
                new SubReportItemDTO("NaturezaFundamento", filtro.replaceAll("td.", "a."))
        ));
        return subReportDTO;
    }

    /**
     * Always restricts the search to CDA documents. A caller's search is parsed on its own and
     * ANDed, so its or-clauses cannot widen the result past the tipo filter.
     */
    public Page<DocumentoDTO> getDocumentos(Optional<String> search, Pageable pageable) {
        String searchFilter =
                String.format("tipoDocumento == %d", TipoDocumentoEnum.CERTIDAO_DIVIDA_ATIVA.getCodigo());

        Specification<Documento> specification = RsqlUtils.createSpecFrom(documentoService.getEm(), Documento.class, searchFilter);
        if (search.isPresent()) {
            specification = specification.and(RsqlUtils.createSpecFrom(documentoService.getEm(), Documento.class, search.get()));
        }

        // Paging and sorting come from pageable over the combined specification, and only the page
        // content is mapped to DocumentoDTO.
        return documentoService.getRepository().findAll(specification, pageable).map(DocumentoDTO::from);
    }

    public List<CdaGeracaoPeticaoDTO> findCdaGeracaoPeticao(GeracaoLotePeticaoDTO geracaoLotePeticaoDTO) {
        return certidaoDividaAtivaRepository.findCdaGeracaoPeticao(geracaoLotePeticaoDTO, contextService.getEntidadePrincipal());
    }

    /**
     * Answers 404 for a null lookup result, then delegates to the overload that takes the
     * document.
     */
    public byte[] printCertidaoDividaAtiva(Long id) {
        Documento documento = documentoService.findOne(id);
        if (Objects.isNull(documento)) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "Documento de dívida ativa não encontrado");
        }
        return printCertidaoDividaAtiva(documento);
    }

    /**
     * Without a stored arquivo único id, the PDF is rendered on every call and is not stored, and
     * a null rendering answers 400. With an id, the stored PDF is downloaded and no report is
     * rendered.
     */
    public byte[] printCertidaoDividaAtiva(Documento documento) {

        if (Objects.isNull(documento.getIdArquivoUnico())) {
            ImprimirRelatorioDTO imprimirRelatorioDTO = buildImpressaoCDA(documento);
            byte[] arquivo = aiseRelatorioService.imprimirRelatorioGenerico(imprimirRelatorioDTO);

            if (Objects.isNull(arquivo)) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "O relatório está inválido");
            }

            return arquivo;
        }


        return arquivoUnicoService.baixarPDF(documento.getIdArquivoUnico());
    }

    /**
     * The exercício from the context is used both to build the protesto and to ask
     * findNextProtesto for its number. The number is set before saving, and the parcelas are
     * updated only after the save. A CDA already protested, or one blocked by boletos not yet due,
     * fails in createProtesto before any of this.
     */
    public Protesto protestarCda(Long idCda) {
        Long exercicio = contextService.getExercicioAtual();

        Protesto protesto = createProtesto(idCda, exercicio);
        Long numeroProtesto = protestoService.findNextProtesto(exercicio);
        protesto.setProtesto(numeroProtesto);
        Protesto protestoSalvo = protestoService.save(protesto, null);
        debitoParcelaService.updateParcelaProtesto(protesto.getDocumento(), protesto.getId(), null);
        return protestoSalvo;
    }

    /**
     * Builds an unsaved protesto with one item per dívida ativa item, in the order the items are
     * returned. A CDA that already has a protesto is rejected, and the boleto check runs before
     * anything is built.
     */
    public Protesto createProtesto(Long idCda, Long exercicio) {
        Documento documento = documentoService.findOne(idCda);
        Optional<Protesto> protestoGerado = protestoService.findByDocumento(documento);

        if (protestoGerado.isPresent()) {
            throw new EloValidationException(String.format("CDA %d/%d com id %d já está protestado",
                    documento.getDocumento(), documento.getExercicio(), documento.getId()));
        }

        List<DocumentoItemDividaAtiva> documentoItemDividaAtivas =
                documentoItemDividaAtivaService.findByDocumentoId(documento.getId());
        validaSeTemBoletoVencido(documentoItemDividaAtivas);
        Long entidade = contextService.getEntidadePrincipal();
        Protesto protesto = Protesto.from(documento, exercicio, entidade, SecurityUtils.getUserAise());
        // The counter starts at 0 and incrementAndGet runs once per item, so three items get
        // sequences 1, 2 and 3. An AtomicLong serves as a counter the lambda can change. An empty
        // item list adds no items.
        AtomicLong sequencia = new AtomicLong();

        documentoItemDividaAtivas.forEach(cda -> {
            ProtestoItem protestoItem = ProtestoItem.from(protesto, cda, documento);
            protestoItem.getId().setSequencia(sequencia.incrementAndGet());
            protesto.getProtestoItems().add(protestoItem);
        });

        return protesto;
    }

    /**
     * Runs only when the BLOQUEIA_PROTESTO_BOLETO_A_VENCER parameter is true. For each item it
     * asks for the boletos of the item's document that are not yet due as of today, and it throws
     * on the first item that has any, so later items are not checked.
     */
    private void validaSeTemBoletoVencido(final List<DocumentoItemDividaAtiva> dividaAtivas) {
        boolean bloqueiaGeracaoProtesto = parametroGeralService.getParamValueAsBoolean(ParametroGeralEnum.BLOQUEIA_PROTESTO_BOLETO_A_VENCER);

        if (bloqueiaGeracaoProtesto) {
            dividaAtivas.forEach(cda -> {
                final List<DividaAtivaBoletoDebitoDTO> boletosNaoVencido = debitoParcelaTributoService.findBoletosNaoVencidosDividaAtiva(
                        cda.getDocumento().getExercicio(),
                        cda.getDocumento().getEntidade(),
                        cda.getDocumento().getTipoDocumento(),
                        cda.getDocumento().getDocumento(),
                        LocalDate.now());

                // Each boleto is listed as bloqueto/exercício, joined by commas: boletos 15 and 16
                // of exercício 7 give "Os seguintes boletos não estão vencidos: 15/7,16/7".
                if (CollectionUtils.isNotEmpty(boletosNaoVencido)) {
                    String erroBoletoNaoVencido = "Os seguintes boletos não estão vencidos: ";
                    final List<String> boletosNaoVencidos = new ArrayList<>();
                    boletosNaoVencido.forEach(boleto -> {
                        boletosNaoVencidos.add(boleto.getBloqueto().toString() + "/" + boleto.getExercicio().toString());
                    });

                    erroBoletoNaoVencido += String.join(",", boletosNaoVencidos);
                    throw new EloValidationException(erroBoletoNaoVencido);
                }
            });
        }


    }
}
