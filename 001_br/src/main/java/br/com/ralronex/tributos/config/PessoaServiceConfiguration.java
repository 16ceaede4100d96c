/*
 * Chooses the person service by deployment profile. Under ON_PREMISE, people are read and written
 * through PessoaServiceImpl, which talks to the AISE system. Under NOT_ON_PREMISE,
 * PessoaServiceUnico is used, backed by a PessoaClientUnico built in this same class. Every bean
 * is constructed explicitly here, so the constructor arguments must match these parameter lists
 * exactly.
 */
package br.com.ralronex.tributos.config;

import br.com.ralronex.tributos.repository.PessoaRepository;
import br.com.ralronex.tributos.security.AuthenticationClientUnico;
import br.com.ralronex.tributos.service.BairroService;
import br.com.ralronex.tributos.service.CidadeService;
import br.com.ralronex.tributos.service.LogradouroService;
import br.com.ralronex.tributos.service.PessoaService;
import br.com.ralronex.tributos.service.impl.PessoaServiceImpl;
import br.com.ralronex.tributos.service.unico.PessoaClientUnico;
import br.com.ralronex.tributos.service.unico.PessoaServiceUnico;
import br.com.ralronex.tributos.service.ws.rest.AiseLoginServiceRest;
import br.com.ralronex.unico.client.PessoaFeignClient;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.web.client.RestTemplate;

/**
 * People are kept in the AISE system on premise and in the shared registry (Único) in the cloud.
 */
@Configuration
public class PessoaServiceConfiguration {

    /**
     * The AISE-backed implementation gets the AISE login REST service, the shared RestTemplate and
     * TributosProperties, whose aise section holds the server-side and browser-facing AISE
     * addresses.
     */
    @Bean
    @Profile(Profiles.ON_PREMISE)
    public PessoaService pessoaServiceImpl(PessoaRepository pessoaRepository, AiseLoginServiceRest aiseLoginServiceRest,
                                           RestTemplate restTemplate, TributosProperties tributosProperties) {
        return new PessoaServiceImpl(pessoaRepository, aiseLoginServiceRest, restTemplate, tributosProperties);
    }

    /**
     * This bean also takes the city, street and neighbourhood services. Its PessoaClientUnico
     * parameter is supplied by the pessoaClientUnico bean below, which is registered under the
     * same profile; both must stay under one profile, or this bean cannot be created.
     */
    @Bean
    @Profile(Profiles.NOT_ON_PREMISE)
    public PessoaService pessoaServiceUnico(PessoaRepository pessoaRepository, CidadeService cidadeService,
                                            LogradouroService logradouroService, BairroService bairroService,
                                            PessoaClientUnico pessoaClient) {
        return new PessoaServiceUnico(pessoaRepository, cidadeService, logradouroService, bairroService, pessoaClient);
    }

    /**
     * Pairs the Feign client of the shared registry with AuthenticationClientUnico into the client
     * that PessoaServiceUnico uses.
     */
    @Bean
    @Profile(Profiles.NOT_ON_PREMISE)
    public PessoaClientUnico pessoaClientUnico(PessoaFeignClient pessoaFeignClient, AuthenticationClientUnico authenticationClient) {
        return new PessoaClientUnico(pessoaFeignClient, authenticationClient);
    }
}
