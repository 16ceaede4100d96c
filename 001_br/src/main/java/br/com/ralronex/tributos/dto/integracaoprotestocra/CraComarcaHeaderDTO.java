package br.com.ralronex.tributos.dto.integracaoprotestocra;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Objects;
import java.util.stream.Stream;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Header record ({@code <hd h01=".." .. h17=".."/>}) of a comarca in the CRA remessa XML.
 *
 * <p>h01 is the constant 0, h05/h06/h07 the transaction identification BFO/SDT/TPR, h08 the
 * remessa sequence of the municipality, h09 the number of transaction records, h10 the number of
 * titles, h11 the number of indications (always 0 here), h12 the number of original titles, h14
 * the layout version and h17 the record sequence, always 1 for the header.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@XmlAccessorType(XmlAccessType.FIELD)
public class CraComarcaHeaderDTO {

    public static final String IDENTIFICACAO_REGISTRO = "0";
    public static final String TRANSACAO_REMETENTE = "BFO";
    public static final String TRANSACAO_DESTINATARIO = "SDT";
    public static final String TRANSACAO_TIPO = "TPR";
    public static final String VERSAO_LAYOUT = "043";
    public static final Long SEQUENCIAL_REGISTRO_HEADER = 1L;
    public static final DateTimeFormatter FORMATO_DATA = DateTimeFormatter.ofPattern("ddMMyyyy");

    @XmlAttribute(name = "h01")
    private String identificacaoRegistro;

    @XmlAttribute(name = "h02")
    private String codApresentante;

    @XmlAttribute(name = "h03")
    private String nomeApresentante;

    /** Send date as ddMMyyyy. */
    @XmlAttribute(name = "h04")
    private String dataEnvioRemessa;

    @XmlAttribute(name = "h05")
    private String transacaoRemetente;

    @XmlAttribute(name = "h06")
    private String transacaoDestinatario;

    @XmlAttribute(name = "h07")
    private String transacaoTipo;

    @XmlAttribute(name = "h08")
    private Long sequencialRemessa;

    @XmlAttribute(name = "h09")
    private Long qtdeRegistrosTransacao;

    @XmlAttribute(name = "h10")
    private Long qtdeTitulosRemessa;

    @XmlAttribute(name = "h11")
    private Long qtdeIndicacoesRemessa;

    @XmlAttribute(name = "h12")
    private Long qtdeOriginaisRemessa;

    @XmlAttribute(name = "h13")
    private String identificacaoApresentante;

    @XmlAttribute(name = "h14")
    private String versaoLayout;

    @XmlAttribute(name = "h15")
    private String codigoMunicipio;

    @XmlAttribute(name = "h16")
    private String complementoRegistro;

    @XmlAttribute(name = "h17")
    private Long sequencialRegistro;

    /**
     * Header dated today. Every title of the remessa is sent as an original, so h12 repeats the
     * title count and no indication is declared.
     */
    public static CraComarcaHeaderDTO from(String nomeApresentante, Long sequencialRemessaCidade, String codIbgeCartorio, String codApresentante,
                                           Long qtdeRegistrosTransacao, Long qtdeTitulosRemessa) {
        return CraComarcaHeaderDTO.builder()
                .identificacaoRegistro(IDENTIFICACAO_REGISTRO)
                .codApresentante(codApresentante)
                .nomeApresentante(nomeApresentante)
                .dataEnvioRemessa(LocalDate.now().format(FORMATO_DATA))
                .transacaoRemetente(TRANSACAO_REMETENTE)
                .transacaoDestinatario(TRANSACAO_DESTINATARIO)
                .transacaoTipo(TRANSACAO_TIPO)
                .sequencialRemessa(sequencialRemessaCidade)
                .qtdeRegistrosTransacao(qtdeRegistrosTransacao)
                .qtdeTitulosRemessa(qtdeTitulosRemessa)
                .qtdeIndicacoesRemessa(0L)
                .qtdeOriginaisRemessa(qtdeTitulosRemessa)
                .identificacaoApresentante("")
                .versaoLayout(VERSAO_LAYOUT)
                .codigoMunicipio(codIbgeCartorio)
                .complementoRegistro("")
                .sequencialRegistro(SEQUENCIAL_REGISTRO_HEADER)
                .build();
    }

    /**
     * Somatório de segurança sent in the trailler: h09 + h10 + h11 + h12, nulls counting as zero.
     */
    public Long getSomatoriaSeguranca() {
        return Stream.of(qtdeRegistrosTransacao, qtdeTitulosRemessa, qtdeIndicacoesRemessa, qtdeOriginaisRemessa)
                .filter(Objects::nonNull)
                .reduce(0L, Long::sum);
    }

}
