package br.com.ralronex.tributos.dto.integracaoprotestocra;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Optional;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Trailler record ({@code <tl t01=".." .. t08=".."/>}) of a comarca in the CRA remessa XML: t01
 * is the constant 9, t05 the somatório de segurança of the header (h09 + h10 + h11 + h12), t06
 * the sum of the title balances (t18) and t08 the record sequence.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@XmlAccessorType(XmlAccessType.FIELD)
public class CraComarcaTraillerDTO {

    public static final String IDENTIFICACAO_REGISTRO = "9";
    public static final DateTimeFormatter FORMATO_DATA = DateTimeFormatter.ofPattern("ddMMyyyy");

    @XmlAttribute(name = "t01")
    private String identificacaoRegistro;

    @XmlAttribute(name = "t02")
    private String codApresentante;

    @XmlAttribute(name = "t03")
    private String nomeApresentante;

    /** Send date as ddMMyyyy. */
    @XmlAttribute(name = "t04")
    private String dataEnvioRemessa;

    @XmlAttribute(name = "t05")
    private Long somatoriaSeguranca;

    @XmlAttribute(name = "t06")
    private BigDecimal somatoriaSaldoTitulo;

    @XmlAttribute(name = "t07")
    private String complementoRegistro;

    @XmlAttribute(name = "t08")
    private Long sequencialRegistro;

    /**
     * Trailler dated today; the balance sum is sent with two decimals (null counts as zero).
     */
    public static CraComarcaTraillerDTO from(String nomeApresentante, String codApresentante, Long somatoriaSeguranca,
                                             Long sequencialRegistro, BigDecimal somatoriaSaldoTitulo) {
        return CraComarcaTraillerDTO.builder()
                .identificacaoRegistro(IDENTIFICACAO_REGISTRO)
                .codApresentante(codApresentante)
                .nomeApresentante(nomeApresentante)
                .dataEnvioRemessa(LocalDate.now().format(FORMATO_DATA))
                .somatoriaSeguranca(somatoriaSeguranca)
                .somatoriaSaldoTitulo(Optional.ofNullable(somatoriaSaldoTitulo).orElse(BigDecimal.ZERO).setScale(2, RoundingMode.HALF_EVEN))
                .complementoRegistro("")
                .sequencialRegistro(sequencialRegistro)
                .build();
    }

}
