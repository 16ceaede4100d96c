// Stands in for the maker's file store library (br.com.ralronex.arquivos): keeps the files on this
// machine, under the directory of the setting arquivos.diretorio (default: "arquivos" in
// java.io.tmpdir), one folder per tenant, and gives them back by path.
package br.com.ralronex.arquivos.client;

import br.com.ralronex.arquivos.domain.Arquivo;
import br.com.ralronex.arquivos.domain.request.ArquivoDownloadRequest;
import br.com.ralronex.arquivos.domain.request.ArquivoFindRequest;
import br.com.ralronex.arquivos.domain.request.ArquivoNovoRequest;
import br.com.ralronex.arquivos.domain.request.ArquivoRemocaoRequest;
import br.com.ralronex.arquivos.domain.response.ArquivoContent;
import br.com.ralronex.arquivos.domain.response.ArquivoUrl;
import br.com.ralronex.arquivos.domain.support.Tenant;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * A file lives at &lt;diretorio&gt;/&lt;tenant&gt;/&lt;module folder&gt;/&lt;id&gt;; its fullPath is the
 * part after the tenant ("oxy_tributos/&lt;id&gt;"). The link given for reading is the file's own
 * file: address.
 */
@Component
public class ArquivoClientLocal implements ArquivoClient {

    private final Path diretorio;

    public ArquivoClientLocal(
            @Value("${arquivos.diretorio:${java.io.tmpdir}/arquivos}") String diretorio) {
        this.diretorio = Paths.get(diretorio).toAbsolutePath().normalize();
    }

    @Override
    public Arquivo criarArquivo(ArquivoNovoRequest request) {
        UUID id = UUID.randomUUID();
        String fullPath = request.getModulo().name().toLowerCase(Locale.ROOT) + "/" + id;
        Path destino = resolve(request.getTenant(), fullPath);
        try (InputStream content = request.getContent()) {
            Files.createDirectories(destino.getParent());
            long tamanho = Files.copy(content, destino);
            return Arquivo.builder()
                    .id(id)
                    .nome(request.getFileName())
                    .fullPath(fullPath)
                    .contentType(request.getContentType())
                    .tamanho(tamanho)
                    .dataCriacao(LocalDateTime.now())
                    .build();
        } catch (IOException ex) {
            throw new UncheckedIOException("Não foi possível gravar o arquivo " + request.getFileName(), ex);
        }
    }

    @Override
    public ArquivoUrl gerarUrlParaGet(ArquivoDownloadRequest request) {
        Path arquivo = resolve(request.getTenant(), request.getFullPath());
        if (!Files.isRegularFile(arquivo)) {
            throw new IllegalArgumentException("Arquivo não encontrado: " + request.getFullPath());
        }
        return new ArquivoUrl(arquivo.toUri().toString(), request.getFullPath());
    }

    @Override
    public Optional<ArquivoContent> buscarArquivo(ArquivoFindRequest request) {
        Path arquivo = resolve(request.getTenant(), request.getFullPath());
        if (!Files.isRegularFile(arquivo)) {
            return Optional.empty();
        }
        try {
            return Optional.of(new ArquivoContent(request.getFullPath(), Files.size(arquivo), Files.newInputStream(arquivo)));
        } catch (IOException ex) {
            throw new UncheckedIOException("Não foi possível ler o arquivo " + request.getFullPath(), ex);
        }
    }

    @Override
    public void removerArquivo(ArquivoRemocaoRequest request) {
        try {
            Files.deleteIfExists(resolve(request.getTenant(), request.getFullPath()));
        } catch (IOException ex) {
            throw new UncheckedIOException("Não foi possível remover o arquivo " + request.getFullPath(), ex);
        }
    }

    /**
     * A path that would leave the tenant's folder ("../") is refused.
     */
    private Path resolve(Tenant tenant, String fullPath) {
        Path areaTenant = diretorio.resolve(tenant.getIdentificador()).normalize();
        Path arquivo = areaTenant.resolve(fullPath).normalize();
        if (!areaTenant.startsWith(diretorio) || !arquivo.startsWith(areaTenant) || arquivo.equals(areaTenant)) {
            throw new IllegalArgumentException("Caminho de arquivo inválido: " + fullPath);
        }
        return arquivo;
    }
}
