/*
 * Packs a byte array into an in-memory ZIP with one named entry, or writes bytes to a new
 * temporary file and returns that file.
 */
package br.com.ralronex.tributos.util;

import br.com.ralronex.core.exception.EloValidationException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import lombok.experimental.UtilityClass;

@UtilityClass
public class FileUtils {

  public static byte[] zipBytes(String filename, byte[] input) {
    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    ZipOutputStream zipOutputStream = new ZipOutputStream(byteArrayOutputStream);
    ZipEntry zipEntry = new ZipEntry(filename);
    try {
      zipEntry.setSize(input.length);
      zipOutputStream.putNextEntry(zipEntry);
      zipOutputStream.write(input);
      zipOutputStream.closeEntry();
      // Closing writes the ZIP's central directory, so reading the buffer before this point would
      // give an incomplete archive. A null input also lands in the catch and surfaces as the
      // validation exception.
      zipOutputStream.close();
    } catch (Exception e) {
      throw new EloValidationException("Erro ao compactar arquivo em .zip.");
    }
    return byteArrayOutputStream.toByteArray();
  }

  public static File createTempFile(String nome, String extensao, byte[] content) throws IOException {

    Objects.requireNonNull(nome, "O nome do arquivo temporário precisa ser informado.");
    Objects.requireNonNull(extensao, "A extensão do arquivo temporário precisa ser informada.");

    // nome becomes the prefix and extensao the suffix, so the extension should include its dot,
    // e.g. ".pdf". Nothing here deletes the file.
    Path path = Files.createTempFile(nome, extensao);
    return Files.write(path, content, StandardOpenOption.CREATE)
            .toFile();
  }
}
