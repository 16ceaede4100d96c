/*
 * Builds a flat transfer copy of a Protesto entity, turning its situation into a numeric code, its
 * S3 term id into text and its document into a nested DTO.
 */
package br.com.ralronex.tributos.dto;

import br.com.ralronex.tributos.domain.protesto.Protesto;

import java.time.LocalDate;
import java.util.Optional;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class ProtestoDTO {

    private Long id;
    private Long entidade;
    private Long exercicio;
    private Long protesto;
    private LocalDate dataEmissao;
    private Integer situacao;
    private DocumentoDTO documento;
    private String idTermoS3;

    /**
     * Plain fields are copied as they are; situation, S3 term id and document are set only when
     * present and otherwise stay null. A null protesto throws NullPointerException at the first
     * getter.
     */
    public static ProtestoDTO from(Protesto protesto) {
        ProtestoDTO protestoDTO = new ProtestoDTO();
        // The id is read from getId_2.
        protestoDTO.setId(protesto.getId_2());
        protestoDTO.setEntidade(protesto.getEntidade());
        protestoDTO.setExercicio(protesto.getExercicio());
        protestoDTO.setDataEmissao(protesto.getDataEmissao());
        protestoDTO.setProtesto(protesto.getProtesto());

        Optional.ofNullable(protesto.getSituacao()).ifPresent(situacao -> {
            protestoDTO.setSituacao(situacao.getCodigo());
        });

        Optional.ofNullable(protesto.getIdTermoProtestoS3()).ifPresent(id -> {
            protestoDTO.setIdTermoS3(id.toString());
        });

        Optional.ofNullable(protesto.getDocumento()).ifPresent(documento -> {
            protestoDTO.setDocumento(DocumentoDTO.from(documento));
        });

        return protestoDTO;
    }

}
