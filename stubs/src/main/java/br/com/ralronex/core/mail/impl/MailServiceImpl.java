// Stands in for the maker's mail sender (an outside SMTP service): records each message on this machine.
package br.com.ralronex.core.mail.impl;

import br.com.ralronex.core.common.dto.MailResultInfo;
import br.com.ralronex.core.mail.MailService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * No mail server is reached: every message is appended to mail.log in the directory of the
 * setting ralronex.mail.dir (default: java.io.tmpdir) and logged. A message without recipient
 * fails.
 */
@Service
public class MailServiceImpl implements MailService {

    private static final Logger log = LoggerFactory.getLogger(MailServiceImpl.class);

    private final Path file;

    public MailServiceImpl(@Value("${ralronex.mail.dir:${java.io.tmpdir}}") String directory) {
        this.file = Paths.get(directory, "mail.log");
    }

    @Override
    public synchronized Future<MailResultInfo> sendEmail(MailParams params) {
        if (params.getTo() == null || params.getTo().isBlank()) {
            return CompletableFuture.completedFuture(new MailResultInfo(false, "E-mail sem destinatário."));
        }
        String record = String.format("--- %s%nTo: %s%nSubject: %s%nContent-Type: %s%n%n%s%n",
                LocalDateTime.now(), params.getTo(), params.getSubject(),
                params.isHtml() ? "text/html" : "text/plain", params.getContent());
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, record, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            log.error("Falha ao registrar o e-mail para {}: {}", params.getTo(), e.getMessage());
            return CompletableFuture.completedFuture(new MailResultInfo(false, e.getMessage()));
        }
        log.info("E-mail para {} registrado em {}: {}", params.getTo(), file, params.getSubject());
        return CompletableFuture.completedFuture(new MailResultInfo(true, "E-mail registrado em " + file));
    }
}
