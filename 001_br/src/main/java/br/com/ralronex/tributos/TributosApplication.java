package br.com.ralronex.tributos;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Starts the program: the REST resources, JPA on PostgreSQL and the batch jobs of
 * config.BatchConfiguration.
 */
@SpringBootApplication
public class TributosApplication {

    public static void main(String[] args) {
        SpringApplication.run(TributosApplication.class, args);
    }

}
