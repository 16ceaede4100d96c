/*
 * Builds the Sicredi instruction that changes the due date of an already registered boleto. The
 * static from reads agency, posto and cedente from the boleto's convênio, adds the nosso número
 * and writes the new date, as dd/MM/yyyy, in the instruction complement.
 */
package br.com.ralronex.tributos.dto.integracaoboleto.sicredi;

import br.com.ralronex.tributos.domain.Bloqueto;
import br.com.ralronex.tributos.domain.Convenio;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

/**
 * Instruction command of the Sicredi collection API that changes the due date of a registered
 * boleto; the new date goes in complementoInstrucao as dd/MM/yyyy.
 */
@Data
@NoArgsConstructor
public class AlteracaoVencimentoBoletoSicrediDTO {

    public static final String INSTRUCAO_ALTERACAO_VENCIMENTO = "ALTERACAO_VENCIMENTO";

    private String agencia;
    private String posto;
    private String cedente;
    private String nossoNumero;
    private String instrucaoComando;
    private String complementoInstrucao;

    /**
     * The new due date must not be null, because format is called on it directly.
     */
    public static AlteracaoVencimentoBoletoSicrediDTO from(Bloqueto boleto, LocalDate vencimento) {
        final Convenio convenio = boleto.getModeloBloqueto().getConvenio();
        final AlteracaoVencimentoBoletoSicrediDTO dto = new AlteracaoVencimentoBoletoSicrediDTO();
        // Pads the agency to four digits, e.g. "123" gives "0123".
        dto.setAgencia(StringUtils.leftPad(convenio.getContaBancaria().getAgencia().getAgencia(), 4, "0"));
        dto.setPosto(convenio.getCodigoPosto());
        dto.setCedente(convenio.getCodigoCedente());
        dto.setNossoNumero(boleto.getNossoNumero());
        dto.setInstrucaoComando(INSTRUCAO_ALTERACAO_VENCIMENTO);
        // This API takes slashes in this date, unlike the dotted Banco do Brasil format.
        dto.setComplementoInstrucao(vencimento.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")));
        return dto;
    }
}
