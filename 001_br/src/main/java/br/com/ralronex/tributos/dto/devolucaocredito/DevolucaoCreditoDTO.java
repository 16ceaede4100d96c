package br.com.ralronex.tributos.dto.devolucaocredito;

import java.math.BigDecimal;
import java.time.LocalDate;

import lombok.Data;

/**
 * A refund (devolução) made from a taxpayer credit: value, date, user, deduction reason and
 * situation description.
 */
@Data
public class DevolucaoCreditoDTO {
    private Long id;
    private BigDecimal valor;
    private LocalDate data;
    private String usuario;
    private String motivoDeducao;
    private String situacao;
}
