package br.com.ralronex.tributos.dto;

import br.com.ralronex.unico.client.domain.TipoArquivoEnum;

import lombok.Data;

/**
 * Arquivo a guardar no serviço de arquivos do Único: conteúdo, tipo, diretório e nome.
 */
@Data
public class ArquivoUnicoSalvarDTO {

    private byte[] content;
    private TipoArquivoEnum tipoArquivo;
    private String diretorio;
    private String fileName;

}
