// Stands in for the maker's file store library (br.com.ralronex.arquivos): a stored file.
package br.com.ralronex.arquivos.domain;

import br.com.ralronex.arquivos.domain.support.ContentType;

import java.time.LocalDateTime;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Arquivo {

    private UUID id;
    private String nome;
    /**
     * Path inside the tenant's area: the module folder and the id, e.g. "oxy_tributos/&lt;id&gt;".
     */
    private String fullPath;
    private ContentType contentType;
    private Long tamanho;
    private LocalDateTime dataCriacao;
}
