package br.com.ralronex.tributos.domain.camposdinamicos;

import br.com.ralronex.tributos.domain.imobiliario.CadastroImobiliarioSegmento;

import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.envers.AuditOverride;
import org.hibernate.envers.Audited;

/**
 * Answer to a dynamic field of a building segment of a property cadastro. The answer tables share the columns of Resposta plus
 * the owner's key, so they can be read together.
 */
@Entity
@Table(name = "respostasegmento")
@Audited
@AuditOverride(forClass = Resposta.class)
@Getter
@Setter
public class RespostaSegmento extends Resposta {

    @JsonIgnore
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idsegmento")
    private CadastroImobiliarioSegmento segmento;

    /**
     * Takes the answer of the other one (field, value and alternative); id and owner stay.
     */
    public void merge(RespostaSegmento resposta) {
        setCampo(resposta.getCampo());
        setValor(resposta.getValor());
        setAlternativa(resposta.getAlternativa());
    }

    /**
     * New answer with the same field, value and alternative, without id or owner.
     */
    public RespostaSegmento copy() {
        RespostaSegmento copia = new RespostaSegmento();
        copia.setCampo(getCampo());
        copia.setValor(getValor());
        copia.setAlternativa(getAlternativa());
        return copia;
    }
}
