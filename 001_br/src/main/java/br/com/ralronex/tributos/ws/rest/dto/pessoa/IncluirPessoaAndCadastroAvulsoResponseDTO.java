/*
 * Builds the response returned after a person and a standalone registration are created, copying
 * their ids from a CadastroGeral. idCadastroGeralISS is written to JSON under the name
 * IDCadastroGeralISS.
 */
package br.com.ralronex.tributos.ws.rest.dto.pessoa;

import br.com.ralronex.tributos.domain.CadastroGeral;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

@Data
public class IncluirPessoaAndCadastroAvulsoResponseDTO {

	private Long pessoa;
	private Long cadastroGeral;
	private Long tipoCadastro;
	@JsonProperty("IDCadastroGeralISS")
	private Long idCadastroGeralISS;

    /**
     * Never sets idCadastroGeralISS, so it stays null unless set afterwards. A null pessoa or
     * tipoCadastro on the argument throws NullPointerException.
     */
    public static IncluirPessoaAndCadastroAvulsoResponseDTO of(final CadastroGeral cadastroAvulso) {
        IncluirPessoaAndCadastroAvulsoResponseDTO incluirPessoaResponseDTO = new IncluirPessoaAndCadastroAvulsoResponseDTO();
        incluirPessoaResponseDTO.setPessoa(cadastroAvulso.getPessoa().getId_2());
        incluirPessoaResponseDTO.setCadastroGeral(cadastroAvulso.getCadastroGeral());
        // Stores the enum's numeric value, not the enum itself.
        incluirPessoaResponseDTO.setTipoCadastro(cadastroAvulso.getTipoCadastro().getValue());
        return incluirPessoaResponseDTO;
    }

}
