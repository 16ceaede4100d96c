package br.com.ralronex.tributos;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.scheduling.annotation.EnableAsync;

/**
 * Starts the program: the REST resources, JPA on PostgreSQL and the batch jobs of
 * config.BatchConfiguration, and the @Async services on their own threads. The maker's libraries (stubs/) are scanned with it.
 */
@SpringBootApplication(scanBasePackages = "br.com.ralronex")
@EntityScan("br.com.ralronex")
@EnableJpaRepositories("br.com.ralronex")
@EnableAsync
public class TributosApplication {

    public static void main(String[] args) {
        SpringApplication.run(TributosApplication.class, args);
    }

}
