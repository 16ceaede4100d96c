package br.com.ralronex.tributos.dto;

import br.com.ralronex.tributos.domain.Debito;
import br.com.ralronex.tributos.domain.DebitoParcela;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Chave de um débito (id e chave composta). Serve também de chave de mapa, por isso equals e
 * hashCode usam todos os campos.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DebitoIdDTO {

    private Long idDebito;
    private Long entidade;
    private Long exercicio;
    private Long tipoCadastro;
    private Long cadastroGeral;
    private Long divida;
    private Long subDivida;
    private Long idParcelamento;

    public static DebitoIdDTO of(Long idDebito, Long entidade, Long exercicio, Long tipoCadastro,
                                 Long cadastroGeral, Long divida, Long subDivida) {
        return new DebitoIdDTO(idDebito, entidade, exercicio, tipoCadastro, cadastroGeral, divida, subDivida, null);
    }

    public static DebitoIdDTO from(Debito debito) {
        return of(debito.getId(), debito.getEntidade(), debito.getExercicio(), debito.getTipoCadastro(),
                debito.getCadastroGeralId(), debito.getGuiaRecolhimento(), debito.getSubDivida());
    }

    /**
     * A chave vem do id da parcela; o id do débito, do débito da parcela.
     */
    public static DebitoIdDTO from(DebitoParcela parcela) {
        return of(parcela.getDebito().getId(), parcela.getId().getEntidade(), parcela.getId().getExercicio(),
                parcela.getId().getTipoCadastro(), parcela.getId().getCadastroGeral(), parcela.getId().getDivida(),
                parcela.getId().getSubDivida());
    }

    public static DebitoIdDTO from(GerarDebitoResponseDTO debitoGerado) {
        return of(debitoGerado.getIdDebito(), debitoGerado.getEntidade(), debitoGerado.getExercicio(),
                debitoGerado.getTipoCadastro(), debitoGerado.getCadastroGeral(), debitoGerado.getGuiaRecolhimento(),
                debitoGerado.getSubDivida());
    }
}
