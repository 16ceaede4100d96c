/*
 * Maps one recipient row of a notice in TribComunicadoCadastro, keyed by the parent Comunicado
 * plus a sequence number. It links that recipient to a general registration, a person, a payment
 * slip and a list of debts. It also checks the person's main address and returns labels for the
 * parts that are missing or blank.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.tributos.dto.SituacaoComunicadoCadastro;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.persistence.CascadeType;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.annotations.JoinColumnOrFormula;
import org.hibernate.annotations.JoinColumnsOrFormulas;
import org.hibernate.annotations.JoinFormula;

@Entity
@Table(name = "TribComunicadoCadastro")
@NoArgsConstructor
@Getter
@Setter
@EqualsAndHashCode(of = "id")
@ToString(of = "id")
public class ComunicadoCadastro implements EloEntity<ComunicadoCadastroId>, Serializable {

    @EmbeddedId
    private ComunicadoCadastroId id;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumns({@JoinColumn(name = "tipocadastro", referencedColumnName = "tipocadastro"),
            @JoinColumn(name = "cadastrogeral", referencedColumnName = "cadastrogeral")})
    private CadastroGeral cadastroGeral;

    @ManyToOne
    @JoinColumn(name = "pessoa", referencedColumnName = "pessoa")
    private Pessoa pessoa;

    @ManyToOne
    @JoinColumnsOrFormulas({
        // Formula joins reuse the existing entidade, exerciciobloqueto and bloqueto columns, so
        // this association only reads the slip and never writes those columns.
        @JoinColumnOrFormula(formula = @JoinFormula(value = "entidade", referencedColumnName = "entidade")),
        @JoinColumnOrFormula(formula = @JoinFormula(value = "exerciciobloqueto", referencedColumnName = "exerciciobloqueto")),
        @JoinColumnOrFormula(formula = @JoinFormula(value = "bloqueto", referencedColumnName = "bloqueto"))
    })
    private Bloqueto boleto;

    private SituacaoComunicadoCadastro situacao;

    private String descricaoSituacao;

    /**
     * Unidirectional owned list: the four join columns are this row's full key, every operation
     * cascades, and an element removed from the list is deleted.
     */
    @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumns({@JoinColumn(name = "entidade", referencedColumnName = "entidade"),
        @JoinColumn(name = "exercicio", referencedColumnName = "exercicio"),
        @JoinColumn(name = "idComunicado", referencedColumnName = "idComunicado"),
        @JoinColumn(name = "sequencia", referencedColumnName = "sequencia")})
    private List<ComunicadoDebito> comunicadoDebitos = new ArrayList<>();

    /**
     * Checks the address of this row's own pessoa; pessoa must be set, since the static method
     * dereferences it directly.
     */
    public List<String> getInconsistencias() {
        return getInconsistencias(pessoa);
    }

    /**
     * Returns an empty list when the main address is complete; otherwise it returns labels in the
     * order CEP, Cidade, UF, Número, Logr. With no main address, only the single message is
     * returned. Example: a blank city description and number "0", with everything else filled,
     * gives [Cidade, Número].
     */
    public static List<String> getInconsistencias(Pessoa pessoa) {
        EnderecoPessoa enderecoPessoa = pessoa.getEnderecoPrincipal();
        List<String> listInconsistencias = new ArrayList<>();

        if (Objects.isNull(enderecoPessoa)) {
            listInconsistencias.add("Endereço principal inválido");
        } else {
            // CEP is tested through its toString, so a value that prints as blank also fails.
            if (Objects.isNull(enderecoPessoa.getCep()) || StringUtils.isBlank(enderecoPessoa.getCep().toString())) {
                listInconsistencias.add("CEP");
            }

            if (Objects.isNull(enderecoPessoa.getCidade()) || StringUtils.isBlank(enderecoPessoa.getCidade().getDescricao())) {
                listInconsistencias.add("Cidade");
            }

            if (Objects.isNull(enderecoPessoa.getUnidadeFederacao()) || StringUtils.isBlank(enderecoPessoa.getUnidadeFederacao().getDescricao())) {
                listInconsistencias.add("UF");
            }

            // A number of "0" counts as missing, just like null or blank.
            if (Objects.isNull(enderecoPessoa.getNumero()) || StringUtils.isBlank(enderecoPessoa.getNumero()) || enderecoPessoa.getNumero().equals("0")) {
                listInconsistencias.add("Número");
            }

            if (Objects.isNull(enderecoPessoa.getLogradouro()) || StringUtils.isBlank(enderecoPessoa.getLogradouro().getDescricao())) {
                listInconsistencias.add("Logr.");
            }

        }
        return listInconsistencias;

    }

}
