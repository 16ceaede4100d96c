package br.com.ralronex.tributos.dto.integracaogeomais;

import java.util.ArrayList;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import lombok.Data;

/**
 * A real-estate cadastro sent by Geomais to be created or changed, with its bulletins and, when
 * new, its owners.
 */
@Data
public class CadastroGeralPostGeomaisDTO {
    private Long cadastroGeral;
    @NotNull
    @Valid
    private CadastroGeralGeomaisDTO.ImobiliarioGeomaisDTO imobiliario;
    /**
     * The owners of a new cadastro as Geomais reads them: the person's id and whether it is the
     * principal one. A change keeps the stored owners.
     */
    private List<CadastroGeralGeomaisDTO.PessoaGeomaisDTO> proprietarios = new ArrayList<>();
}
