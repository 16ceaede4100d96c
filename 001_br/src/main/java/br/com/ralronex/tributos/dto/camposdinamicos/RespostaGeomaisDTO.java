package br.com.ralronex.tributos.dto.camposdinamicos;

import lombok.Data;

/**
 * An answer of any dynamic-field table (avulso, mobiliário, logradouro, rural, segmento,
 * terreno) with its field, chosen alternative and group, as offered to the Geomais integration.
 */
@Data
public class RespostaGeomaisDTO {
	private Long id;
	private Long referencia;
	private String valor;
	private Long idCampo;
	private String campoDescricao;
	private String campoTipo;
	private Long campoCodigo;
	private Long alternativaId;
	private Long alternativaCodigo;
	private String alternativaDescricao;
	private Long grupoId;
	private String grupoDescricao;
}
