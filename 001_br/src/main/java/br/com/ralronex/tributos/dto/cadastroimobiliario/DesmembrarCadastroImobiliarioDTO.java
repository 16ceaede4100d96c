package br.com.ralronex.tributos.dto.cadastroimobiliario;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * Request to split a real-estate cadastro: the origin as it stays and the new cadastros created
 * from it.
 */
@Data
public class DesmembrarCadastroImobiliarioDTO {
    private CadastroImobiliarioDTO cadastroOrigem;
    private List<CadastroImobiliarioDTO> novosCadastros = new ArrayList<>();
}
