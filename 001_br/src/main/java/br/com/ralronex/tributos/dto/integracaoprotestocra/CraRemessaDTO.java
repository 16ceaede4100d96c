/*
 * JAXB-mapped root "remessa" element holding a file name and a list of comarca entries. Field
 * access binds only the annotated fields, so the derived total below is not written to the XML.
 */
package br.com.ralronex.tributos.dto.integracaoprotestocra;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@XmlRootElement(name = "remessa")
@XmlAccessorType(XmlAccessType.FIELD)
public class CraRemessaDTO {

    @XmlElement(name = "nome_arquivo")
    private String nomeArquivo;

    @XmlElement(name = "comarca")
    private List<CraComarcaDTO> comarcas;

    /**
     * Adds each comarca header's transaction-record count, starting from 0L. An empty list yields
     * 0. A null list, header or count throws a NullPointerException.
     */
    public Long getTotalRegistros() {
        return comarcas.stream().map(CraComarcaDTO::getHeader).map(CraComarcaHeaderDTO::getQtdeRegistrosTransacao).reduce(0L, Long::sum);
    }

}
