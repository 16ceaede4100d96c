// Stands in for the maker's framework (br.com.ralronex.core): turns on the by-code mapping of EnumConverter enums.
package br.com.ralronex.core.jpa.support;

import org.springframework.boot.autoconfigure.orm.jpa.HibernatePropertiesCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class EnumCodeJpaConfiguration {

    /**
     * Hands EnumCodeMetadataContributor to Hibernate (setting hibernate.metadata_builder_contributor).
     */
    @Bean
    public HibernatePropertiesCustomizer enumCodeHibernatePropertiesCustomizer() {
        return properties -> properties.put("hibernate.metadata_builder_contributor", new EnumCodeMetadataContributor());
    }
}
