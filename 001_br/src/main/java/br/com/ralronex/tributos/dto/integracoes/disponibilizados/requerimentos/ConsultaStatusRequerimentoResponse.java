package br.com.ralronex.tributos.dto.integracoes.disponibilizados.requerimentos;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Payment situation of the boleto of a requerimento, as returned to integrations. Built by the
 * JPQL constructor expression of RequerimentoRepository.consultaSituacaoBoleto, whose argument
 * order is requerimento, exercicio, bloqueto and pago.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ConsultaStatusRequerimentoResponse {

    private Long requerimento;

    private Long exercicio;

    private Long bloqueto;

    private Boolean pago;

}
