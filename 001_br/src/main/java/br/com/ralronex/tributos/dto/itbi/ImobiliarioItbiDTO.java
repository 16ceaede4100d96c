package br.com.ralronex.tributos.dto.itbi;

import br.com.ralronex.tributos.util.ConvertToUpperCase;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * Request to register an ITBI (property transfer tax) of a cadastro: its type and parameter, the
 * values of the transaction, the parties and the built segments transferred.
 */
@Data
public class ImobiliarioItbiDTO {

    private Long tipoCadastro;
    private Long cadastroGeral;
    private Long codigoItbi;
    private Long tipoItbi;
    private Long parametroItbi;
    private BigDecimal valor = BigDecimal.ZERO;
    private BigDecimal valorFinanciado = BigDecimal.ZERO;
    private BigDecimal baseCalculo = BigDecimal.ZERO;
    private BigDecimal baseCalculoFinanciado = BigDecimal.ZERO;
    private BigDecimal areaTerreno = BigDecimal.ZERO;
    private BigDecimal areaConstruida = BigDecimal.ZERO;
    private String observacao;
    private List<ProprietarioItbiDTO> compradores = new ArrayList<>();
    private List<ProprietarioItbiDTO> vendedores = new ArrayList<>();
    private List<ProprietarioItbiDTO> anuentes = new ArrayList<>();
    private List<ProprietarioItbiDTO> novosProprietarios = new ArrayList<>();
    private List<SegmentoItbiDTO> segmentos = new ArrayList<>();

    /**
     * Upper-cases the text fields of the ITBI and of every party.
     */
    public void convertToUpperCase() {
        ConvertToUpperCase.convert(this);
        compradores.forEach(ConvertToUpperCase::convert);
        vendedores.forEach(ConvertToUpperCase::convert);
        anuentes.forEach(ConvertToUpperCase::convert);
        novosProprietarios.forEach(ConvertToUpperCase::convert);
    }

    /**
     * A built segment of the property included in the transfer.
     */
    @Data
    public static class SegmentoItbiDTO {
        private Long sequencia;
        private Long tipoSegmento;
        private BigDecimal areaConstruida = BigDecimal.ZERO;
        private BigDecimal valorVenal = BigDecimal.ZERO;
    }
}
