/*
 * Converts a print-lot generation setup between its API form and the CalculoGeracaoLote entity.
 * toEntity flattens the grouping fields into one text and builds the filter entities against the
 * new entity. of reverses this: it splits that text back into CampoDetalheDTO entries and maps
 * each filter entity to its DTO. A round trip keeps table and field name but not any alias, which
 * of rebuilds from the name.
 */
package br.com.ralronex.tributos.calculo.dto;

import br.com.ralronex.tributos.calculo.domain.Calculo;
import br.com.ralronex.tributos.calculo.domain.CalculoGeracaoLote;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * Configuration that splits the cadastros of a calculation into print lots: filters choose the
 * cadastros, the grouping fields split them and quantidadePorLote caps each lot. The grouping
 * fields are stored as "tabela.campo" separated by commas.
 */
@Data
public class CalculoGeracaoLoteDTO {

    private Long id;
    /**
     * Validated as required, though toEntity never reads it: the Calculo comes from its argument.
     */
    @NotNull
    private Long idCalculo;
    private String descricao;
    private Long quantidadePorLote;
    private LocalDate dataGeracao;
    private String usuario;
    private List<CalculoGeracaoLoteFiltroDTO> filtros = new ArrayList<>();
    private List<CampoDetalheDTO> agrupamentos = new ArrayList<>();

    public CalculoGeracaoLote toEntity(Calculo calculo) {
        CalculoGeracaoLote entity = new CalculoGeracaoLote();
        entity.setId(id);
        entity.setCalculo(calculo);
        entity.setDescricao(descricao);
        entity.setQuantidadePorLote(quantidadePorLote);
        // Any dataGeracao sent in the DTO is ignored; the entity always gets the date of the
        // conversion.
        entity.setDataGeracao(LocalDate.now());
        // Example: [{tabela "imobiliario", nome "zona"}, {tabela "bairro", nome "descricao"}]
        // becomes "imobiliario.zona,bairro.descricao"; an empty list gives an empty text.
        entity.setAgrupamentos(agrupamentos.stream()
                .map(campo -> String.format("%s.%s", campo.getTabela(), campo.getNome()))
                .collect(Collectors.joining(",")));
        // Each filter entity is built with this entity as its parent, so the returned entity and
        // its filters point at each other.
        entity.setFiltros(filtros.stream().map(filtro -> filtro.toEntity(entity)).collect(Collectors.toList()));
        return entity;
    }

    public static CalculoGeracaoLoteDTO of(CalculoGeracaoLote entity) {
        CalculoGeracaoLoteDTO dto = new CalculoGeracaoLoteDTO();
        dto.setId(entity.getId());
        dto.setIdCalculo(entity.getCalculo().getId());
        dto.setDescricao(entity.getDescricao());
        dto.setQuantidadePorLote(entity.getQuantidadePorLote());
        dto.setDataGeracao(entity.getDataGeracao());
        dto.setUsuario(entity.getUsuario());
        dto.setFiltros(entity.getFiltros().stream().map(CalculoGeracaoLoteFiltroDTO::of).collect(Collectors.toList()));
        // A null or blank text leaves the default empty list rather than a list with one empty
        // field.
        if (StringUtils.isNotBlank(entity.getAgrupamentos())) {
            dto.setAgrupamentos(Arrays.stream(entity.getAgrupamentos().split(","))
                    .map(agrupamento -> {
                        CampoDetalheDTO campo = new CampoDetalheDTO();
                        // Splits at the first dot: "imobiliario.zona" gives tabela "imobiliario"
                        // and nome "zona"; a part without a dot gives the whole part as tabela and
                        // an empty nome.
                        campo.setTabela(StringUtils.substringBefore(agrupamento, "."));
                        campo.setNome(StringUtils.substringAfter(agrupamento, "."));
                        // The stored text keeps no alias, so the field name stands in as the
                        // alias.
                        campo.setAliasCampo(campo.getNome());
                        return campo;
                    })
                    .collect(Collectors.toList()));
        }
        return dto;
    }
}
