package br.com.ralronex.tributos.dto;

import br.com.ralronex.tributos.domain.mobiliario.CadastroMobiliarioCnae;

import lombok.Data;

/**
 * CNAE de uma empresa na alteração cadastral: o id do CNAE e se é a atividade principal.
 */
@Data
public class CadastroMobiliarioCnaeDTO {

    private Long cnae;
    private Boolean principal = Boolean.FALSE;

    public static CadastroMobiliarioCnaeDTO from(CadastroMobiliarioCnae cadastroMobiliarioCnae) {
        CadastroMobiliarioCnaeDTO dto = new CadastroMobiliarioCnaeDTO();
        dto.setCnae(cadastroMobiliarioCnae.getCnae().getId_2());
        dto.setPrincipal(cadastroMobiliarioCnae.getPrincipal());
        return dto;
    }
}
