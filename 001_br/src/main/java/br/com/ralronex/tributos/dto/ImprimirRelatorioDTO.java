/*
 * Carries the parameters of a report print request, with defaults for destination, module, report
 * type and table output, and uses Lombok for accessors, equality and a no-argument constructor.
 * Jackson serializes its fields.
 */
package br.com.ralronex.tributos.dto;

import br.com.ralronex.tributos.domain.relatorio.TipoRelatorio;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@EqualsAndHashCode
@NoArgsConstructor
public class ImprimirRelatorioDTO {
    /**
     * READ_ONLY makes Jackson write this value under "ClassName" when serializing but ignore it
     * when reading JSON, so incoming data cannot change it.
     */
    @JsonProperty(access = JsonProperty.Access.READ_ONLY, value = "ClassName")
    private String className = "TImprimeRelatorio";

    private String destino = "E";
    private String filtro;
    private String listParametros;
    private String modulo = "05";
    private Integer relatorio;
    private Integer tipoRelatorio = 0;
    private Boolean toTable = false;
    private Long sequenciaTipoEmissao;
    private String listVariaveisAmbienteTela;
    private SubReportDTO subReports;

    /**
     * Maps the enum to the numeric code: USUARIO gives 1, and any other value, null included,
     * gives 0. The reset to 0 comes first so an earlier 1 is cleared.
     */
    public void setTipoRelatorioFromEnum(TipoRelatorio tipoRelatorio) {
        this.tipoRelatorio = 0;
        if (TipoRelatorio.USUARIO.equals(tipoRelatorio)) {
            this.tipoRelatorio = 1;
        }
    }
}
