// Stands in for the maker's file store library (br.com.ralronex.arquivos): the client that saves
// files and gives them back by path. ArquivoClientLocal is its implementation on this machine.
package br.com.ralronex.arquivos.client;

import br.com.ralronex.arquivos.domain.Arquivo;
import br.com.ralronex.arquivos.domain.request.ArquivoDownloadRequest;
import br.com.ralronex.arquivos.domain.request.ArquivoFindRequest;
import br.com.ralronex.arquivos.domain.request.ArquivoNovoRequest;
import br.com.ralronex.arquivos.domain.request.ArquivoRemocaoRequest;
import br.com.ralronex.arquivos.domain.response.ArquivoContent;
import br.com.ralronex.arquivos.domain.response.ArquivoUrl;

import java.util.Optional;

public interface ArquivoClient {

    Arquivo criarArquivo(ArquivoNovoRequest request);

    ArquivoUrl gerarUrlParaGet(ArquivoDownloadRequest request);

    Optional<ArquivoContent> buscarArquivo(ArquivoFindRequest request);

    void removerArquivo(ArquivoRemocaoRequest request);
}
