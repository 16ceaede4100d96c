/*
 * Holds, for one entidade and exercício, a list of SaneparConfiguracaoTipo entries that map each
 * kind of write-off lot to a dívida and a tributo. getTributo and getDivida both find the entry
 * for a lot type through the same private search. When no entry matches, that search throws
 * EloValidationException naming the exercício and the type's description. The list is owned by
 * this entity: saves and deletes cascade to it, and entries removed from the list are deleted.
 */
package br.com.ralronex.tributos.domain.sanepar;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.tributos.domain.Divida;
import br.com.ralronex.tributos.domain.Tributo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Sanepar settings of an entidade for one exercício: for each kind of write-off lot, the debt and
 * the tax of the debits generated from it.
 */
@Entity
@Table(name = "tribsaneparconfiguracao")
@Getter
@Setter
@EqualsAndHashCode(of = "id")
@ToString(exclude = "tipos")
@NoArgsConstructor
public class SaneparConfiguracao implements EloEntity<Long>, Serializable {

    @Id
    @EloSequence(sequenceName = "S05IDSANEPARCONFIGURACAO")
    private Long id;

    @NotNull
    private Long entidade;

    @NotNull
    private Long exercicio;

    /**
     * Because of mappedBy, the child's configuracao field owns the foreign key. Each entry added
     * here must also point back through setConfiguracao, or its non-null idsaneparconfiguracao
     * stays empty and the insert fails.
     */
    @OneToMany(mappedBy = "configuracao", cascade = CascadeType.ALL, orphanRemoval = true)
    private List<SaneparConfiguracaoTipo> tipos = new ArrayList<>();

    public Tributo getTributo(TipoBaixaSanepar tipo) {
        return getConfiguracaoTipo(tipo).getTributo();
    }

    public Divida getDivida(TipoBaixaSanepar tipo) {
        return getConfiguracaoTipo(tipo).getDivida();
    }

    /**
     * Throws when the kind of lot has no entry in this configuration.
     */
    private SaneparConfiguracaoTipo getConfiguracaoTipo(TipoBaixaSanepar tipo) {
        // Linear scan in list order, so with duplicate types the first entry wins. Entries whose
        // tipo is null are skipped. Ids are compared with Objects.equals, so a proxy and a loaded
        // instance with the same id still match. A null tipo argument ends in
        // NullPointerException, either in the filter or in the message.
        return tipos.stream()
                .filter(configuracaoTipo -> Objects.nonNull(configuracaoTipo.getTipo())
                        && Objects.equals(configuracaoTipo.getTipo().getId(), tipo.getId()))
                .findFirst()
                .orElseThrow(() -> new EloValidationException(String.format(
                        "Configuração Sanepar do exercício %s não possui dívida e tributo para o tipo %s.",
                        exercicio, tipo.getDescricao())));
    }
}
