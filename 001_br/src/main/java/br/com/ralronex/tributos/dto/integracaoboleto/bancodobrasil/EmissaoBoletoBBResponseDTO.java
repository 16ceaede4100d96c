package br.com.ralronex.tributos.dto.integracaoboleto.bancodobrasil;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * Answer of the boleto registration (Cobranças API) of Banco do Brasil; read when the bank
 * rejects the boleto to report its errors.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class EmissaoBoletoBBResponseDTO extends RespostaErroBBDTO {
    private String numero;
    private Integer numeroCarteira;
    private Integer numeroVariacaoCarteira;
    private Long codigoCliente;
    private String linhaDigitavel;
    private String codigoBarraNumerico;
    private Long numeroContratoCobranca;
}
