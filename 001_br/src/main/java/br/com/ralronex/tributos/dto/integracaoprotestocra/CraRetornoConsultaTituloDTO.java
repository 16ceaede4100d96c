/*
 * Holds the <titulo> element of a CRA query reply, bound field by field through JAXB. Every value,
 * dates and amounts included, is kept as the raw element text with no parsing.
 * CraRetornoConsultaDTO.isRetornoErro treats a reply as an error when this object or its situacao
 * is null, so a title whose situacao element did not bind looks like a title that was not found.
 */
package br.com.ralronex.tributos.dto.integracaoprotestocra;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Title found by the CRA title query ({@code <titulo>} inside {@code <consulta>}). situacao is
 * the CRA description of the title's situation, compared with SituacaoProtesto.descricaoCRA.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@XmlAccessorType(XmlAccessType.FIELD)
public class CraRetornoConsultaTituloDTO {

    @XmlElement(name = "nosso_numero")
    private String nossoNumero;

    @XmlElement(name = "numero_titulo")
    private String numeroTitulo;

    @XmlElement(name = "municipio")
    private String municipio;

    @XmlElement(name = "cartorio")
    private String cartorio;

    @XmlElement(name = "protocolo")
    private String protocolo;

    @XmlElement(name = "data_protocolo")
    private String dataProtocolo;

    @XmlElement(name = "nome_devedor")
    private String nomeDevedor;

    @XmlElement(name = "documento_devedor")
    private String documentoDevedor;

    /**
     * Valor and saldo are the raw text of the elements, so any arithmetic on them needs parsing
     * first.
     */
    @XmlElement(name = "valor")
    private String valor;

    @XmlElement(name = "saldo")
    private String saldo;

    /**
     * Read by isRetornoErro in the enclosing reply: null here turns the whole reply into an error.
     */
    @XmlElement(name = "situacao")
    private String situacao;

    @XmlElement(name = "data_ocorrencia")
    private String dataOcorrencia;

    @XmlElement(name = "ocorrencia")
    private String ocorrencia;

}
