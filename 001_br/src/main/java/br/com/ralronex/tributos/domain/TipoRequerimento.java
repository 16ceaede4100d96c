/*
 * Maps a request type with its debt, payment term, boleto report and charged items. The type owns
 * its items, which are saved, updated and deleted along with it. Equality uses id only, and
 * toString prints only id and descricao, so logging an instance does not walk the associations.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.metamodel.annotation.Caption;
import br.com.ralronex.tributos.domain.relatorio.Relatorio;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;
import org.hibernate.validator.constraints.Length;

/**
 * Tipo de requerimento: a dívida em que é lançado, o prazo de pagamento, os itens cobrados e o
 * relatório do seu boleto.
 */
@Getter
@Setter
@EqualsAndHashCode(of = "id")
@ToString(of = {"id", "descricao"})
@Entity
@Table(name = "tribtiporequerimento")
public class TipoRequerimento implements EloEntity<Long>, Serializable {

    @Id
    @Column(name = "tiporequerimento")
    private Long id;

    @Length(max = 150)
    @Caption("Descrição")
    private String descricao;

    @ManyToOne
    @JoinColumn(name = "TRIBGUIARECOLHIMENTO_IDKEY")
    private Divida divida;

    /**
     * Days from the request to the due date.
     */
    private Long prazoPagamento;

    // A boleto report key with no matching Relatorio row loads as null rather than raising an
    // error.
    @NotFound(action = NotFoundAction.IGNORE)
    @ManyToOne
    @JoinColumns({@JoinColumn(name = "modulo", referencedColumnName = "modulo"),
            @JoinColumn(name = "tiporelatorio", referencedColumnName = "tiporelatorio"),
            @JoinColumn(name = "relatorio", referencedColumnName = "relatorio")})
    private Relatorio relatorioBoleto;

    // The item's tipoRequerimento field owns the foreign key, so each added item needs
    // setTipoRequerimento(this) as well as a place in this list; removing an item from the list
    // deletes its row on flush.
    @OneToMany(mappedBy = "tipoRequerimento", cascade = CascadeType.ALL, orphanRemoval = true)
    private List<TipoRequerimentoItem> itens = new ArrayList<>();

}
