/*
 * Holds each entity's certificate passwords and file names for Pix with four banks, with
 * Lombok-generated accessors.
 */
package br.com.ralronex.tributos.dto;

import lombok.Data;
import lombok.ToString;

// Certificate passwords and file names are kept out of toString
@Data
@ToString(onlyExplicitlyIncluded = true)
public class ParametroPixDTO {
    /**
     * Entidade is the only field marked for toString; any new field stays out of that output
     * unless it is marked too.
     */
    @ToString.Include
    private Long entidade;
    private String senhaCertificadoItau;
    private String nomeArquivoCertificadoItau;
    private String senhaCertificadoBradesco;
    private String nomeArquivoCertificadoBradesco;
    private String senhaCertificadoSicoob;
    private String nomeArquivoCertificadoSicoob;
    private String senhaCertificadoSicredi;
    private String nomeArquivoCertificadoSicredi;

}
