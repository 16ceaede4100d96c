// Support for the stand-in of the maker's shared registry (br.com.ralronex.unico): records kept as
// JSON files, one per id, in a directory of this machine.
package br.com.ralronex.unico.client;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

class RegistroLocal<T> {

    private static final String EXTENSAO = ".json";

    private final Path diretorio;
    private final Class<T> tipo;
    private final ObjectMapper objectMapper;

    RegistroLocal(Path diretorio, Class<T> tipo, ObjectMapper objectMapper) {
        this.diretorio = diretorio;
        this.tipo = tipo;
        this.objectMapper = objectMapper;
    }

    /**
     * One more than the highest id stored, 1 for the first record.
     */
    synchronized Long proximoId() {
        return ids().stream().max(Comparator.naturalOrder()).orElse(0L) + 1;
    }

    void salvar(Long id, T registro) {
        try {
            Files.createDirectories(diretorio);
            objectMapper.writeValue(arquivo(id).toFile(), registro);
        } catch (IOException ex) {
            throw new UncheckedIOException("Não foi possível gravar o registro " + id, ex);
        }
    }

    Optional<T> buscar(Long id) {
        Path arquivo = arquivo(id);
        if (!Files.isRegularFile(arquivo)) {
            return Optional.empty();
        }
        try {
            return Optional.of(objectMapper.readValue(arquivo.toFile(), tipo));
        } catch (IOException ex) {
            throw new UncheckedIOException("Não foi possível ler o registro " + id, ex);
        }
    }

    /**
     * In id order.
     */
    List<T> todos() {
        List<T> registros = new ArrayList<>();
        ids().stream().sorted().forEach(id -> buscar(id).ifPresent(registros::add));
        return registros;
    }

    boolean remover(Long id) {
        try {
            return Files.deleteIfExists(arquivo(id));
        } catch (IOException ex) {
            throw new UncheckedIOException("Não foi possível remover o registro " + id, ex);
        }
    }

    private Path arquivo(Long id) {
        return diretorio.resolve(id + EXTENSAO);
    }

    private List<Long> ids() {
        if (!Files.isDirectory(diretorio)) {
            return List.of();
        }
        try (Stream<Path> arquivos = Files.list(diretorio)) {
            return arquivos.map(arquivo -> arquivo.getFileName().toString())
                    .filter(nome -> nome.matches("\\d+\\" + EXTENSAO))
                    .map(nome -> Long.valueOf(nome.substring(0, nome.length() - EXTENSAO.length())))
                    .collect(Collectors.toList());
        } catch (IOException ex) {
            throw new UncheckedIOException("Não foi possível listar " + diretorio, ex);
        }
    }
}
