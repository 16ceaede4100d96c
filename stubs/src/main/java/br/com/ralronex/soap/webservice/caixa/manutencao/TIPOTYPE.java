// Stand-in for the JAXB binding of TIPO_TYPE, the title type of the bank's boleto maintenance SOAP
// service (SIBAR manutencao_cobranca_bancaria, boleto/externo); HIBRIDO asks for a boleto that also
// carries a Pix QR code.
package br.com.ralronex.soap.webservice.caixa.manutencao;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "TIPO_TYPE", namespace = ObjectFactory.NAMESPACE)
@XmlEnum
public enum TIPOTYPE {

    HIBRIDO
}
