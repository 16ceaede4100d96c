package br.com.ralronex.tributos.dto.sanepar;

import br.com.ralronex.tributos.domain.CadastroGeral;
import br.com.ralronex.tributos.domain.sanepar.SaneparMatricula;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Water-company (Sanepar) registration number linked to a cadastro.
 */
@Data
@NoArgsConstructor
public class SaneparMatriculaDTO {

    private Long id;
    private Long matricula;

    public static SaneparMatriculaDTO from(SaneparMatricula entity) {
        SaneparMatriculaDTO dto = new SaneparMatriculaDTO();
        dto.setId(entity.getId());
        dto.setMatricula(entity.getMatricula());
        return dto;
    }

    /**
     * The new record belongs to the given cadastro (imobiliário, mobiliário, rural or avulso).
     */
    public SaneparMatricula toEntity(CadastroGeral cadastroGeral) {
        SaneparMatricula entity = new SaneparMatricula();
        entity.setId(getId());
        entity.setMatricula(getMatricula());
        entity.setCadastroGeral(cadastroGeral);
        return entity;
    }
}
