package br.com.ralronex.tributos.domain.relatorio;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Embeddable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Key of a report: the module code ("05" for the tax module), the report type (system or user)
 * and the report number within them.
 */
@Embeddable
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RelatorioPK implements Serializable {

	@Column(name = "modulo", length = 2)
	private String modulo;

	@Convert(converter = TipoRelatorioConverter.class)
	@Column(name = "tiporelatorio", length = 1)
	private TipoRelatorio tipoRelatorio;

	@Column(name = "relatorio")
	private Integer relatorio;

	public static RelatorioPK from(String modulo, TipoRelatorio tipoRelatorio, Integer relatorio) {
		return new RelatorioPK(modulo, tipoRelatorio, relatorio);
	}
}
