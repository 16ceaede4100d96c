package br.com.ralronex.tributos.dto.pagamento;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * Answer of the AISE web service to the import of a bank return file: the payment lots it
 * generated and the messages of the import.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class AiseImportacaoArquivoRetornoPagamentoResultDTO {

	@JsonProperty("lotesgerados")
	private List<LoteGerado> lotesGerados = new ArrayList<>();
	private List<String> mensagens = new ArrayList<>();

	@Data
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class LoteGerado {
		private Long entidade;
		private Long exercicio;
		private Long lote;
		@JsonProperty("quantidadepagamentos")
		private Long quantidadePagamentos;
		private BigDecimal valor;
	}
}
