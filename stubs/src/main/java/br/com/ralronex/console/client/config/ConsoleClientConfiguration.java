// Stands in for the maker's sign-in console client (br.com.ralronex.console): declares the console
// client bean, here the one that answers from the signed-in user's token.
package br.com.ralronex.console.client.config;

import br.com.ralronex.console.client.ConsoleClient;
import br.com.ralronex.console.client.TokenConsoleClient;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ConsoleClientConfiguration {

    @Bean
    public ConsoleClient consoleClient() {
        return new TokenConsoleClient();
    }
}
