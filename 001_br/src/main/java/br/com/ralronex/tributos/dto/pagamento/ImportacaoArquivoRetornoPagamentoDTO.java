package br.com.ralronex.tributos.dto.pagamento;

import java.time.LocalDate;

import lombok.Data;

import org.springframework.format.annotation.DateTimeFormat;

/**
 * Form fields sent with a bank return file to import (the file itself goes apart).
 */
@Data
public class ImportacaoArquivoRetornoPagamentoDTO {

	@DateTimeFormat(pattern = "yyyy-MM-dd")
	private LocalDate dataMovimento;

	@DateTimeFormat(pattern = "yyyy-MM-dd")
	private LocalDate dataCredito;

	private String observacao;
}
