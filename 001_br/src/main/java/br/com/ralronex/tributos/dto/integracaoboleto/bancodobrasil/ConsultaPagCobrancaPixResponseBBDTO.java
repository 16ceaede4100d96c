/*
 * Receives a Pix record from the bank through Jackson and converts it to the shared
 * ConsultaPixResponseDTO with toConsultaPixResponseDTO. Unknown JSON properties are ignored both
 * here and in the nested payer. The payment time is parsed by PixHorarioDeserializer. The
 * inherited RespostaErroBBDTO fields also take part in equals and hashCode.
 */
package br.com.ralronex.tributos.dto.integracaoboleto.bancodobrasil;

import br.com.ralronex.core.enumerable.common.SimNao;
import br.com.ralronex.tributos.dto.integracaoboleto.ConsultaPixResponseDTO;
import br.com.ralronex.tributos.dto.pix.PixHorarioDeserializer;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.Objects;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.ObjectUtils;

/**
 * A Pix received as the Pix API of Banco do Brasil returns it by end-to-end id (BACEN standard
 * GET /pix/{e2eid}).
 */
@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class ConsultaPagCobrancaPixResponseBBDTO extends RespostaErroBBDTO {

    private String endToEndId;
    private String txid;
    private BigDecimal valor;
    private String chave;
    /**
     * The time is parsed by PixHorarioDeserializer rather than by Jackson's default date handling.
     */
    @JsonDeserialize(using = PixHorarioDeserializer.class)
    private LocalDateTime horario;
    private String infoPagador;
    /**
     * Only the payer's cpf or cnpj reach the converted result; nome is not copied.
     */
    private Pagador pagador;

    /**
     * The payment exists and is paid; the boleto fields are filled by the caller.
     */
    public ConsultaPixResponseDTO toConsultaPixResponseDTO() {
        final ConsultaPixResponseDTO dto = new ConsultaPixResponseDTO();
        dto.setTxid(txid);
        dto.setValorPagamento(valor);
        dto.setChaveRecebedor(chave);
        dto.setDataHoraPagamento(horario);
        dto.setInfoLivrePagador(infoPagador);
        if (Objects.nonNull(pagador)) {
            // The CPF is used when present, otherwise the CNPJ, and with neither the value is
            // null. A missing pagador leaves the field unset.
            dto.setCpfCnpjPagador(ObjectUtils.firstNonNull(pagador.getCpf(), pagador.getCnpj()));
        }
        // Both flags are set to the SIM sigla without looking at any field of the response.
        dto.setPagamentoEncontrado(SimNao.SIM.getSigla());
        dto.setPago(SimNao.SIM.getSigla());
        return dto;
    }

    @Data
    @NoArgsConstructor
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Pagador {
        private String cpf;
        private String cnpj;
        private String nome;
    }
}
