/*
 * Holds a short view of a register, namely its type and its number. The constructor and both from
 * factories set only tipoCadastro and cadastroGeral. The pessoa and tipoSituacaoMobiliario fields
 * stay null unless a caller sets them.
 */
package br.com.ralronex.tributos.dto;

import br.com.ralronex.tributos.domain.CadastroGeral;
import br.com.ralronex.tributos.domain.TipoCadastro;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class CadastroGeralResumidoDTO {
    private Long cadastroGeral;
    private TipoCadastro tipoCadastro;
    private Long pessoa;
    private Long tipoSituacaoMobiliario;


    public CadastroGeralResumidoDTO(TipoCadastro tipoCadastro, Long cadastroGeral) {
        this();
        this.tipoCadastro = tipoCadastro;
        this.cadastroGeral = cadastroGeral;
    }

    /**
     * Copies only the entity's type and number, so pessoa and tipoSituacaoMobiliario stay null.
     */
    public static CadastroGeralResumidoDTO from(CadastroGeral cadastroGeral) {
        CadastroGeralResumidoDTO dto = new CadastroGeralResumidoDTO();
        dto.setTipoCadastro(cadastroGeral.getTipoCadastro());
        dto.setCadastroGeral(cadastroGeral.getCadastroGeral());
        return dto;
    }

    /**
     * Gives the same result as the two-argument constructor, built through setters.
     */
    public static CadastroGeralResumidoDTO from(TipoCadastro tipoCadastro, Long cadastroGeral) {
        CadastroGeralResumidoDTO dto = new CadastroGeralResumidoDTO();
        dto.setTipoCadastro(tipoCadastro);
        dto.setCadastroGeral(cadastroGeral);
        return dto;
    }

}
