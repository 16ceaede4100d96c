package br.com.ralronex.tributos.dto;

import br.com.ralronex.tributos.domain.Pessoa;
import br.com.ralronex.tributos.domain.TipoCadastro;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Cadastro de uma simulação de cálculo a notificar, com o valor calculado somado. O construtor
 * segue a ordem da expressão "select new" do leitor do job.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ComunicadoSimulacaoCalculoDTO {

    private Long calculoId;
    private TipoCadastro tipoCadastro;
    private Long cadastroGeral;
    private Long idCadastroGeral;
    private Pessoa pessoa;
    private String nomePessoa;
    private BigDecimal valor;

}
