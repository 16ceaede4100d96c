/*
 * Converts an owner link between entity and DTO in both directions, nesting the person as a
 * PessoaDTO. Because the person goes back through PessoaDTO.toEntity, the rebuilt entity holds a
 * person set by id only.
 */
package br.com.ralronex.tributos.dto.cadastroimobiliario;

import br.com.ralronex.tributos.domain.Proprietario;
import br.com.ralronex.tributos.domain.Vinculo;

import java.math.BigDecimal;
import java.util.Optional;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An owner (or co-responsible) of a cadastro: the person, the bond and the share.
 */
@Data
@NoArgsConstructor
public class ProprietarioDTO {

    private Long id;
    private PessoaDTO pessoa;
    private Boolean principal = Boolean.FALSE;
    private Vinculo vinculo;
    private BigDecimal percentual = BigDecimal.ZERO;
    private Boolean coResponsavelPrincipal = Boolean.FALSE;

    public static ProprietarioDTO from(Proprietario entity) {
        ProprietarioDTO dto = new ProprietarioDTO();
        dto.setId(entity.getId());
        // A null person leaves pessoa unset instead of passing null to PessoaDTO.from.
        Optional.ofNullable(entity.getPessoa()).map(PessoaDTO::from).ifPresent(dto::setPessoa);
        dto.setPrincipal(entity.getPrincipal());
        dto.setVinculo(entity.getVinculo());
        // Values are copied as they are, so a null percentual or flag on the entity replaces the
        // DTO's zero and false defaults.
        dto.setPercentual(entity.getPercentual());
        dto.setCoResponsavelPrincipal(entity.getCoResponsavelPrincipal());
        return dto;
    }

    /**
     * The cadastro is not set here; the owning cadastro links its owners when it is saved.
     */
    public Proprietario toEntity() {
        Proprietario entity = new Proprietario();
        entity.setId(getId());
        // Without a person the entity's person is left unset rather than set to a reference with a
        // null id.
        Optional.ofNullable(getPessoa()).map(PessoaDTO::toEntity).ifPresent(entity::setPessoa);
        entity.setPrincipal(getPrincipal());
        entity.setVinculo(getVinculo());
        entity.setPercentual(getPercentual());
        entity.setCoResponsavelPrincipal(getCoResponsavelPrincipal());
        return entity;
    }
}
