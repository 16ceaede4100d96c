/*
 * Persistent record of one tributo within a Debito. It holds a seven-part composite key, money
 * amounts that start at zero, a lazy link to the parent Debito and a cascaded list of
 * DebitoTributoIsencao children. of builds an instance from a DTO but fills only the tributo part
 * of the key. The remaining key parts must therefore be set before setIsencaoId copies the key
 * into each child. getValorTotal derives the net amount from the stored amounts.
 */
package br.com.ralronex.tributos.domain;

import static java.math.BigDecimal.ZERO;
import static javax.persistence.CascadeType.ALL;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.metamodel.annotation.MetaModelIgnore;
import br.com.ralronex.tributos.dto.DebitoManualTributoDTO;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.MapsId;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Entity
@Table(name = "tribdebitoreceita")
@Getter
@Setter
@ToString(of = "id")
@EqualsAndHashCode(of = "id")
@NoArgsConstructor
public class DebitoTributo implements EloEntity<DebitoTributoId>, Serializable {

    @EmbeddedId
    private DebitoTributoId id;

    private Long ordem;

    @Column(name = "valorreceita")
    private BigDecimal valorTributo = ZERO;

    private BigDecimal valorBaseCalculo = ZERO;
    private BigDecimal valorJuros = ZERO;
    private BigDecimal valorMulta = ZERO;
    private BigDecimal valorCorrecao = ZERO;
    private BigDecimal valorDesconto = ZERO;
    private BigDecimal valorRenuncia = ZERO;
    private Long tipoCalculoDebito;
    private Long calculo;
    private BigDecimal valorPrimeiraParcela;
    private String tipoConversao;
    private Boolean alterado;

    @EloSequence(sequenceName = "S05IDDEBITORECEITA")
    private Long idDebitoReceita;

    private BigDecimal valorDescontoPrincipal = ZERO;
    private BigDecimal valorDescontoJuros = ZERO;
    private BigDecimal valorDescontoMulta = ZERO;
    private BigDecimal valorDescontoCorrecao = ZERO;

    /**
     * MapsId ties these join columns to the matching parts of id. The guiarecolhimento column
     * corresponds to the divida part. Lazy fetching defers loading the parent until it is
     * accessed, and JsonIgnore leaves it out of JSON output.
     */
    @MapsId("entidade,exercicio,divida,tipocadastro,cadastrogeral,subdivida")
    @MetaModelIgnore
    @JsonIgnore
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumns({@JoinColumn(name = "entidade", referencedColumnName = "entidade"),
                  @JoinColumn(name = "exercicio", referencedColumnName = "exercicio"),
                  @JoinColumn(name = "tipocadastro", referencedColumnName = "tipoCadastro"),
                  @JoinColumn(name = "cadastroGeral", referencedColumnName = "cadastroGeral"),
                  @JoinColumn(name = "guiarecolhimento", referencedColumnName = "guiarecolhimento"),
                  @JoinColumn(name = "subdivida", referencedColumnName = "subdivida")})
    private Debito debito;

    /**
     * Each child's tributo field owns the join, so children must point back here. With cascade ALL
     * and orphanRemoval, dropping a child from the list deletes it on flush.
     */
    @OneToMany(mappedBy = "tributo", cascade = ALL, orphanRemoval = true)
    private List<DebitoTributoIsencao> isencoes = new ArrayList<>();

    /**
     * Only the tributo part of the key, ordem and three amounts are copied, as given, over the
     * defaults. Juros, multa, correcao and the discounts stay zero, and the other key parts stay
     * null.
     */
    public static DebitoTributo of(DebitoManualTributoDTO tributoDTO) {
        DebitoTributo tributo = new DebitoTributo();
        DebitoTributoId id = new DebitoTributoId();
        id.setTributo(tributoDTO.getTributo());
        tributo.setId(id);
        tributo.setOrdem(tributoDTO.getOrdem());
        tributo.setValorRenuncia(tributoDTO.getValorRenuncia());
        tributo.setValorBaseCalculo(tributoDTO.getValorBaseCalculo());
        tributo.setValorTributo(tributoDTO.getValorTributo());
        return tributo;
    }

    /**
     * Compares by value, ignoring scale, so a value of 0.00 gives true here. A null
     * valorTributo gives false.
     */
    public Boolean isZerado() {
        return this.getValorTributo() != null && BigDecimal.ZERO.compareTo(this.getValorTributo()) == 0;
    }

    /**
     * Adds juros, multa and correcao to valorTributo; these four are used directly, so they must
     * be non-null. The four discounts and renuncia are subtracted, each read as zero when null.
     * Example: 100 + 5 + 2 + 3 − 10 (principal discount) − null renuncia = 100.
     */
    public BigDecimal getValorTotal(){
        return this.valorTributo
                .add(this.valorJuros)
                .add(this.valorMulta)
                .add(this.valorCorrecao)
                .subtract(Optional.ofNullable(this.valorDescontoPrincipal).orElse(BigDecimal.ZERO))
                .subtract(Optional.ofNullable(this.valorDescontoJuros).orElse(BigDecimal.ZERO))
                .subtract(Optional.ofNullable(this.valorDescontoMulta).orElse(BigDecimal.ZERO))
                .subtract(Optional.ofNullable(this.valorDescontoCorrecao).orElse(BigDecimal.ZERO))
                .subtract(Optional.ofNullable(this.valorRenuncia).orElse(BigDecimal.ZERO));
    }

    // Copia a chave deste tributo para cada isenção e vincula a isenção a este tributo
    public void setIsencaoId() {
        this.getIsencoes().forEach(isencao -> {
            // A child without a key gets an empty one, and this entity's id must already be set.
            // Only the seven shared parts are overwritten, so an isencao value already in a
            // child's key is kept.
            if (Objects.isNull(isencao.getId())) {
                isencao.setId(new DebitoTributoIsencaoId());
            }
            isencao.getId().setEntidade(this.getId().getEntidade());
            isencao.getId().setExercicio(this.getId().getExercicio());
            isencao.getId().setTipoCadastro(this.getId().getTipoCadastro());
            isencao.getId().setCadastroGeral(this.getId().getCadastroGeral());
            isencao.getId().setDivida(this.getId().getDivida());
            isencao.getId().setSubDivida(this.getId().getSubDivida());
            isencao.getId().setTributo(this.getId().getTributo());
            isencao.setTributo(this);
        });
    }

}
