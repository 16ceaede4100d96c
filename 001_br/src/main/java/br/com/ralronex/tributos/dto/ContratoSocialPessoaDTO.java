/*
 * Maps one partner of a social contract both ways, field by field. `ContratoSocialDTO` calls
 * `from` and `toEntity` for every partner in its list, so any field added here must be added to
 * both methods.
 */
package br.com.ralronex.tributos.dto;

import br.com.ralronex.tributos.domain.Pessoa;
import br.com.ralronex.tributos.domain.TipoSocio;
import br.com.ralronex.tributos.domain.mobiliario.ContratoSocialPessoa;

import java.math.BigDecimal;

import javax.validation.constraints.NotNull;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Sócio (participante) de um contrato social, com a participação no capital e se é o responsável.
 */
@Data
@NoArgsConstructor
public class ContratoSocialPessoaDTO {

    private Long id;
    /**
     * Validation fails when `pessoa` is null; the whole `Pessoa` object is carried, not just its
     * id.
     */
    @NotNull
    private Pessoa pessoa;
    private TipoSocio tipoSocio;
    /**
     * These defaults apply only to DTOs built without `from`, since `from` copies the entity's
     * values, null included.
     */
    private BigDecimal percentualCapital = BigDecimal.ZERO;
    private Boolean responsavel = Boolean.FALSE;
    private Long idSocioIss;

    public static ContratoSocialPessoaDTO from(ContratoSocialPessoa contratoSocialPessoa) {
        ContratoSocialPessoaDTO dto = new ContratoSocialPessoaDTO();
        dto.setId(contratoSocialPessoa.getId());
        dto.setPessoa(contratoSocialPessoa.getPessoa());
        dto.setTipoSocio(contratoSocialPessoa.getTipoSocio());
        dto.setPercentualCapital(contratoSocialPessoa.getPercentualCapital());
        dto.setResponsavel(contratoSocialPessoa.getResponsavel());
        dto.setIdSocioIss(contratoSocialPessoa.getIdSocioIss());
        return dto;
    }

    public ContratoSocialPessoa toEntity() {
        ContratoSocialPessoa contratoSocialPessoa = new ContratoSocialPessoa();
        // The id is copied so an existing partner keeps its key; a null id leaves the new entity
        // without one.
        contratoSocialPessoa.setId(id);
        contratoSocialPessoa.setPessoa(pessoa);
        contratoSocialPessoa.setTipoSocio(tipoSocio);
        contratoSocialPessoa.setPercentualCapital(percentualCapital);
        contratoSocialPessoa.setResponsavel(responsavel);
        contratoSocialPessoa.setIdSocioIss(idSocioIss);
        return contratoSocialPessoa;
    }
}
