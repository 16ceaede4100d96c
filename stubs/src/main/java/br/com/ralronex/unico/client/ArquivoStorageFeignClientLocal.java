// Stands in for the maker's shared registry (br.com.ralronex.unico): keeps its files on this
// machine under the directory of the setting unico.diretorio (default: "unico" in java.io.tmpdir),
// the description of each as a JSON file and the content under conteudo/<fullPath>.
package br.com.ralronex.unico.client;

import br.com.ralronex.unico.client.dto.ArquivoDTO;
import br.com.ralronex.unico.client.dto.ArquivoUrlDTO;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.web.multipart.MultipartFile;

/**
 * fullPath is &lt;module&gt;/&lt;kind&gt;/&lt;id&gt;/&lt;file name&gt;. The address given for reading
 * is the content's file: address, the same for download and display.
 */
@Component
public class ArquivoStorageFeignClientLocal implements ArquivoStorageFeignClient {

    private final Path conteudo;
    private final RegistroLocal<ArquivoDTO> arquivos;

    public ArquivoStorageFeignClientLocal(@Value("${unico.diretorio:${java.io.tmpdir}/unico}") String diretorio,
                                          ObjectMapper objectMapper) {
        this.conteudo = Paths.get(diretorio, "conteudo").toAbsolutePath().normalize();
        this.arquivos = new RegistroLocal<>(Paths.get(diretorio, "arquivos"), ArquivoDTO.class, objectMapper);
    }

    @Override
    public synchronized ArquivoDTO createWithFile(ArquivoDTO arquivo, MultipartFile file) {
        Long id = arquivos.proximoId();
        String nome = Optional.ofNullable(arquivo.getNome()).orElse(file.getOriginalFilename());
        String nomeSeguro = Paths.get(Objects.requireNonNullElse(nome, "arquivo")).getFileName().toString();
        arquivo.setId(id);
        arquivo.setNome(nome);
        arquivo.setFullPath(String.format("%s/%s/%d/%s", pasta(arquivo.getModulo()), pasta(arquivo.getTipo()), id, nomeSeguro));
        arquivo.setDataCriacao(LocalDateTime.now());
        Path destino = resolve(arquivo.getFullPath());
        try (InputStream entrada = file.getInputStream()) {
            Files.createDirectories(destino.getParent());
            arquivo.setTamanho(Files.copy(entrada, destino));
        } catch (IOException ex) {
            throw new UncheckedIOException("Não foi possível gravar o arquivo " + nome, ex);
        }
        arquivos.salvar(id, arquivo);
        return arquivo;
    }

    @Override
    public ArquivoDTO findOne(Long id) {
        return arquivos.buscar(id).orElse(null);
    }

    @Override
    public synchronized void delete(Long id) {
        arquivos.buscar(id).ifPresent(arquivo -> {
            try {
                Files.deleteIfExists(resolve(arquivo.getFullPath()));
            } catch (IOException ex) {
                throw new UncheckedIOException("Não foi possível remover o arquivo " + arquivo.getNome(), ex);
            }
            arquivos.remover(id);
        });
    }

    @Override
    public ArquivoUrlDTO getUrlDownload(String fullPath, String nome) {
        return url(fullPath);
    }

    @Override
    public ArquivoUrlDTO getUrlDisplay(String fullPath, String nome) {
        return url(fullPath);
    }

    private ArquivoUrlDTO url(String fullPath) {
        Path arquivo = resolve(fullPath);
        if (!Files.isRegularFile(arquivo)) {
            throw new IllegalArgumentException("Arquivo não encontrado: " + fullPath);
        }
        return new ArquivoUrlDTO(arquivo.toUri().toString());
    }

    private static String pasta(Enum<?> valor) {
        return Objects.isNull(valor) ? "sem_tipo" : valor.name().toLowerCase(Locale.ROOT);
    }

    private Path resolve(String fullPath) {
        Path arquivo = conteudo.resolve(fullPath).normalize();
        if (!arquivo.startsWith(conteudo) || arquivo.equals(conteudo)) {
            throw new IllegalArgumentException("Caminho de arquivo inválido: " + fullPath);
        }
        return arquivo;
    }
}
