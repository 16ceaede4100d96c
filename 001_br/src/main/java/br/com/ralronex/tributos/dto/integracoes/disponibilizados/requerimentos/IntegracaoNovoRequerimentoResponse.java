package br.com.ralronex.tributos.dto.integracoes.disponibilizados.requerimentos;

import br.com.ralronex.tributos.domain.Bloqueto;
import br.com.ralronex.tributos.domain.requerimento.Requerimento;
import br.com.ralronex.tributos.domain.requerimento.RequerimentoId;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Optional;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Reply to an integration that created a requerimento: its number and exercise, the boleto
 * generated for it and the URL to print that boleto.
 */
@Data
@NoArgsConstructor
public class IntegracaoNovoRequerimentoResponse {

    private Long entidade;

    private Long exercicio;

    private Long requerimento;

    private Long bloqueto;

    private Long exercicioBloqueto;

    private LocalDate dataVencimento;

    private BigDecimal valor;

    private String linhaDigitavel;

    private String urlImpressao;

    /**
     * Copies the id of the requerimento and, when it has one, the data of its boleto.
     */
    public static IntegracaoNovoRequerimentoResponse with(Requerimento requerimento) {
        IntegracaoNovoRequerimentoResponse response = new IntegracaoNovoRequerimentoResponse();
        Optional.ofNullable(requerimento.getId()).ifPresent((RequerimentoId id) -> {
            response.setEntidade(id.getEntidade());
            response.setExercicio(id.getExercicio());
            response.setRequerimento(id.getRequerimento());
        });
        Optional.ofNullable(requerimento.getBoleto()).ifPresent((Bloqueto boleto) -> {
            response.setBloqueto(boleto.getBloqueto());
            response.setExercicioBloqueto(boleto.getExercicioBloqueto());
            response.setDataVencimento(boleto.getDataVencimento());
            response.setValor(boleto.getValorBloqueto());
            response.setLinhaDigitavel(boleto.getLinhaDigitavel());
        });
        return response;
    }

    /** Sets the print URL and returns this response. */
    public IntegracaoNovoRequerimentoResponse andUrlImpressao(String urlImpressao) {
        this.urlImpressao = urlImpressao;
        return this;
    }

}
