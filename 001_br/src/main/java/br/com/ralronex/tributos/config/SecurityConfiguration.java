/*
 * Sets up Spring Security around the Keycloak adapter. A Keycloak authentication provider with
 * role mapping is registered globally. No HTTP session is created or tracked, and CSRF protection
 * is off. Access is decided per path, and GeoSecurityFilter is added to the chain using the
 * injected ObjectMapper. A nested configuration supplies the resolver through which the adapter
 * reads its Spring Boot settings.
 */
package br.com.ralronex.tributos.config;

import br.com.ralronex.tributos.security.GeoSecurityFilter;

import com.fasterxml.jackson.databind.ObjectMapper;

import lombok.RequiredArgsConstructor;

import org.keycloak.adapters.springboot.KeycloakSpringBootConfigResolver;
import org.keycloak.adapters.springsecurity.KeycloakConfiguration;
import org.keycloak.adapters.springsecurity.authentication.KeycloakAuthenticationProvider;
import org.keycloak.adapters.springsecurity.config.KeycloakWebSecurityConfigurerAdapter;
import org.keycloak.adapters.springsecurity.filter.KeycloakAuthenticatedActionsFilter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.core.authority.mapping.SimpleAuthorityMapper;
import org.springframework.security.web.authentication.session.NullAuthenticatedSessionStrategy;
import org.springframework.security.web.authentication.session.SessionAuthenticationStrategy;

/**
 * Bearer tokens of the Keycloak realm are required on /api/**; GeoSecurityFilter then limits the
 * geo integration tokens.
 */
@KeycloakConfiguration
@RequiredArgsConstructor
public class SecurityConfiguration extends KeycloakWebSecurityConfigurerAdapter {

    /**
     * Injected through the Lombok-generated constructor and passed only to GeoSecurityFilter.
     */
    private final ObjectMapper objectMapper;

    @Autowired
    public void configureGlobal(AuthenticationManagerBuilder auth) {
        // SimpleAuthorityMapper adds the ROLE_ prefix to authorities that lack it, so a realm role
        // "admin" becomes "ROLE_admin" and matches hasRole("admin") checks.
        KeycloakAuthenticationProvider provider = keycloakAuthenticationProvider();
        provider.setGrantedAuthoritiesMapper(new SimpleAuthorityMapper());
        auth.authenticationProvider(provider);
    }

    /**
     * Doing nothing on authentication fits the STATELESS policy below: with no HTTP session there
     * is nothing to register or protect against fixation.
     */
    @Bean
    @Override
    protected SessionAuthenticationStrategy sessionAuthenticationStrategy() {
        return new NullAuthenticatedSessionStrategy();
    }

    @Override
    protected void configure(HttpSecurity http) throws Exception {
        // super.configure adds the Keycloak filters, including KeycloakAuthenticatedActionsFilter,
        // so it must run before addFilterAfter positions GeoSecurityFilter relative to that class.
        super.configure(http);
        // Matchers are checked in order: any path under /api needs an authenticated token, and
        // every other request is let through. GeoSecurityFilter runs after the Keycloak filters
        // have processed the bearer token.
        http.csrf().disable()
            .sessionManagement().sessionCreationPolicy(SessionCreationPolicy.STATELESS)
            .and().authorizeRequests().antMatchers("/api/**").authenticated().anyRequest().permitAll()
            .and().addFilterAfter(new GeoSecurityFilter(objectMapper), KeycloakAuthenticatedActionsFilter.class);
    }

    /**
     * The adapter reads its settings (keycloak.*) from application.properties.
     */
    @Configuration
    static class KeycloakConfigResolverConfiguration {

        @Bean
        public KeycloakSpringBootConfigResolver keycloakConfigResolver() {
            return new KeycloakSpringBootConfigResolver();
        }
    }
}
