package br.com.ralronex.tributos.dto.pix.sicoob;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Paging of the list of received Pix (pages start at 0).
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class SicoobPixPagoPaginacao {
    private Integer paginaAtual;
    private Integer itensPorPagina;
    private Integer quantidadeDePaginas;
    private Integer quantidadeTotalDeItens;
}
