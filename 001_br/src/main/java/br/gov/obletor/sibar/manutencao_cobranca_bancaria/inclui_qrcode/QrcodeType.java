/*
 * Maps the QRCODE element of the inclui_qrcode business input held by DadosEntradaNegocialType.
 * Scalar fields hold the title and the amount. Four nested types of the same package (DevedorType,
 * JurosType, MultaType and DescontoType) carry the debtor and the charge rules. JAXB writes all
 * ten children in propOrder order and leaves out every one that is null.
 */
package br.gov.obletor.sibar.manutencao_cobranca_bancaria.inclui_qrcode;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * The charge behind the QR code: the title it belongs to (beneficiary code and nosso número), due
 * date, days it stays payable after it, amount, debtor and the interest, fine and discount rules.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "qrcode_Type", namespace = "http://obletor.gov.br/sibar/manutencao_cobranca_bancaria/inclui_qrcode", propOrder = {
    "codigobeneficiario",
    "nossonumero",
    "datavencimento",
    "validadeaposvencimento",
    "valor",
    "devedor",
    "juros",
    "multa",
    "desconto",
    "solicitacaopagador"
})
public class QrcodeType {

    // Integer, so the beneficiary code must fit within 2147483647; a longer code does not fit this
    // field.
    @XmlElement(name = "CODIGO_BENEFICIARIO")
    protected Integer codigobeneficiario;
    // Long, so a nosso número with leading zeros is written without them: 0001234 goes out as
    // 1234.
    @XmlElement(name = "NOSSO_NUMERO")
    protected Long nossonumero;
    // Sent as an xsd:date, so build it without a time, like the discount DATA.
    @XmlElement(name = "DATA_VENCIMENTO")
    @XmlSchemaType(name = "date")
    protected XMLGregorianCalendar datavencimento;
    // An Integer count of days; a null leaves the element out rather than sending 0.
    @XmlElement(name = "VALIDADE_APOS_VENCIMENTO")
    protected Integer validadeaposvencimento;
    // Amount of the charge; the BigDecimal scale is written as set, so 150 and 150.00 produce
    // different text.
    @XmlElement(name = "VALOR")
    protected BigDecimal valor;
    // A null in DEVEDOR, JUROS, MULTA or DESCONTO drops that whole nested element from the
    // message.
    @XmlElement(name = "DEVEDOR")
    protected DevedorType devedor;
    // JurosType, MultaType and DescontoType here come from inclui_qrcode; objects built from the
    // altera_qrcode classes of the same names do not fit these fields.
    @XmlElement(name = "JUROS")
    protected JurosType juros;
    @XmlElement(name = "MULTA")
    protected MultaType multa;
    @XmlElement(name = "DESCONTO")
    protected DescontoType desconto;
    // A String sent only when set; no length limit is applied in this class.
    @XmlElement(name = "SOLICITACAO_PAGADOR")
    protected String solicitacaopagador;

    public Integer getCODIGOBENEFICIARIO() {
        return codigobeneficiario;
    }

    public void setCODIGOBENEFICIARIO(Integer value) {
        this.codigobeneficiario = value;
    }

    public Long getNOSSONUMERO() {
        return nossonumero;
    }

    public void setNOSSONUMERO(Long value) {
        this.nossonumero = value;
    }

    public XMLGregorianCalendar getDATAVENCIMENTO() {
        return datavencimento;
    }

    public void setDATAVENCIMENTO(XMLGregorianCalendar value) {
        this.datavencimento = value;
    }

    public Integer getVALIDADEAPOSVENCIMENTO() {
        return validadeaposvencimento;
    }

    public void setVALIDADEAPOSVENCIMENTO(Integer value) {
        this.validadeaposvencimento = value;
    }

    public BigDecimal getVALOR() {
        return valor;
    }

    public void setVALOR(BigDecimal value) {
        this.valor = value;
    }

    public DevedorType getDEVEDOR() {
        return devedor;
    }

    public void setDEVEDOR(DevedorType value) {
        this.devedor = value;
    }

    public JurosType getJUROS() {
        return juros;
    }

    public void setJUROS(JurosType value) {
        this.juros = value;
    }

    public MultaType getMULTA() {
        return multa;
    }

    public void setMULTA(MultaType value) {
        this.multa = value;
    }

    public DescontoType getDESCONTO() {
        return desconto;
    }

    public void setDESCONTO(DescontoType value) {
        this.desconto = value;
    }

    public String getSOLICITACAOPAGADOR() {
        return solicitacaopagador;
    }

    public void setSOLICITACAOPAGADOR(String value) {
        this.solicitacaopagador = value;
    }
}
