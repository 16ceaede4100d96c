/*
 * Holds the result of a Pix payment lookup, joining payment data from an Itau paid-Pix record with
 * details of a matching boleto. fromItauPixPago builds the payment part; fillBoletoInfo then adds
 * boleto identifiers, barcode and paid flag when a boleto exists.
 */
package br.com.ralronex.tributos.dto.integracaoboleto;

import br.com.ralronex.core.enumerable.common.SimNao;
import br.com.ralronex.tributos.domain.Bloqueto;
import br.com.ralronex.tributos.dto.itau.ItauPixPago;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.Optional;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class ConsultaPixResponseDTO {

    private String txid;
    private BigDecimal valorPagamento;
    private String chaveRecebedor;
    private LocalDateTime dataHoraPagamento;

    private String infoLivrePagador;
    private String cpfCnpjPagador;

    private String codigoBarrasBoleto;

    private Long idkeyBoleto;
    private Long entidadeBoleto;
    private Long exercicioBoleto;
    private Long numeroBoleto;

    /**
     * Both flags default to the NAO sigla, so a DTO built without payment data reports not paid
     * and not found.
     */
    private String pago = SimNao.NAO.getSigla();
    private String pagamentoEncontrado = SimNao.NAO.getSigla();
    private String mensagemErro;

    private Boolean boletoPago;

    /**
     * Only the found flag and message are set; pago keeps its NAO default.
     */
    public ConsultaPixResponseDTO(String pagamentoEncontrado, String mensagemErro) {
        this.pagamentoEncontrado = pagamentoEncontrado;
        this.mensagemErro = mensagemErro;
    }

    public void fillBoletoInfo(Optional<Bloqueto> bloqueto) {

        // An empty Optional changes nothing, leaving every boleto field null.
        bloqueto.ifPresent(boleto -> {
            this.setIdkeyBoleto(boleto.getId_2());
            this.setEntidadeBoleto(boleto.getEntidade());
            this.setExercicioBoleto(boleto.getExercicioBloqueto());
            this.setNumeroBoleto(boleto.getBloqueto());
            this.setCodigoBarrasBoleto(boleto.getCodigoBarras());
            this.setBoletoPago(boleto.getPago());
        });

    }

    public static ConsultaPixResponseDTO fromItauPixPago(ItauPixPago itauPixPago) {

        var dto = new ConsultaPixResponseDTO();

        dto.setValorPagamento(itauPixPago.getValor());
        dto.setTxid(itauPixPago.getTxid());
        dto.setChaveRecebedor(itauPixPago.getChave());
        dto.setDataHoraPagamento(itauPixPago.getHorario());

        // Payer fields infoLivrePagador and cpfCnpjPagador stay null here.
        dto.setPagamentoEncontrado(SimNao.SIM.getSigla());
        dto.setPago(SimNao.SIM.getSigla());

        return dto;
    }

}
