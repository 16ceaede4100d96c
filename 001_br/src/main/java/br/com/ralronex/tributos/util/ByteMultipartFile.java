/*
 * Exposes an in-memory byte array as a Spring MultipartFile named "file", so bytes can go where an
 * uploaded file is expected. Size, emptiness, stream and file transfer all read the one array held
 * from construction.
 */
package br.com.ralronex.tributos.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

import org.springframework.lang.Nullable;
import org.springframework.util.FileCopyUtils;
import org.springframework.web.multipart.MultipartFile;

public class ByteMultipartFile implements MultipartFile {
  private final String name;
  private final String originalFilename;

  @Nullable
  private final String contentType;

  private final byte[] content;

  public ByteMultipartFile(@Nullable byte[] content, @Nullable String contentType) {
    this.name = "file";
    this.originalFilename = "file";
    this.content = checkContent(content);
    this.contentType = contentType;
  }

  /**
   * A null array becomes zero-length, so isEmpty returns true and getSize returns 0 instead of
   * failing.
   */
  private static byte[] checkContent(byte[] content) {
    if (Objects.isNull(content)) {
      return new byte[0];
    }
    return content;
  }

  public String getName() {
    return this.name;
  }

  @Override
  public String getOriginalFilename() {
    return this.originalFilename;
  }

  @Override
  @Nullable
  public String getContentType() {
    return this.contentType;
  }

  public boolean isEmpty() {
    return this.content.length == 0;
  }

  public long getSize() {
    return (long)this.content.length;
  }

  @Override
  public byte[] getBytes() {
    // Returns the held array itself, not a copy, so any change the caller makes alters this file's
    // content.
    return this.content;
  }

  public InputStream getInputStream() {
    // Each call gives a new stream positioned at the first byte.
    return new ByteArrayInputStream(this.content);
  }

  public void transferTo(File dest) throws IOException {
    FileCopyUtils.copy(this.content, dest);
  }
}
