package br.com.ralronex.tributos.dto.integracaoprotestocra;

import static java.util.Objects.nonNull;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One comarca of the CRA report returned after sending a remessa, e.g.
 * {@code <comarca codmun="3550308"><datahora>..</datahora><codigo>0000</codigo>
 * <ocorrencia>REGISTROS OK</ocorrencia><total_registros>10</total_registros></comarca>}.
 * The CRA writes the municipality attribute both as "codmun" and as "CodMun", so both are read.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@XmlAccessorType(XmlAccessType.FIELD)
public class CraComarcaRetornoDTO {

    public static final String CODIGO_REGISTROS_OK = "0000";

    @XmlAttribute(name = "codmun")
    private String codMun;

    @XmlAttribute(name = "CodMun")
    private String codMunAlternativo;

    @XmlElement(name = "datahora")
    private String dataHora;

    @XmlElement(name = "dataoperacao")
    private String dataOperacao;

    /** Line of the file with the error, when there is one. */
    @XmlElement(name = "registro")
    private String registro;

    @XmlElement(name = "codigo")
    private String codigo;

    @XmlElement(name = "ocorrencia")
    private String ocorrencia;

    @XmlElement(name = "total_registros")
    private Long totalRegistros;

    @XmlElementWrapper(name = "titulos")
    @XmlElement(name = "titulo")
    private List<Titulo> titulos;

    /** IBGE code of the municipality, trimmed, whichever spelling of the attribute came. */
    public String getCodigoMunicipio() {
        String codigoMunicipio = nonNull(codMun) ? codMun : codMunAlternativo;
        return nonNull(codigoMunicipio) ? codigoMunicipio.trim() : null;
    }

    /** True when the CRA accepted the records of this comarca (code 0000). */
    public boolean isRegistrosOk() {
        return nonNull(codigo) && CODIGO_REGISTROS_OK.equals(codigo.trim());
    }

    /** Image situation of a title, reported when the CRA checks the sent images. */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Titulo {

        @XmlElement(name = "nome_devedor")
        private String nomeDevedor;

        @XmlElement(name = "documento_devedor")
        private String documentoDevedor;

        @XmlElement(name = "saldo")
        private String saldo;

        @XmlElement(name = "numero_titulo")
        private String numeroTitulo;

        @XmlElement(name = "nosso_numero")
        private String nossoNumero;

        @XmlElement(name = "imagem")
        private String imagem;

    }

}
