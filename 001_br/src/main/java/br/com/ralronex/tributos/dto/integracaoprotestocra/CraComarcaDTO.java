package br.com.ralronex.tributos.dto.integracaoprotestocra;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One comarca block of the CRA remessa XML: {@code <comarca CodMun="...">} holding the header
 * ({@code hd}), the transactions ({@code tr}) and the trailler ({@code tl}) of one municipality.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@XmlAccessorType(XmlAccessType.FIELD)
public class CraComarcaDTO {

    /** IBGE code of the municipality (seven digits). */
    @XmlAttribute(name = "CodMun")
    private String codigoMunicipio;

    @XmlElement(name = "hd")
    private CraComarcaHeaderDTO header;

    @XmlElement(name = "tr")
    private List<CraComarcaTransacaoDTO> transacoes;

    @XmlElement(name = "tl")
    private CraComarcaTraillerDTO trailler;

}
