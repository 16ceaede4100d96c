/*
 * Converts an observation record between its entity form and this flat transfer object, in both
 * directions. from reads the sequence out of the entity's composite id and copies the description,
 * date, user and process fields. toEntity rebuilds that composite id from the owning CadastroGeral
 * plus this DTO's sequence, and attaches the owner to the entity.
 */
package br.com.ralronex.tributos.dto.cadastroimobiliario;

import br.com.ralronex.tributos.domain.CadastroGeral;
import br.com.ralronex.tributos.domain.CadastroGeralObservacao;
import br.com.ralronex.tributos.domain.CadastroGeralObservacaoId;

import java.time.LocalDate;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter @Setter @EqualsAndHashCode
@AllArgsConstructor @NoArgsConstructor
@ToString
public class ObservacaoDTO {

    private Long sequencia;
    private String descricao;
    private LocalDate data;
    private String usuario;
    private Long exercicioProcesso;
    private Long numeroProcesso;
    private Long tipoProcesso;

    public static ObservacaoDTO from(CadastroGeralObservacao entity){
        ObservacaoDTO dto = new ObservacaoDTO();
        // Only the sequence is taken from the composite id, so the owner's number and type are
        // dropped here and must be supplied again to toEntity; a null id throws
        // NullPointerException.
        dto.setSequencia(entity.getId().getSequencia());
        dto.setDescricao(entity.getDescricao());
        dto.setData(entity.getData());
        dto.setUsuario(entity.getUsuario());
        dto.setExercicioProcesso(entity.getExercicioProcesso());
        dto.setNumeroProcesso(entity.getNumeroProcesso());
        dto.setTipoProcesso(entity.getTipoProcesso());

        return dto;
    }

    public CadastroGeralObservacao toEntity(CadastroGeral cadastroGeral){
        CadastroGeralObservacao entity = new CadastroGeralObservacao();
        // The key combines the owner's number, the raw value of its type and this sequence;
        // cadastroGeral and its tipoCadastro must be non-null, while a null sequence is passed
        // into the builder unchanged.
        entity.setId(CadastroGeralObservacaoId.builder()
                .cadastroGeral(cadastroGeral.getCadastroGeral())
                .tipoCadastro(cadastroGeral.getTipoCadastro().getValue())
                .sequencia(getSequencia())
            .build()
        );
        // The owner is set both inside the key and as the association, so the two stay consistent
        // only because both come from the same argument.
        entity.setCadastroGeral(cadastroGeral);
        entity.setData(getData());
        entity.setUsuario(getUsuario());
        entity.setDescricao(descricao);
        entity.setExercicioProcesso(getExercicioProcesso());
        entity.setNumeroProcesso(getNumeroProcesso());
        entity.setTipoProcesso(getTipoProcesso());

        return entity;
    }
}
