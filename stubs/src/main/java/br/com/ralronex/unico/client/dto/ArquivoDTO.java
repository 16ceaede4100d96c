// Stands in for the maker's shared registry client (br.com.ralronex.unico): a file kept in the registry
// (images and documents of a record); fullPath is where its content lies in the store.
package br.com.ralronex.unico.client.dto;

import br.com.ralronex.console.dto.Modulo;
import br.com.ralronex.unico.client.domain.TipoArquivoEnum;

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
public class ArquivoDTO {

    private Long id;
    private String nome;
    private String mimeType;
    private TipoArquivoEnum tipo;
    private Modulo modulo;
    private UUID usuario;
    private String fullPath;
    private Long tamanho;
    private LocalDateTime dataCriacao;
}
