package br.com.ralronex.tributos.dto.integracaoboleto.itau;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One additional information (name and value) of a Pix charge.
 */
@Builder
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class InfoAdicionaisPixItau {
    private String nome;
    private String valor;

    /**
     * A mutable list holding only this entry.
     */
    public List<InfoAdicionaisPixItau> toList() {
        final List<InfoAdicionaisPixItau> lista = new ArrayList<>();
        lista.add(this);
        return lista;
    }
}
