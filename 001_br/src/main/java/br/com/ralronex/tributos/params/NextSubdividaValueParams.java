/*
 * Holds the four-part key used to find the next sub-debt number. It can be built from raw values
 * or from a DebitoManualDTO.
 */
package br.com.ralronex.tributos.params;

import br.com.ralronex.tributos.dto.DebitoManualDTO;

import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Cadastro, exercise and debt (divida) whose next sub-debt number is wanted.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class NextSubdividaValueParams {
    private Long tipoCadastro;
    private Long cadastroGeral;
    private Long exercicio;
    private Long divida;

    public static NextSubdividaValueParams of(Long tipoCadastro, Long cadastroGeral, Long exercicio, Long divida) {
        return new NextSubdividaValueParams(tipoCadastro, cadastroGeral, exercicio, divida);
    }

    /**
     * A null tipoCadastro in the DTO becomes null here instead of a NullPointerException; the
     * other three values are copied as given.
     */
    public static NextSubdividaValueParams of(DebitoManualDTO debitoManualDTO) {
        return new NextSubdividaValueParams(
                Objects.nonNull(debitoManualDTO.getTipoCadastro()) ? debitoManualDTO.getTipoCadastro().getValue() : null,
                debitoManualDTO.getCadastroGeral(),
                debitoManualDTO.getExercicio(),
                debitoManualDTO.getDivida());
    }
}
