package br.com.ralronex.tributos.dto.integracaoprotestocra;

import static java.util.Objects.isNull;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Reply ({@code <consulta>}) of the CRA title query. When the title is not found the CRA sends
 * only the query data and an occurrence (e.g. "Título não encontrado") without {@code <titulo>}.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@XmlRootElement(name = "consulta")
@XmlAccessorType(XmlAccessType.FIELD)
public class CraRetornoConsultaDTO {

    @XmlElement(name = "data_consulta")
    private String dataConsulta;

    @XmlElement(name = "nosso_numero")
    private String nossoNumero;

    @XmlElement(name = "numero_titulo")
    private String numeroTitulo;

    @XmlElement(name = "codigo")
    private String codigo;

    @XmlElement(name = "ocorrencia")
    private String ocorrencia;

    @XmlElement(name = "titulo")
    private CraRetornoConsultaTituloDTO titulo;

    /** True when no title came back, so only the occurrence explains the reply. */
    public boolean isRetornoErro() {
        return isNull(titulo) || isNull(titulo.getSituacao());
    }

}
