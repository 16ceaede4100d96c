package br.com.ralronex.tributos.dto;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * Envio de uma petição à procuradoria: quando, por quem e o protocolo recebido.
 */
@Data
public class EnvioPeticaoDTO {

    private LocalDateTime dataEnvio;
    private String usuario;
    private String protocolo;

}
