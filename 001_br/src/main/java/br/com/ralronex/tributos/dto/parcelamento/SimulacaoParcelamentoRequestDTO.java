package br.com.ralronex.tributos.dto.parcelamento;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * Request of a citizen to simulate an instalment plan of the chosen debts under a law
 * (parameter).
 */
@Data
public class SimulacaoParcelamentoRequestDTO {
    private Long tipoCadastro;
    private Long cadastroGeral;
    private Long idParamParcelamento;
    private Long numeroParcela;
    private Long requerente;
    private BigDecimal valorTotal;
    private List<Long> idDebitos = new ArrayList<>();
}
