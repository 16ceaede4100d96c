package br.com.ralronex.tributos.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.module.paramnames.ParameterNamesModule;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The enums read from JSON through a one-argument @JsonCreator factory (fromValue(String codigo))
 * take the code itself, e.g. "I" for TipoDivida.IPTU. Compiled with parameter names, Jackson would
 * otherwise bind such a factory by properties when the parameter is named like a getter (codigo),
 * expecting an object; so a @JsonCreator without a mode is a delegating creator.
 */
@Configuration
public class JacksonConfiguration {

    @Bean
    public ParameterNamesModule parameterNamesModule() {
        return new ParameterNamesModule(JsonCreator.Mode.DELEGATING);
    }
}
