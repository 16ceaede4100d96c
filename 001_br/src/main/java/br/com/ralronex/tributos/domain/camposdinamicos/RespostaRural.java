package br.com.ralronex.tributos.domain.camposdinamicos;

import br.com.ralronex.tributos.domain.rural.CadastroRural;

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
 * Answer to a dynamic field of a rural cadastro. The answer tables share the columns of Resposta plus
 * the owner's key, so they can be read together.
 */
@Entity
@Table(name = "respostarural")
@Audited
@AuditOverride(forClass = Resposta.class)
@Getter
@Setter
public class RespostaRural extends Resposta {

    @JsonIgnore
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idcadastrorural")
    private CadastroRural cadastroRural;

    /**
     * Takes the answer of the other one (field, value and alternative); id and owner stay.
     */
    public void merge(RespostaRural resposta) {
        setCampo(resposta.getCampo());
        setValor(resposta.getValor());
        setAlternativa(resposta.getAlternativa());
    }

    /**
     * New answer with the same field, value and alternative, without id or owner.
     */
    public RespostaRural copy() {
        RespostaRural copia = new RespostaRural();
        copia.setCampo(getCampo());
        copia.setValor(getValor());
        copia.setAlternativa(getAlternativa());
        return copia;
    }
}
