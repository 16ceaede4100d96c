// Stands in for the maker's shared registry client (br.com.ralronex.unico): the files (images and
// documents) of the registry. ArquivoStorageFeignClientLocal keeps them on this machine.
package br.com.ralronex.unico.client;

import br.com.ralronex.unico.client.dto.ArquivoDTO;
import br.com.ralronex.unico.client.dto.ArquivoUrlDTO;

import org.springframework.web.multipart.MultipartFile;

public interface ArquivoStorageFeignClient {

    ArquivoDTO createWithFile(ArquivoDTO arquivo, MultipartFile file);

    /**
     * Null when there is no file with this id.
     */
    ArquivoDTO findOne(Long id);

    void delete(Long id);

    ArquivoUrlDTO getUrlDownload(String fullPath, String nome);

    ArquivoUrlDTO getUrlDisplay(String fullPath, String nome);
}
