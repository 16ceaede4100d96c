package br.com.ralronex.tributos.dto.cadastroimobiliario;

import lombok.Data;

/**
 * Request to copy a real-estate cadastro; the new code is given only when codes are typed by the
 * user (manual mode), otherwise it comes from the sequence.
 */
@Data
public class CadastroImobiliarioCopiaDTO {
    private Long cadastroGeral;
}
