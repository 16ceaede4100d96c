package br.com.ralronex.tributos.service.resolvers;

import br.com.ralronex.arquivos.client.ArquivoClient;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * Hands the services the clients of outside stores they work with. Stored files (lotes de CDA,
 * petições, comunicados, carnês...) are read and written through the file store client.
 */
@Component
@RequiredArgsConstructor
public class ResolversHandler {

    private final ArquivoClient arquivoClient;

    public ArquivoClient getArquivoClientMinio() {
        return arquivoClient;
    }
}
