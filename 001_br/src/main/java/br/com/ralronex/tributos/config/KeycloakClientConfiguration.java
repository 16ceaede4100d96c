/*
 * Imports the console client's Spring configuration into this context and adds no beans of its
 * own.
 */
package br.com.ralronex.tributos.config;

import br.com.ralronex.console.client.config.ConsoleClientConfiguration;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import(ConsoleClientConfiguration.class)
public class KeycloakClientConfiguration {
}
