/*
 * Persistent record of one exemption amount applied to a DebitoTributo. It is keyed by that
 * tributo's seven key parts plus an isencao part. It links back to its DebitoTributo through the
 * shared key columns and reads its Isencao through the isencao column. from builds one for a given
 * tributo and amount. DebitoTributo.setIsencaoId later realigns the key of each child held in the
 * tributo's list.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.metamodel.annotation.MetaModelIgnore;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.math.BigDecimal;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.MapsId;
import javax.persistence.Table;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Entity
@Table(name = "TRIBDEBITORECEITAISENCAO")
@Setter
@Getter
@ToString(of = "id")
@EqualsAndHashCode(of = "id")
@NoArgsConstructor
public class DebitoTributoIsencao implements EloEntity<DebitoTributoIsencaoId>, Serializable {

    @EmbeddedId
    private DebitoTributoIsencaoId id;

    private BigDecimal valorIsencao;

    @EloSequence(sequenceName = "s05iddebitoreceitaisencao",applyOnMerge = true)
    private Long idDebitoReceitaIsencao;

    /**
     * MapsId ties these seven join columns to the matching parts of id, so the key and this link
     * must agree. from and DebitoTributo.setIsencaoId both set them together. Unlike the parent
     * link in DebitoTributo, this one uses the eager ManyToOne default.
     */
    @JsonIgnore
    @MetaModelIgnore
    @MapsId("entidade,exercicio,divida,tipocadastro,cadastrogeral,subdivida,tributo")
    @ManyToOne
    @JoinColumns({@JoinColumn(name = "entidade", referencedColumnName = "entidade"),
                  @JoinColumn(name = "exercicio", referencedColumnName = "exercicio"),
                  @JoinColumn(name = "tipocadastro", referencedColumnName = "tipoCadastro"),
                  @JoinColumn(name = "cadastroGeral", referencedColumnName = "cadastroGeral"),
                  @JoinColumn(name = "guiarecolhimento", referencedColumnName = "guiarecolhimento"),
                  @JoinColumn(name = "subdivida", referencedColumnName = "subdivida"),
                  @JoinColumn(name = "receita", referencedColumnName = "receita")})
    private DebitoTributo tributo;

    /**
     * Insertable and updatable are false, so changing this field does not change the stored
     * isencao column. That value has to be set through the key's isencao part.
     */
    @ManyToOne
    @JoinColumn(name = "isencao", referencedColumnName = "isencao", updatable = false, insertable = false)
    private Isencao isencao;

    /**
     * Requires tributo.getId() to be set, since its seven parts are copied into a new key. The
     * result is not added to tributo.getIsencoes(). The cascade from DebitoTributo reaches it only
     * after the caller adds it there.
     */
    public static DebitoTributoIsencao from(DebitoTributo tributo, BigDecimal valorIsencao) {
        DebitoTributoIsencaoId debitoTributoIsencaoId = new DebitoTributoIsencaoId();
        debitoTributoIsencaoId.setTributo(tributo.getId().getTributo());
        debitoTributoIsencaoId.setDivida(tributo.getId().getDivida());
        debitoTributoIsencaoId.setEntidade(tributo.getId().getEntidade());
        debitoTributoIsencaoId.setExercicio(tributo.getId().getExercicio());
        debitoTributoIsencaoId.setSubDivida(tributo.getId().getSubDivida());
        debitoTributoIsencaoId.setCadastroGeral(tributo.getId().getCadastroGeral());
        debitoTributoIsencaoId.setTipoCadastro(tributo.getId().getTipoCadastro());
        //Forçar sempre a essa isenção a 5
        debitoTributoIsencaoId.setIsencao(5L);

        // The amount is stored as given, null included, and the back reference is set so the join
        // columns are written from this side.
        DebitoTributoIsencao debitoTributoIsencao = new DebitoTributoIsencao();
        debitoTributoIsencao.setId(debitoTributoIsencaoId);
        debitoTributoIsencao.setValorIsencao(valorIsencao);
        debitoTributoIsencao.setTributo(tributo);
        return debitoTributoIsencao;
    }

}
