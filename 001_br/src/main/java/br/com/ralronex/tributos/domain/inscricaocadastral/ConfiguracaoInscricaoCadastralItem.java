/*
 * Embeddable setting that formats one segment of an inscription value to a fixed width.
 */
package br.com.ralronex.tributos.domain.inscricaocadastral;

import javax.persistence.Embeddable;
import javax.validation.constraints.Max;
import javax.validation.constraints.Min;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.validator.constraints.Length;

@Embeddable
@Data
public class ConfiguracaoInscricaoCadastralItem {

	@Length(max = 30)
	private String descricao;
	
	@Min(0)
	@Max(7)
	private Long tamanho;
	
	private Boolean ativo; 
	
	/**
	 * When active, the value is zero-padded on the left to tamanho and then cut to tamanho: with
	 * tamanho 5, "42" becomes "00042" and "1234567" becomes "12345". Ativo and tamanho must be
	 * non-null.
	 */
	public String formatarValor(String valor) {
		if(ativo) {
			return StringUtils.truncate(StringUtils.leftPad(valor, tamanho.intValue(), '0'),tamanho.intValue());
		}
		return "";
	}
	
}
