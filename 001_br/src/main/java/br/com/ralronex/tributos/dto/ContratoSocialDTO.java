/*
 * Moves a company's social contract and its partners between the entity and the API. `from` copies
 * an entity into a new DTO and converts each partner through `ContratoSocialPessoaDTO.from`.
 * `toEntity` builds a new entity from the DTO and converts each partner back through
 * `ContratoSocialPessoaDTO.toEntity`.
 */
package br.com.ralronex.tributos.dto;

import br.com.ralronex.tributos.domain.mobiliario.ContratoSocial;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Contrato social de uma empresa (cadastroMobiliario é o id do cadastro) com seus sócios.
 */
@Data
@NoArgsConstructor
public class ContratoSocialDTO {

    private Long id;
    /**
     * Bean Validation rejects a null `cadastroMobiliario` when the DTO is validated, even though
     * `toEntity` leaves it out.
     */
    @NotNull
    private Long cadastroMobiliario;
    private Long sequencia;
    private LocalDate dataContrato;
    /**
     * The zero default only holds for DTOs built by hand, because `from` overwrites it with the
     * entity's value, which may be null.
     */
    private BigDecimal capitalSocial = BigDecimal.ZERO;
    private List<ContratoSocialPessoaDTO> pessoas = new ArrayList<>();

    public static ContratoSocialDTO from(ContratoSocial contratoSocial) {
        ContratoSocialDTO dto = new ContratoSocialDTO();
        dto.setId(contratoSocial.getId());
        // A contract with no cadastro leaves `cadastroMobiliario` null instead of throwing
        // `NullPointerException` on `getId`.
        Optional.ofNullable(contratoSocial.getCadastroMobiliario())
                .ifPresent(cadastro -> dto.setCadastroMobiliario(cadastro.getId()));
        dto.setSequencia(contratoSocial.getSequencia());
        dto.setDataContrato(contratoSocial.getDataContrato());
        dto.setCapitalSocial(contratoSocial.getCapitalSocial());
        // Partners are converted in the entity's list order; a null partner list would make
        // `stream` throw.
        dto.setPessoas(contratoSocial.getPessoas().stream()
                .map(ContratoSocialPessoaDTO::from)
                .collect(Collectors.toList()));
        return dto;
    }

    /**
     * The cadastro mobiliário is not set here; the service loads it by id.
     */
    public ContratoSocial toEntity() {
        ContratoSocial contratoSocial = new ContratoSocial();
        contratoSocial.setId(id);
        contratoSocial.setSequencia(sequencia);
        contratoSocial.setDataContrato(dataContrato);
        contratoSocial.setCapitalSocial(capitalSocial);
        // The converted partners are appended to the list the new entity exposes through
        // `getPessoas` rather than replacing it.
        contratoSocial.getPessoas().addAll(pessoas.stream()
                .map(ContratoSocialPessoaDTO::toEntity)
                .collect(Collectors.toList()));
        return contratoSocial;
    }
}
