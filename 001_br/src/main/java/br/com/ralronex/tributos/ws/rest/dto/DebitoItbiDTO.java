package br.com.ralronex.tributos.ws.rest.dto;

import br.com.ralronex.tributos.domain.relatorio.TipoRelatorio;

import lombok.Data;

/**
 * Request to issue the payment slip of an ITBI debt: the debt, the ITBI sequence, the slip
 * report configured for it, the user and the main buyer who pays.
 */
@Data
public class DebitoItbiDTO {
    private Long idDebito;
    private Long idSequencia;
    private TipoRelatorio tipoRelatorioBloqueto;
    private Long relatorioBloqueto;
    private String usuario;
    private Long pessoaCompradorPrincipal;
}
