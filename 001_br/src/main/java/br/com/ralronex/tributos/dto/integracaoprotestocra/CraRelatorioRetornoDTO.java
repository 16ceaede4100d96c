package br.com.ralronex.tributos.dto.integracaoprotestocra;

import static java.util.Objects.nonNull;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Report ({@code <relatorio>}) the CRA returns for a remessa. A file-level failure carries
 * {@code codigo} and {@code ocorrencia} at the root (e.g. 1001 ARQUIVO JA TRANSMITIDO); otherwise
 * there is one {@code <comarca>} per municipality with its own code.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@XmlRootElement(name = "relatorio")
@XmlAccessorType(XmlAccessType.FIELD)
public class CraRelatorioRetornoDTO {

    public static final String CODIGO_SUCESSO = "0000";

    @XmlElement(name = "nome_arquivo")
    private String nomeArquivo;

    @XmlElement(name = "datahora")
    private String dataHora;

    @XmlElement(name = "codigo")
    private String codigo;

    @XmlElement(name = "ocorrencia")
    private String ocorrencia;

    @XmlElement(name = "comarca")
    private List<CraComarcaRetornoDTO> comarcas;

    /** Never null: a report without comarcas gives an empty list. */
    public List<CraComarcaRetornoDTO> getComarcas() {
        if (comarcas == null) {
            comarcas = new ArrayList<>();
        }
        return comarcas;
    }

    /**
     * True when the whole file was refused, i.e. the root carries a code other than 0000.
     */
    public boolean isEnvioComErro() {
        return nonNull(codigo) && !codigo.trim().isEmpty() && !CODIGO_SUCESSO.equals(codigo.trim());
    }

}
