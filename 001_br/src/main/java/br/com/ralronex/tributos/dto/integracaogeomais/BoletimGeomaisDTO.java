package br.com.ralronex.tributos.dto.integracaogeomais;

import br.com.ralronex.tributos.domain.ModeloResposta;
import br.com.ralronex.tributos.domain.BoletimLogradouro;
import br.com.ralronex.tributos.domain.camposdinamicos.Alternativa;
import br.com.ralronex.tributos.domain.camposdinamicos.Campo;
import br.com.ralronex.tributos.domain.camposdinamicos.Resposta;
import br.com.ralronex.tributos.domain.camposdinamicos.RespostaSegmento;
import br.com.ralronex.tributos.domain.camposdinamicos.RespostaTerreno;
import br.com.ralronex.tributos.domain.imobiliario.BoletimImobiliarioSegmento;
import br.com.ralronex.tributos.domain.imobiliario.BoletimImobiliarioTerreno;
import br.com.ralronex.tributos.domain.imobiliario.CadastroImobiliario;
import br.com.ralronex.tributos.domain.imobiliario.CadastroImobiliarioSegmento;

import java.util.Objects;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One answer of a bulletin (boletim) exchanged with Geomais. resposta.id is the chosen
 * alternative (or the model answer of the old bulletins), resposta.campo the field and
 * resposta.valor the typed value.
 */
@Data
@NoArgsConstructor
public class BoletimGeomaisDTO {

    /**
     * Initialized so that from and the toEntity methods can call getResposta without a null check.
     * A JSON body without the property keeps this instance.
     */
    private RespostaGeomais resposta = new RespostaGeomais();

    /**
     * Copies the answer's alternative id, field data and value. The resposta argument itself must
     * not be null.
     */
    public static BoletimGeomaisDTO from(Resposta resposta) {
        BoletimGeomaisDTO dto = new BoletimGeomaisDTO();
        // With no alternative the id stays null.
        dto.getResposta().setId(Objects.nonNull(resposta.getAlternativa()) ? resposta.getAlternativa().getId() : null);
        // The field is copied only when present, otherwise campo stays null in the output.
        if (Objects.nonNull(resposta.getCampo())) {
            CampoGeomais campo = new CampoGeomais();
            campo.setId(resposta.getCampo().getId());
            campo.setCodigo(resposta.getCampo().getCodigo());
            campo.setIdentificador(resposta.getCampo().getIdentificador());
            campo.setDescricao(resposta.getCampo().getDescricao());
            dto.getResposta().setCampo(campo);
        }
        dto.getResposta().setValor(resposta.getValor());
        return dto;
    }

    /**
     * The register, alternative and field are set as the caller passes them; only the value is
     * taken from this answer, and resposta.id and resposta.campo are not read.
     */
    public RespostaTerreno toEntityRespotaTerreno(CadastroImobiliario cadastroImobiliario, Alternativa alternativa, Campo campo) {
        RespostaTerreno respostaTerreno = new RespostaTerreno();
        respostaTerreno.setCadastroImobiliario(cadastroImobiliario);
        respostaTerreno.setAlternativa(alternativa);
        respostaTerreno.setCampo(campo);
        respostaTerreno.setValor(resposta.getValor());
        return respostaTerreno;
    }

    /**
     * Same mapping as the land answer, but attached to a segment of the register instead of the
     * register.
     */
    public RespostaSegmento toEntityRespotaSegmento(CadastroImobiliarioSegmento segmento, Alternativa alternativa, Campo campo) {
        RespostaSegmento respostaSegmento = new RespostaSegmento();
        respostaSegmento.setSegmento(segmento);
        respostaSegmento.setAlternativa(alternativa);
        respostaSegmento.setCampo(campo);
        respostaSegmento.setValor(resposta.getValor());
        return respostaSegmento;
    }

    /**
     * Builds the model-answer form of the land bulletin, keyed by the register id, with the value
     * of this answer.
     */
    public BoletimImobiliarioTerreno toEntityTerreno(Long idCadastroImobiliario, ModeloResposta modeloResposta) {
        BoletimImobiliarioTerreno boletim = new BoletimImobiliarioTerreno();
        boletim.setIdCadastroImobiliario(idCadastroImobiliario);
        boletim.setModeloResposta(modeloResposta);
        boletim.setValor(resposta.getValor());
        return boletim;
    }

    /**
     * The id is a primitive long, so passing a null Long throws on unboxing, unlike the Long ids
     * of the land and street-front methods.
     */
    public BoletimImobiliarioSegmento toEntitySegmento(long idImobiliarioSegmento, ModeloResposta modeloResposta) {
        BoletimImobiliarioSegmento boletim = new BoletimImobiliarioSegmento();
        boletim.setIdImobiliarioSegmento(idImobiliarioSegmento);
        boletim.setModeloResposta(modeloResposta);
        boletim.setValor(resposta.getValor());
        return boletim;
    }

    /**
     * Street-front bulletin keyed by the front id, carrying the value of this answer.
     */
    public BoletimLogradouro toEntityLogradouro(Long idLogradouroTestada, ModeloResposta modeloResposta) {
        BoletimLogradouro boletim = new BoletimLogradouro();
        boletim.setIdLogradouroTestada(idLogradouroTestada);
        boletim.setModeloResposta(modeloResposta);
        boletim.setValor(resposta.getValor());
        return boletim;
    }

    @Data
    @NoArgsConstructor
    public static class RespostaGeomais {
        private Long id;
        private CampoGeomais campo;
        private String valor;
    }

    @Data
    @NoArgsConstructor
    public static class CampoGeomais {
        private Long id;
        private Long codigo;
        private String identificador;
        private String descricao;
    }
}
