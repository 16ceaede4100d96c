/*
 * Carries the filters for searching collections by batch: a required date range plus an optional
 * bank account, agreement, year and batch number. getSearch renders the filters as readable text,
 * and buildFiltro turns the optional ones into query conditions. Callers should run validaDatas
 * before using the range.
 */
package br.com.ralronex.tributos.dto.integracaocontabil;

import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.tributos.domain.ContaBancaria;
import br.com.ralronex.tributos.domain.Convenio;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Objects;
import java.util.Optional;

import javax.validation.constraints.NotNull;

import lombok.AccessLevel;
import lombok.Data;
import lombok.experimental.FieldDefaults;

@Data
@FieldDefaults(level = AccessLevel.PRIVATE)
public class FiltroArrecadacaoPorLoteDTO {

    @NotNull(message = "É obrigatório o preenchimento da Data Início.")
    LocalDate dataInicio;

    @NotNull(message = "É obrigatório o preenchimento da Data Fim.")
    LocalDate dataFim;

    ContaBancaria contaBancaria;

    Long exercicio;

    Long lote;

    Convenio convenio;

    public String getSearch() {
        // Both dates are formatted without a null check, so dataInicio and dataFim must be set.
        // Otherwise this line throws a NullPointerException.
        String search = "dataInicio: " + dataInicio.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))
                + " dataFim: " + dataFim.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))
                + " contaBancaria: " + Optional.ofNullable(contaBancaria).map(ContaBancaria::getDescricao).orElse(null)
                + " lote: " + lote
                + " convenio: " + Optional.ofNullable(convenio).map(Convenio::getDescricao).orElse(null)
                + " Ano: " + exercicio;
        // absent values are left blank instead of showing "null"
        search = search.replace("null", "");

        return search;
    }

    /**
     * Each fragment starts with " and ", so the result is meant to follow an existing where
     * condition. It is empty when no optional filter is set. For example, exercicio 2023 with lote
     * 5 gives " and lote.exercicio = 2023 and lote.lote = 5".
     */
    public String buildFiltro() {
        StringBuilder filtro = new StringBuilder();

        if (Objects.nonNull(contaBancaria)) {
            filtro.append(String.format(" and contabancaria.id = %d", contaBancaria.getId()));
        }

        if (Objects.nonNull(convenio)) {
            filtro.append(String.format(" and convenio.id = %d", convenio.getId()));
        }

        if (Objects.nonNull(exercicio)) {
            filtro.append(String.format(" and lote.exercicio = %d", exercicio));
        }

        if (Objects.nonNull(lote)) {
            filtro.append(String.format(" and lote.lote = %d", lote));
        }

        return filtro.toString();
    }

    /**
     * Equal start and end dates pass. Both dates must be non-null, or isAfter throws.
     */
    public void validaDatas() {
        if (dataInicio.isAfter(dataFim)) {
            throw new EloValidationException("Intervalo de datas inválido, favor corrija para prosseguir.");
        }
    }

}
