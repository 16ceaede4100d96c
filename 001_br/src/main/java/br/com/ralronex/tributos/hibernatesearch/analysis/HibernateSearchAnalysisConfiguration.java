/*
 * Registers a Spring Boot customizer that adds the analysis definition provider property to the
 * Hibernate JPA properties, so Hibernate Search finds the custom analyzers when the entity manager
 * factory is built.
 */
package br.com.ralronex.tributos.hibernatesearch.analysis;

import org.springframework.boot.autoconfigure.orm.jpa.HibernatePropertiesCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Entrega ao Hibernate Search os analisadores do tributário (TributosAnalysisDefinitionProvider).
 */
@Configuration
public class HibernateSearchAnalysisConfiguration {

    private static final String ANALYSIS_DEFINITION_PROVIDER = "hibernate.search.lucene.analysis_definition_provider";

    @Bean
    public HibernatePropertiesCustomizer tributosAnalysisHibernatePropertiesCustomizer() {
        // The property gets the provider's class name as a string, not an instance.
        return properties -> properties.put(ANALYSIS_DEFINITION_PROVIDER, TributosAnalysisDefinitionProvider.class.getName());
    }
}
