package br.com.ralronex.tributos.dto.integracaogeomais;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import lombok.Data;

/**
 * A real-estate cadastro sent by Geomais to be created or changed, with its bulletins.
 */
@Data
public class CadastroGeralPostGeomaisDTO {
    private Long cadastroGeral;
    @NotNull
    @Valid
    private CadastroGeralGeomaisDTO.ImobiliarioGeomaisDTO imobiliario;
}
