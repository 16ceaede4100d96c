/*
 * Builds one PDF per selected protest record that has no stored file id yet, and uploads it. The
 * PDF joins the protest term report, the debt certificate printed after its items are updated, and
 * each generated payment slip. agruparDocumentoEnvioCRA drives the flow and calls the private
 * helpers in that order. The surcharge lists are built once and shared by every protest in a call.
 * Both the certificate update and slip generation use the last day of the current month as their
 * reference date.
 */
package br.com.ralronex.tributos.service.documento;

import br.com.ralronex.arquivos.client.ArquivoClient;
import br.com.ralronex.arquivos.domain.Arquivo;
import br.com.ralronex.arquivos.domain.request.ArquivoNovoRequest;
import br.com.ralronex.arquivos.domain.support.ContentType;
import br.com.ralronex.arquivos.domain.support.Tenant;
import br.com.ralronex.console.dto.Modulo;
import br.com.ralronex.core.enumerable.common.ModuloEnum;
import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.multitenant.filter.TenantContextHolder;
import br.com.ralronex.tributos.domain.Bloqueto;
import br.com.ralronex.tributos.domain.Cidade;
import br.com.ralronex.tributos.domain.Documento;
import br.com.ralronex.tributos.domain.Entidade;
import br.com.ralronex.tributos.domain.OrigemEmissao;
import br.com.ralronex.tributos.domain.ParametroGeralEnum;
import br.com.ralronex.tributos.domain.TipoBloqueto;
import br.com.ralronex.tributos.domain.protesto.Protesto;
import br.com.ralronex.tributos.domain.relatorio.Relatorio;
import br.com.ralronex.tributos.domain.relatorio.RelatorioPK;
import br.com.ralronex.tributos.domain.relatorio.TipoRelatorio;
import br.com.ralronex.tributos.dto.DebitoParcelaDTO;
import br.com.ralronex.tributos.dto.GeraBoletoDTO;
import br.com.ralronex.tributos.dto.ImpressaoDTO;
import br.com.ralronex.tributos.dto.ImprimirRelatorioDTO;
import br.com.ralronex.tributos.dto.ListasNecessariasCalculaAcrescimoDTO;
import br.com.ralronex.tributos.dto.ProtestoDTO;
import br.com.ralronex.tributos.dto.SubReportDTO;
import br.com.ralronex.tributos.dto.SubReportItemDTO;
import br.com.ralronex.tributos.dto.documento.cda.AtualizaItensParcelasDTO;
import br.com.ralronex.tributos.repository.EntidadeRepository;
import br.com.ralronex.tributos.repository.ProtestoRepository;
import br.com.ralronex.tributos.service.CertidaoDividaAtivaService;
import br.com.ralronex.tributos.service.DocumentoItemDividaAtivaService;
import br.com.ralronex.tributos.service.GeraBoletoService;
import br.com.ralronex.tributos.service.ParametroGeralService;
import br.com.ralronex.tributos.service.ProtestoService;
import br.com.ralronex.tributos.service.RelatorioService;
import br.com.ralronex.tributos.service.acrescimo.calculo.CalculoAcrescimoService;
import br.com.ralronex.tributos.service.resolvers.ResolversHandler;
import br.com.ralronex.tributos.service.ws.AisePdfService;
import br.com.ralronex.tributos.service.ws.AiseRelatorioService;
import br.com.ralronex.tributos.util.LongUtils;

import com.google.common.collect.Sets;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang.StringUtils;
import org.apache.pdfbox.multipdf.PDFMergerUtility;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.tomcat.util.http.fileupload.ByteArrayOutputStream;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.server.ResponseStatusException;

@Service
@RequiredArgsConstructor
public class DocumentoProtestoService {

    private final AiseRelatorioService aiseRelatorioService;
    private final EntidadeRepository entidadeRepository;
    private final ParametroGeralService parametroGeralService;
    private final RelatorioService relatorioService;
    private final CertidaoDividaAtivaService certidaoDividaAtivaService;
    private final DocumentoItemDividaAtivaService documentoItemDividaAtivaService;
    private final CalculoAcrescimoService calculoAcrescimoService;
    private final ProtestoService protestoService;
    private final GeraBoletoService geraBoletoService;
    private final AisePdfService aisePdfService;
    private final ResolversHandler resolversHandler;
    private final ProtestoRepository protestoRepository;

    /**
     * Each report parameter is one "name=value" line ended by the platform line separator, so
     * "PCidade" with city X becomes "PCidade=X" plus a newline.
     */
    private static final String PARAM_FORMAT = "%s=%s%n";

    /**
     * Processes the protests one at a time, and any exception stops the remaining ones. Each
     * protest handled in full ends with its uploaded file id saved on the record.
     */
    public void agruparDocumentoEnvioCRA(List<ProtestoDTO> protestosDTO) throws IOException {
        // Only the ids are taken from the DTOs, and the entities are reloaded so the file id can
        // be set and saved on them. Under the Spring Data contract, ids with no row are skipped
        // without error.
        List<Protesto> protestos = new ArrayList<>(protestoRepository.findAllById(protestosDTO.stream().map(ProtestoDTO::getId).collect(Collectors.toList())));

        // Built once here rather than per protest, then passed to every certificate update in the
        // loop.
        ListasNecessariasCalculaAcrescimoDTO listas = calculoAcrescimoService.createNecessariasCalculaAcrescimo();

        for (Protesto protesto : protestos) {

            // A protest that already holds a file id is skipped, so repeating a call does not
            // upload a second file for it.
            if (Objects.isNull(protesto.getIdTermoProtestoS3())) {
                // Pages are appended in a fixed order: term report, then certificate, then slips.
                // The in-memory document is closed by try-with-resources once the upload is done.
                try (PDDocument document = new PDDocument()) {

                byte[] termoProtesto = printTermoProtesto(protesto.getDocumento());
                mergeInfoToDocument(document, termoProtesto);

                // The certificate is printed from the Documento returned by the update, not from
                // the one loaded with the protest.
                Documento cda = updateValoresCda(protesto.getDocumento(), listas);
                byte[] certidaoDividaAtivaInfo = certidaoDividaAtivaService.printCertidaoDividaAtiva(cda);
                mergeInfoToDocument(document, certidaoDividaAtivaInfo);

                List<Bloqueto> boletos = createBloqueto(protesto);

                // A null or empty slip list raises an exception, so no file is uploaded or saved
                // for this protest.
                if (Objects.isNull(boletos) || boletos.isEmpty()) {
                    throw new EloValidationException("Erro ao gerar boleto");
                }

                for (Bloqueto boleto : boletos) {
                    // The slip PDF is looked up by its number and exercise, and the returned URL
                    // is then read in full.
                    ImpressaoDTO impressaoDTO = ImpressaoDTO.from(aisePdfService.fetchBloquetoByExercicio(boleto.getBloqueto(), boleto.getExercicioBloqueto()));
                    byte[] infoBoleto;

                    try (InputStream inputBoletoDoTermo = new URL(impressaoDTO.getUrl()).openStream()) {
                        infoBoleto = inputBoletoDoTermo.readAllBytes();
                    }

                    mergeInfoToDocument(document, infoBoleto);
                }

                // The PDF is fully serialized to memory before upload, so the stream passed to the
                // file request holds a complete document.
                try (InputStream fileStream = saveDocument(document)) {
                    ArquivoNovoRequest arquivoNovoRequest = createNewFileRequest(protesto.getId(), fileStream);
                    Arquivo arquivo = resolveArquivoClient().criarArquivo(arquivoNovoRequest);
                    // The id returned by the file service is what later makes the check above skip
                    // this protest.
                    protesto.setIdTermoProtestoS3(arquivo.getId());
                    protestoService.save(protesto, null);
                }
                }
            }
        }
    }

    /**
     * Fails with 400 when the report service returns null, so callers always get non-null bytes.
     */
    public byte[] printTermoProtesto(Documento documento) {
        ImprimirRelatorioDTO imprimirRelatorioDTO = buildImpressaoTermoProtesto(documento);
        byte[] arquivo = aiseRelatorioService.imprimirRelatorioGenerico(imprimirRelatorioDTO);

        if (Objects.isNull(arquivo)) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "O relatório está inválido");
        }

        return arquivo;
    }

    /**
     * Recomputes the certificate items as of the last day of the current month, using the shared
     * surcharge lists.
     */
    private Documento updateValoresCda(Documento documento, ListasNecessariasCalculaAcrescimoDTO listas) {
        Long id = documento.getId();
        LocalDate dataReferencia = getUltimoDiaDoMes(LocalDate.now());
        AtualizaItensParcelasDTO atualizaItensParcelasDTO = AtualizaItensParcelasDTO.from(documento, dataReferencia);
        return documentoItemDividaAtivaService.atualizaItensParcelas(id, atualizaItensParcelasDTO, listas);
    }

    /**
     * Requests grouped slips for every distinct debt and parcel pair on the protest's certificate,
     * with constituted-only filtering turned off.
     */
    private List<Bloqueto> createBloqueto(Protesto protesto) {
        GeraBoletoDTO geraBoletoDTO = new GeraBoletoDTO();
        geraBoletoDTO.setDataReferencia(getUltimoDiaDoMes(LocalDate.now()));
        geraBoletoDTO.setOrigemEmissao(OrigemEmissao.AISE_WEB);
        geraBoletoDTO.setTipoBoleto(TipoBloqueto.AGRUPADO);
        geraBoletoDTO.setSomenteConstituidos(Boolean.FALSE);
        geraBoletoDTO.setDebitos(buildDebitoParcelaDTOS(protesto));

        return geraBoletoService.geraBoleto(geraBoletoDTO);
    }

    /**
     * Fails with 404 when the document is null or the configured report row is missing. Fails with
     * a validation error when either parameter is unset.
     */
    private ImprimirRelatorioDTO buildImpressaoTermoProtesto(Documento documento) {
        if (Objects.isNull(documento)) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "Documento não encontrado");
        }

        Long relatorioTermoProtesto = parametroGeralService.getParamValueAsLong(ParametroGeralEnum.RELATORIO_TERMO_PROTESTO, ModuloEnum.MODULO_TRIBUTARIO.getValue());
        String tipoRelatorioTermoProtesto = parametroGeralService.getParamValueAsString(ParametroGeralEnum.TIPO_RELATORIO_TERMO_PROTESTO, ModuloEnum.MODULO_TRIBUTARIO.getValue());

        // The report id must be non-null and non-zero, and the type must be non-empty. Otherwise
        // the else branch throws.
        if (!LongUtils.isNullOrZero(relatorioTermoProtesto) && !StringUtils.isEmpty(tipoRelatorioTermoProtesto)) {
            Relatorio relatorio = relatorioService.findOne(RelatorioPK.from(ModuloEnum.MODULO_TRIBUTARIO.getValue(), TipoRelatorio.fromValue(tipoRelatorioTermoProtesto), relatorioTermoProtesto.intValue()));

            if (Objects.isNull(relatorio)) {
                throw new ResponseStatusException(HttpStatus.NOT_FOUND, "Relatório não encontrado");
            }

            Entidade entidadeprincipal = entidadeRepository.findByEntidadeprincipal();
            String unidadeFederacaoDescr = entidadeRepository.findDescricaoUfEntidadeprincipal();

            // Four parameter lines are concatenated in order: entity name, document exercise,
            // state description and city description.
            String parametro = String.format(PARAM_FORMAT, "PNomeEntidade", entidadeprincipal.getNome())
                    .concat(String.format(PARAM_FORMAT, "PExercicio", documento.getExercicio()))
                    .concat(String.format(PARAM_FORMAT, "PDescUF", unidadeFederacaoDescr))
                    .concat(String.format(PARAM_FORMAT, "PCidade", getCidadeDescricao(entidadeprincipal.getCidade())));

            ImprimirRelatorioDTO dto = new ImprimirRelatorioDTO();
            dto.setRelatorio(relatorio.getId().getRelatorio());
            dto.setModulo(relatorio.getId().getModulo());
            dto.setTipoRelatorioFromEnum(relatorio.getId().getTipoRelatorio());
            // The filter selects the document by its exercise, number and type. The same text is
            // stored on the DTO and then read back for the sub-reports.
            dto.setFiltro(String.format(" DOC.Exercicio = %d and DOC.Documento = %d and DOC.TipoDocumento = %d ", documento.getExercicio(), documento.getDocumento(), documento.getTipoDocumento()));
            dto.setSubReports(createSubReportDTO(dto.getFiltro()));
            dto.setListParametros(parametro);

            return dto;
        } else {
            throw new EloValidationException("Relatório termo protesto e Tipo Relatório termo protesto não configurado");
        }
    }

    /**
     * A null city becomes an empty string, so the PCidade line is still sent, just with no value.
     */
    private String getCidadeDescricao(Cidade cidade) {
        if (Optional.ofNullable(cidade).isEmpty()){
            return "";
        }

        return cidade.getDescricao();
    }

    /**
     * The header sub-report gets an empty filter and the two protest sub-reports share the main
     * filter. Because the items sit in a HashSet, their order is not kept.
     */
    private SubReportDTO createSubReportDTO(String filtro) {
        SubReportDTO subReportDTO = new SubReportDTO();

        subReportDTO.setItems(Sets.newHashSet(new SubReportItemDTO("Cabecalho", ""),
                new SubReportItemDTO("ProtestoTermo", filtro),
                new SubReportItemDTO("ProtestoProprietario", filtro)));
        return subReportDTO;
    }

    /**
     * Any exception from loading or appending is rethrown as an IOException that keeps only the
     * original message text.
     */
    private void mergeInfoToDocument(PDDocument document, byte[] infoToAppendDocumento) throws IOException {
        try {
            PDFMergerUtility pdfMerge = new PDFMergerUtility();
            appendInfoToDocument(document, pdfMerge, infoToAppendDocumento);

        } catch (Exception ex) {
            throw new IOException(String.format("Erro ao juntar documentos. %s", ex.getMessage()));
        }
    }

    /**
     * appendDocument copies the pages of the loaded PDF into the target. The source is then closed
     * by try-with-resources.
     */
    private void appendInfoToDocument(PDDocument document, PDFMergerUtility pdfMerge, byte[] info) throws IOException {
        try (PDDocument pdfDocument = PDDocument.load(info)) {
            pdfMerge.appendDocument(document, pdfDocument);
        }
    }

    /**
     * Keeps year and month and moves to the month's last day. Any day of a 30-day month maps to
     * day 30, and any day of a leap-year February maps to day 29.
     */
    private LocalDate getUltimoDiaDoMes(LocalDate data) {
        YearMonth yearMonth = YearMonth.from(data);
        int ultimoDia = yearMonth.lengthOfMonth();

        return data.withDayOfMonth(ultimoDia);
    }

    /**
     * Each certificate item yields a pair of debt id and parcel. distinct relies on
     * DebitoParcelaDTO's equals, so items with the same pair become one entry.
     */
    private List<DebitoParcelaDTO> buildDebitoParcelaDTOS(Protesto protesto) {
        return protesto.getDocumento().getDocumentoItemDividaAtivas()
                .stream()
                .map(dida -> DebitoParcelaDTO.from(dida.getDebito().getId(), dida.getParcela()))
                .distinct()
                .collect(Collectors.toList());
    }

    /**
     * toByteArray copies the buffer, so the returned stream stays readable after the output stream
     * is closed.
     */
    private InputStream saveDocument(PDDocument document) throws IOException {
        try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
            document.save(byteArrayOutputStream);
            return new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
        }
    }

    /**
     * The name has minute resolution, so protest id 42 saved at 14:05 ends in "_42_" followed by
     * the date and "1405".
     */
    private ArquivoNovoRequest createNewFileRequest(Long idProtesto, InputStream inputStream) {
        String nomeArquivo = String.format("Protesto_CDA_CRA_%d_%s", idProtesto,
                LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmm")));

        // The tenant comes from the current thread's context, so this must run where a tenant id
        // has been set.
        return ArquivoNovoRequest.builder(Tenant.create(TenantContextHolder.getCurrentTenantId()), Modulo.OXY_TRIBUTOS)
                .fileName(nomeArquivo)
                .content(inputStream)
                .contentType(ContentType.APPLICATION_PDF)
                .build();
    }

    /**
     * The client is resolved again for each upload rather than kept in a field.
     */
    private ArquivoClient resolveArquivoClient() {
        return resolversHandler.getArquivoClientMinio();
    }

}
