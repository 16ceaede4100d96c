/*
 * Builds one JAXB marshaller over the package of the bank maintenance ObjectFactory. It hands that
 * marshaller to the maintenance client as both marshaller and unmarshaller, so outgoing requests
 * and incoming replies share one context.
 */
package br.com.ralronex.tributos.ws.soap.client;

import br.com.ralronex.soap.webservice.caixa.manutencao.ObjectFactory;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.oxm.jaxb.Jaxb2Marshaller;

/**
 * The client gets no default URI: every call passes the URL read from the general parameters.
 */
@Configuration
public class ManutencaoBancariaCEFClientConfiguration {

    @Bean
    public Jaxb2Marshaller manutencaoBancariaCEFMarshaller() {
        final Jaxb2Marshaller marshaller = new Jaxb2Marshaller();
        // JAXB looks up the ObjectFactory in this package to learn which classes it can bind, and
        // a class outside it is unknown to this marshaller.
        marshaller.setContextPath(ObjectFactory.class.getPackage().getName());
        return marshaller;
    }

    @Bean
    public ManutencaoBancariaCEFClient manutencaoBancariaCEFClient(final Jaxb2Marshaller manutencaoBancariaCEFMarshaller) {
        final ManutencaoBancariaCEFClient client = new ManutencaoBancariaCEFClient();
        client.setMarshaller(manutencaoBancariaCEFMarshaller);
        client.setUnmarshaller(manutencaoBancariaCEFMarshaller);
        return client;
    }
}
