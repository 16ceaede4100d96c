/*
 * Upload and download of PDFs through the Único storage client. Upload sends metadata and bytes
 * together and keeps only the new id. Download first looks up the file's metadata by that id and
 * asks for a signed download URL. It then reads the bytes straight from that URL, outside the
 * Feign client.
 */
package br.com.ralronex.tributos.service;

import br.com.ralronex.console.dto.Modulo;
import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.tributos.dto.ArquivoUnicoSalvarDTO;
import br.com.ralronex.tributos.security.SecurityUtils;
import br.com.ralronex.tributos.util.ByteMultipartFile;
import br.com.ralronex.unico.client.ArquivoStorageFeignClient;
import br.com.ralronex.unico.client.dto.ArquivoDTO;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.Optional;

import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;

/**
 * Guarda e lê PDFs no serviço de arquivos do Único.
 */
@Service
public class ArquivoUnicoService {

    private final ArquivoStorageFeignClient arquivoStorageFeignClient;

    public ArquivoUnicoService(ArquivoStorageFeignClient arquivoStorageFeignClient) {
        this.arquivoStorageFeignClient = arquivoStorageFeignClient;
    }

    /**
     * Envia o PDF ao Único e devolve o id do arquivo criado.
     */
    public Long salvarPDF(ArquivoUnicoSalvarDTO arquivoUnicoSalvarDTO) {
        // The metadata fixes the module and the PDF mime type, and records the id of the current
        // user as the uploader.
        ArquivoDTO arquivo = ArquivoDTO.builder()
                .nome(arquivoUnicoSalvarDTO.getFileName())
                .tipo(arquivoUnicoSalvarDTO.getTipoArquivo())
                .modulo(Modulo.OXY_TRIBUTOS)
                .mimeType(MediaType.APPLICATION_PDF_VALUE)
                .usuario(SecurityUtils.getUserId())
                .build();
        // The bytes are wrapped as a multipart file with the same PDF mime type as the metadata.
        ArquivoDTO criado = arquivoStorageFeignClient.createWithFile(arquivo,
                new ByteMultipartFile(arquivoUnicoSalvarDTO.getContent(), MediaType.APPLICATION_PDF_VALUE));
        return criado.getId();
    }

    /**
     * O conteúdo do arquivo, lido do endereço de download que o Único fornece.
     */
    public byte[] baixarPDF(Long idArquivoUnico) {
        // A null lookup result becomes an EloValidationException naming the id.
        ArquivoDTO arquivo = Optional.ofNullable(arquivoStorageFeignClient.findOne(idArquivoUnico))
                .orElseThrow(() -> new EloValidationException(String.format("Não foi encontrado arquivo no Unico com o id %d", idArquivoUnico)));
        // The signed URL is requested from the file's full path and name as stored in Único.
        String url = arquivoStorageFeignClient.getUrlDownload(arquivo.getFullPath(), arquivo.getNome()).getUrlAssinada();
        // The whole file is read into memory; try-with-resources closes the stream even on
        // failure.
        try (InputStream conteudo = new URL(url).openStream()) {
            return conteudo.readAllBytes();
        } catch (IOException ex) {
            // The IOException is wrapped unchecked so the method declares no checked exception,
            // and the cause is kept.
            throw new UncheckedIOException(String.format("Não foi possível baixar o arquivo %d do Unico", idArquivoUnico), ex);
        }
    }
}
