package br.com.ralronex.tributos.dto.pagamento;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.LocalDate;

import lombok.Data;

/**
 * Request to the AISE web service that imports a bank return file: the file content with the
 * bank, convênio, account and layout identified from it.
 */
@Data
public class AiseImportacaoArquivoRetornoPagamentoDTO {

	private Long entidade;
	private Long exercicio;
	private String usuario;
	private Long banco;
	private Long convenio;
	@JsonProperty("contabancaria")
	private Long contaBancaria;
	@JsonProperty("tipoarquivo")
	private Long tipoArquivo;
	@JsonProperty("datamovimento")
	private LocalDate dataMovimento;
	@JsonProperty("datacredito")
	private LocalDate dataCredito;
	private String observacao;
	@JsonProperty("conteudoarquivo")
	private String conteudoArquivo;

	public static AiseImportacaoArquivoRetornoPagamentoDTO from(ImportacaoArquivoRetornoPagamentoDTO arquivoRetorno) {
		AiseImportacaoArquivoRetornoPagamentoDTO dto = new AiseImportacaoArquivoRetornoPagamentoDTO();
		dto.setDataMovimento(arquivoRetorno.getDataMovimento());
		dto.setDataCredito(arquivoRetorno.getDataCredito());
		dto.setObservacao(arquivoRetorno.getObservacao());
		return dto;
	}
}
