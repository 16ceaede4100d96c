// Stand-in for the JAXB binding of TITULO in an INCLUI_BOLETO request to the bank's boleto
// maintenance SOAP service (SIBAR manutencao_cobranca_bancaria, boleto/externo).
package br.com.ralronex.soap.webservice.caixa.manutencao;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Dates are xs:date (yyyy-MM-dd). PAGAMENTO goes with ordinary titles and TIPO HIBRIDO with Pix
 * titles; an unset block is left out of the message.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "titulo_entrada_Type", namespace = ObjectFactory.NAMESPACE, propOrder = {
    "nossonumero",
    "numerodocumento",
    "datavencimento",
    "valor",
    "tipoespecie",
    "flagaceite",
    "dataemissao",
    "jurosmora",
    "posvencimento",
    "codigomoeda",
    "pagador",
    "multa",
    "pagamento",
    "tipo"
})
public class TituloEntradaType {

    @XmlElement(name = "NOSSO_NUMERO")
    protected long nossonumero;
    @XmlElement(name = "NUMERO_DOCUMENTO", required = true)
    protected String numerodocumento;
    @XmlElement(name = "DATA_VENCIMENTO", required = true)
    @XmlSchemaType(name = "date")
    protected XMLGregorianCalendar datavencimento;
    @XmlElement(name = "VALOR", required = true)
    protected BigDecimal valor;
    @XmlElement(name = "TIPO_ESPECIE")
    protected short tipoespecie;
    @XmlElement(name = "FLAG_ACEITE", required = true)
    protected String flagaceite;
    @XmlElement(name = "DATA_EMISSAO")
    @XmlSchemaType(name = "date")
    protected XMLGregorianCalendar dataemissao;
    @XmlElement(name = "JUROS_MORA", required = true)
    protected JurosMoraType jurosmora;
    @XmlElement(name = "POS_VENCIMENTO")
    protected PosVencimentoType posvencimento;
    @XmlElement(name = "CODIGO_MOEDA")
    protected short codigomoeda;
    @XmlElement(name = "PAGADOR")
    protected PagadorType pagador;
    @XmlElement(name = "MULTA")
    protected MultaType multa;
    @XmlElement(name = "PAGAMENTO")
    protected PagamentoType pagamento;
    @XmlElement(name = "TIPO")
    protected TIPOTYPE tipo;

    public long getNOSSONUMERO() {
        return nossonumero;
    }

    public void setNOSSONUMERO(long value) {
        this.nossonumero = value;
    }

    public String getNUMERODOCUMENTO() {
        return numerodocumento;
    }

    public void setNUMERODOCUMENTO(String value) {
        this.numerodocumento = value;
    }

    public XMLGregorianCalendar getDATAVENCIMENTO() {
        return datavencimento;
    }

    public void setDATAVENCIMENTO(XMLGregorianCalendar value) {
        this.datavencimento = value;
    }

    public BigDecimal getVALOR() {
        return valor;
    }

    public void setVALOR(BigDecimal value) {
        this.valor = value;
    }

    public short getTIPOESPECIE() {
        return tipoespecie;
    }

    public void setTIPOESPECIE(short value) {
        this.tipoespecie = value;
    }

    public String getFLAGACEITE() {
        return flagaceite;
    }

    public void setFLAGACEITE(String value) {
        this.flagaceite = value;
    }

    public XMLGregorianCalendar getDATAEMISSAO() {
        return dataemissao;
    }

    public void setDATAEMISSAO(XMLGregorianCalendar value) {
        this.dataemissao = value;
    }

    public JurosMoraType getJUROSMORA() {
        return jurosmora;
    }

    public void setJUROSMORA(JurosMoraType value) {
        this.jurosmora = value;
    }

    public PosVencimentoType getPOSVENCIMENTO() {
        return posvencimento;
    }

    public void setPOSVENCIMENTO(PosVencimentoType value) {
        this.posvencimento = value;
    }

    public short getCODIGOMOEDA() {
        return codigomoeda;
    }

    public void setCODIGOMOEDA(short value) {
        this.codigomoeda = value;
    }

    public PagadorType getPAGADOR() {
        return pagador;
    }

    public void setPAGADOR(PagadorType value) {
        this.pagador = value;
    }

    public MultaType getMULTA() {
        return multa;
    }

    public void setMULTA(MultaType value) {
        this.multa = value;
    }

    public PagamentoType getPAGAMENTO() {
        return pagamento;
    }

    public void setPAGAMENTO(PagamentoType value) {
        this.pagamento = value;
    }

    public TIPOTYPE getTIPO() {
        return tipo;
    }

    public void setTIPO(TIPOTYPE value) {
        this.tipo = value;
    }
}
