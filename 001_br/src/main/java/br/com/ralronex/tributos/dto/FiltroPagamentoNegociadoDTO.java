package br.com.ralronex.tributos.dto;

import java.time.LocalDate;

import lombok.Data;

/**
 * Cadastro do pagamento negociado e data em que os acréscimos são calculados.
 */
@Data
public class FiltroPagamentoNegociadoDTO {

    private Long tipoCadastro;
    private Long cadastroGeral;
    private LocalDate dataReferencia;

}
