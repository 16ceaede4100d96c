/*
 * Builds one PDF from a petition and the debt certificates attached to it, uploads that PDF
 * through a file client, and sends a summary of the petition and its certificates to the
 * Procuradoria service. agruparArquivoPeticaoLoteCda runs the whole path: it checks that the Feign
 * client is present and rejects a petition already sent. It then prints and merges the petition
 * and each certificate into one in-memory PDDocument and uploads the result. Finally it builds the
 * request around the stored file's id and sets the sent flag only when the response carries a
 * petition id.
 */
package br.com.ralronex.tributos.service.documento;

import br.com.ralronex.arquivos.client.ArquivoClient;
import br.com.ralronex.arquivos.domain.Arquivo;
import br.com.ralronex.arquivos.domain.request.ArquivoNovoRequest;
import br.com.ralronex.arquivos.domain.support.ContentType;
import br.com.ralronex.arquivos.domain.support.Tenant;
import br.com.ralronex.console.dto.Modulo;
import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.multitenant.filter.TenantContextHolder;
import br.com.ralronex.procuradoria.client.feign.EnviaPeticaoProcuradoriaFeignClient;
import br.com.ralronex.procuradoria.dto.CertidaoProcuradoriaDTO;
import br.com.ralronex.procuradoria.dto.PeticaoProcuradoriaDTO;
import br.com.ralronex.procuradoria.dto.PeticaoProcuradoriaRequestDTO;
import br.com.ralronex.procuradoria.dto.PeticaoProcuradoriaResponseDTO;
import br.com.ralronex.tributos.domain.Documento;
import br.com.ralronex.tributos.domain.DocumentoItemDividaAtiva;
import br.com.ralronex.tributos.service.CertidaoDividaAtivaService;
import br.com.ralronex.tributos.service.DocumentoService;
import br.com.ralronex.tributos.service.documento.peticao.LotePeticaoService;
import br.com.ralronex.tributos.service.exception.EnvioArquivoProcuradoriaException;
import br.com.ralronex.tributos.service.resolvers.ResolversHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.apache.pdfbox.multipdf.PDFMergerUtility;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.tomcat.util.http.fileupload.ByteArrayOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class EnviarPeticaoService {

    private static final Logger LOGGER = LoggerFactory.getLogger(EnviarPeticaoService.class);

    private final CertidaoDividaAtivaService certidaoDividaAtivaService;
    private final LotePeticaoService lotePeticaoService;
    private final DocumentoService documentoService;
    private final ResolversHandler resolversHandler;
    /**
     * The service can be built without this client, so every use goes through the Optional, and
     * the public method refuses to run when it is empty.
     */
    private final Optional<EnviaPeticaoProcuradoriaFeignClient> enviaPeticaoProcuradoriaFeignClient;

    /**
     * EnvioArquivoProcuradoriaException, such as the already-sent rejection below, propagates to
     * the caller without marking this transaction for rollback.
     */
    @Transactional(noRollbackFor = EnvioArquivoProcuradoriaException.class)
    public Documento agruparArquivoPeticaoLoteCda(Long idPeticao) throws IOException {

        if (enviaPeticaoProcuradoriaFeignClient.isEmpty()) {
            throw new EloValidationException("O client de envio de petição do procuradoria não está disponivel no ambiente onpremise.");
        }

        Documento documento = documentoService.findOne(idPeticao);

        // This check runs before any printing, so a petition already flagged as sent costs no PDF
        // work or upload.
        if (documento.getEnviadoProcuradoria()) {
            throw new EnvioArquivoProcuradoriaException(String.format("A Petição %d já foi enviado para Procuradoria!", idPeticao));
        }

        // This single document collects the pages of every printed PDF. The catch below closes it
        // on failure, and saveDocument closes it on success.
        PDDocument document = new PDDocument();
        InputStream fileStream;
        try {
            LOGGER.info("Iniciando impressão do documento da Petição: {}", idPeticao);
            byte[] peticaoInfo = lotePeticaoService.printPeticao(idPeticao);
            mergeInfoToDocument(document, peticaoInfo);

            LOGGER.info("Iniciando impressão do documento das CDA da Petição: {}", idPeticao);
            // Pages go in a fixed order: the petition first, then each certificate in the
            // iteration order of this collection.
            for(Documento documentoCda: documento.getCertidoesDividaAtivaPeticao()){
                byte[] certidaoDividaAtivaInfo = certidaoDividaAtivaService
                        .printCertidaoDividaAtiva(documentoCda.getId_2());
                mergeInfoToDocument(document, certidaoDividaAtivaInfo);
            }

            // Past this point the PDF exists only as bytes behind fileStream, because saveDocument
            // has already closed the PDDocument.
            fileStream = saveDocument(document);
        } catch (IOException | RuntimeException e) {
            document.close();
            throw e;
        }

        ArquivoNovoRequest arquivoNovoRequest = createNewFileRequest(idPeticao, fileStream);

        LOGGER.info("Salvando arquivo agrupado no S3");

        // The upload must come before the request is built, since the request carries the id of
        // the stored file.
        Arquivo arquivo = resolveArquivoClient().criarArquivo(arquivoNovoRequest);

        PeticaoProcuradoriaRequestDTO peticaoProcuradoriaRequestDTO = createBodyRequestArquivoAgrupado(documento, arquivo);

        LOGGER.info("Enviando arquivo para o sistema de Procuradoria.");

        // The Optional was checked as non-empty at the start of the method.
        PeticaoProcuradoriaResponseDTO peticaoProcuradoriaResponseDTO = enviaPeticaoProcuradoriaFeignClient.get().saveArquivoPeticaoCdaAgrupado(peticaoProcuradoriaRequestDTO);
        // Only marks as sent once the Procuradoria system returns an id for the petition
        if (Objects.nonNull(peticaoProcuradoriaResponseDTO) && Objects.nonNull(peticaoProcuradoriaResponseDTO.getIdPeticaoProcuradoria())) {
            // If the response or its id is null, the flag stays unchanged and the same petition is
            // not blocked by the already-sent check on a later call.
            documento.setEnviadoProcuradoria(Boolean.TRUE);
            documentoService.save(documento, null);
        }

        return documento;
    }

    /**
     * Copies header fields of the petition and maps each attached certificate to a
     * CertidaoProcuradoriaDTO whose valor is the sum from getValorItemCdaTotal.
     */
    private PeticaoProcuradoriaRequestDTO createBodyRequestArquivoAgrupado(Documento documento, Arquivo arquivo){

        PeticaoProcuradoriaDTO peticaoProcuradoriaDTO = new PeticaoProcuradoriaDTO();
        peticaoProcuradoriaDTO.setDocumento(documento.getDocumento());
        peticaoProcuradoriaDTO.setExercicio(documento.getExercicio());
        peticaoProcuradoriaDTO.setDataEmissao(documento.getDataEmissao());
        peticaoProcuradoriaDTO.setIdArquivoS3(arquivo.getId().toString());
        peticaoProcuradoriaDTO.setIdPessoaUnico(documento.getPessoa().getIdUnico());

        peticaoProcuradoriaDTO.setCertidaoDividaAtivaDTO(documento.getCertidoesDividaAtivaPeticao()
                        .stream().map(documentoCda -> {

                            CertidaoProcuradoriaDTO certidaoProcuradoriaDTO = new CertidaoProcuradoriaDTO();
                            certidaoProcuradoriaDTO.setDocumento(documentoCda.getDocumento());
                            certidaoProcuradoriaDTO.setExercicio(documentoCda.getExercicio());
                            certidaoProcuradoriaDTO.setDataEmissao(documentoCda.getDataEmissao());
                            certidaoProcuradoriaDTO.setValor(getValorItemCdaTotal(documentoCda));
                            certidaoProcuradoriaDTO.setTipoCadastro(documentoCda.getTipoCadastro().getValue());
                            certidaoProcuradoriaDTO.setCadastroGeral(documentoCda.getCadastroGeral().getCadastroGeral());
                            return certidaoProcuradoriaDTO;

                        }).collect(Collectors.toList()));

        PeticaoProcuradoriaRequestDTO peticaoProcuradoriaRequestDTO = new PeticaoProcuradoriaRequestDTO();
        peticaoProcuradoriaRequestDTO.setPeticaoProcuradoriaDTO(peticaoProcuradoriaDTO);

        return peticaoProcuradoriaRequestDTO;

    }

    /**
     * A new merger is created for each append, so no merge state is carried between calls.
     */
    private void mergeInfoToDocument(PDDocument document, byte[] infoToAppendDocumento) throws IOException {

        PDFMergerUtility pdfMerge = new PDFMergerUtility();

        appendInfoToDocument(document, pdfMerge, infoToAppendDocumento);
    }

    private void appendInfoToDocument(PDDocument document, PDFMergerUtility pdfMerge, byte[] info) throws IOException {

        // The bytes must parse as a PDF, or load throws IOException, which the caller's catch
        // handles by closing the target document. The loaded source is closed once its pages have
        // been appended.
        try (PDDocument pdfDocument = PDDocument.load(info)) {
            pdfMerge.appendDocument(document, pdfDocument);
        }
    }

    /**
     * The whole PDF is held in memory, first in the output buffer and then in the array that backs
     * the returned stream.
     */
    private InputStream saveDocument(PDDocument document) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        document.save(byteArrayOutputStream);
        document.close();
        return new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
    }

    private ArquivoNovoRequest createNewFileRequest(Long idPeticao, InputStream inputStream) {

        // For petition 42 the name is Peticao_CDA_Procuradoria_42_ followed by a 12-digit
        // year-to-minute stamp and no extension, so two uploads of one petition within the same
        // minute get the same name.
        String nomeArquivo = String.format("Peticao_CDA_Procuradoria_%d_%s",
                idPeticao,
                LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmm")));

        // The tenant is read from the tenant context current when this method runs.
        ArquivoNovoRequest arquivoNovoRequest =
                ArquivoNovoRequest.builder(Tenant.create(TenantContextHolder.getCurrentTenantId()), Modulo.OXY_TRIBUTOS)
                        .fileName(nomeArquivo)
                        .content(inputStream)
                        .contentType(ContentType.APPLICATION_PDF)
                        .build();

        return arquivoNovoRequest;
    }

    private ArquivoClient resolveArquivoClient() {
        return this.resolversHandler.getArquivoClientMinio();
    }

    /**
     * Adds up the total of every debt item on the certificate. A null item list and an empty list
     * both yield BigDecimal.ZERO, and items of 10.50 and 4.25 yield 14.75.
     */
    public BigDecimal getValorItemCdaTotal(Documento documentoCda) {
        return Optional.ofNullable(documentoCda.getDocumentoItemDividaAtivas())
                .map(documentoItemCda -> documentoItemCda.stream()
                        .map(DocumentoItemDividaAtiva::getTotal)
                        .reduce(BigDecimal.ZERO, BigDecimal::add)).orElse(BigDecimal.ZERO);
    }

}
