package br.com.ralronex.soap.webservice.caixa;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each Java content interface and Java element interface
 * generated in the br.com.ralronex.soap.webservice.caixa package.
 *
 * <p>An ObjectFactory allows you to programmatically construct new instances of the Java
 * representation for XML content. The Java representation of XML content can consist of schema
 * derived interfaces and classes representing the binding of schema type definitions, element
 * declarations and model groups. Factory methods for each of these are provided in this class.
 */
@XmlRegistry
public class ObjectFactory {

  private static final QName _SERVICOENTRADA_QNAME =
      new QName(
          "http://obletor.gov.br/sibar/manutencao_cobranca_bancaria/baixa_qrcode", "SERVICO_ENTRADA");

  private static final QName _SERVICOSAIDA_QNAME =
      new QName(
          "http://obletor.gov.br/sibar/manutencao_cobranca_bancaria/baixa_qrcode", "SERVICO_SAIDA");

  /**
   * JAXB creates the registry by reflection, so this public no-argument constructor is required.
   */
  public ObjectFactory() {}

  /** Create an instance of {@link DadosSaidaNegocialType} */
  public DadosSaidaNegocialType createDadosSaidaNegocialType() {
    return new DadosSaidaNegocialType();
  }

  /** Create an instance of {@link ServicoEntradaNegocialType} */
  public ServicoEntradaNegocialType createServicoEntradaNegocialType() {
    return new ServicoEntradaNegocialType();
  }

  /** Create an instance of {@link ServicoSaidaNegocialType} */
  public ServicoSaidaNegocialType createServicoSaidaNegocialType() {
    return new ServicoSaidaNegocialType();
  }

  /** Create an instance of {@link DadosEntradaNegocialType} */
  public DadosEntradaNegocialType createDadosEntradaNegocialType() {
    return new DadosEntradaNegocialType();
  }

  /**
   * Create an instance of {@link JAXBElement }{@code <}{@link ServicoEntradaNegocialType }{@code
   * >}
   */
  @XmlElementDecl(
      namespace = "http://obletor.gov.br/sibar/manutencao_cobranca_bancaria/baixa_qrcode",
      name = "SERVICO_ENTRADA")
  public JAXBElement<ServicoEntradaNegocialType> createSERVICOENTRADA(
      ServicoEntradaNegocialType value) {
    // A null scope makes this a global element declaration rather than one local to a containing
    // type.
    return new JAXBElement<>(
        _SERVICOENTRADA_QNAME, ServicoEntradaNegocialType.class, null, value);
  }

  /**
   * Create an instance of {@link JAXBElement }{@code <}{@link ServicoSaidaNegocialType }{@code >}
   */
  @XmlElementDecl(
      namespace = "http://obletor.gov.br/sibar/manutencao_cobranca_bancaria/baixa_qrcode",
      name = "SERVICO_SAIDA")
  public JAXBElement<ServicoSaidaNegocialType> createSERVICOSAIDA(ServicoSaidaNegocialType value) {
    // Wraps the body so it marshals as the SERVICO_SAIDA root element.
    return new JAXBElement<>(_SERVICOSAIDA_QNAME, ServicoSaidaNegocialType.class, null, value);
  }
}
