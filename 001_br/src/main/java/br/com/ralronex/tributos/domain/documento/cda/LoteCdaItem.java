/*
 * JPA entity for one item of a CDA lot, tied to a general registry and optionally to a document.
 * It owns its detail rows, its people and its protest-generation errors. There are two totals:
 * valorTotal is computed by the database from saved detail rows when the item is loaded, while
 * calculateValorTotal sums the details held in memory. getItensAgrupados merges details that share
 * the same grouping key into summed DTOs and orders them for display.
 */
package br.com.ralronex.tributos.domain.documento.cda;

import static java.math.BigDecimal.ZERO;
import static java.util.Comparator.comparing;
import static java.util.stream.Collectors.groupingBy;
import static java.util.stream.Collectors.toList;
import static javax.persistence.CascadeType.ALL;
import static javax.persistence.FetchType.LAZY;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.metamodel.annotation.MetaModelIgnore;
import br.com.ralronex.tributos.domain.CadastroGeral;
import br.com.ralronex.tributos.domain.Documento;
import br.com.ralronex.tributos.domain.protesto.GeracaoProtestoErro;
import br.com.ralronex.tributos.dto.LoteCdaItemAgrupadoDTO;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.hibernate.annotations.Formula;

@Data
@EqualsAndHashCode(of = "id")
@Entity
@ToString(of = {"id", "sequencia", "cadastroGeral", "documento", "itemDetalhes", "itemPessoas", "valorTotal", "erroGeracaoProtesto"})
@Table(name = "triblotecdaitem")
public class LoteCdaItem implements EloEntity<Long> {

    @Id
    @EloSequence(sequenceName = "SLOTECDAITEM", applyOnMerge = true)
    private Long id;

    @NotNull
    private Long sequencia;

    // JSON output of the registry skips its heavy collections, so serializing an item does not
    // pull them in.
    @ManyToOne(fetch = LAZY)
    @JoinColumn(name = "TRIBCADASTROGERAL_IDKEY", nullable = false)
    @JsonIgnoreProperties({"cadastroGeralIsencoes", "cadastroImobiliarioAvaliacoes", "cadastroImobiliarioSegmentos",
            "cadastroImobiliarioAreasVerde", "cadastroImobiliarioSituacoes", "cadastroImobiliarioSegmentos",
            "distritoInscricaoCadastral", "setorInscricaoCadastral", "condominio", "loteamento",
            "cadastroImobiliarioTestadas", "boletinsImobiliarioTerreno", "imobiliarioTestadasGenericas"})
    private CadastroGeral cadastroGeral;

    @ManyToOne(fetch = LAZY)
    @JoinColumn(name = "IDDOCUMENTO")
    private Documento documento;

    // Owning side of LoteCda.itens. It is hidden from JSON so serialization does not walk back up
    // to the lot.
    @ManyToOne(fetch = LAZY)
    @JoinColumn(name = "idlotecda", referencedColumnName = "id", nullable = false)
    @JsonIgnore
    @MetaModelIgnore
    private LoteCda lote;

    // Cascade ALL with orphan removal: a detail dropped from this list is deleted at flush. Each
    // detail's loteItem must point here, which setChildrenId ensures.
    @OneToMany(mappedBy = "loteItem", orphanRemoval = true, cascade = ALL)
    private List<LoteCdaItemDetalhe> itemDetalhes = new ArrayList<>();

    @OneToMany(mappedBy = "loteItem", orphanRemoval = true, cascade = ALL)
    private List<LoteCdaItemPessoa> itemPessoas = new ArrayList<>();

    // Filled by a subquery when the item is read, summing valor, correction, interest and fine
    // over the saved detail rows. Changes made to itemDetalhes in memory are not reflected until
    // the item is saved and reloaded. With no detail rows, SQL SUM returns null here, not zero.
    @Formula("(select sum(tplid.valor + tplid.VALORCORRECAO + tplid.VALORJUROS + tplid.VALORMULTA) " +
            " from triblotecdaitemdetalhe tplid " +
            " where tplid.idlotecdaitem = id)")
    private BigDecimal valorTotal;

    @OneToMany(mappedBy = "loteCdaItem", orphanRemoval = true, cascade = ALL)
    private List<GeracaoProtestoErro> erroGeracaoProtesto = new ArrayList<>();

    // Only the details get their back-reference here. itemPessoas and erroGeracaoProtesto are left
    // as they are, so their loteItem must be set by whoever adds them.
    @JsonIgnore
    public void setChildrenId() {
        itemDetalhes.forEach(loteCdaItemDetalhe -> loteCdaItemDetalhe.setLoteItem(this));
    }

    // Sums getValorTotal of each in-memory detail, starting from ZERO, so an item with no details
    // yields ZERO, unlike the formula field.
    public BigDecimal calculateValorTotal() {
        return itemDetalhes.stream().map(LoteCdaItemDetalhe::getValorTotal).reduce(ZERO, BigDecimal::add);
    }

    // Details are grouped by a key DTO built without values, and groupingBy relies on that DTO's
    // equals and hashCode to decide which details share a group.
    public List<LoteCdaItemAgrupadoDTO> getItensAgrupados() {
        final Map<LoteCdaItemAgrupadoDTO, List<LoteCdaItemDetalhe>> itensDetalhesAgrupados = itemDetalhes.stream()
                .collect(groupingBy(LoteCdaItemAgrupadoDTO::ofWithoutValues));

        final List<LoteCdaItemAgrupadoDTO> itens = new ArrayList<>();
        // Each group is reduced starting from its key DTO. Each detail's DTO receives the running
        // values and is returned, so the last DTO carries the group's sum. For example, values 10
        // and 5 in one group end as 15 plus whatever the key DTO itself holds.
        itensDetalhesAgrupados.forEach((loteCdaItemAgrupadoDTO, loteCdaItemDetalhes) ->
                itens.add(loteCdaItemDetalhes.stream()
                        .map(LoteCdaItemAgrupadoDTO::of)
                        .reduce(loteCdaItemAgrupadoDTO, (acumulado, item) -> {
                            item.setValor(item.getValor().add(acumulado.getValor()));
                            item.setValorJuros(item.getValorJuros().add(acumulado.getValorJuros()));
                            item.setValorMulta(item.getValorMulta().add(acumulado.getValorMulta()));
                            item.setValorCorrecao(item.getValorCorrecao().add(acumulado.getValorCorrecao()));
                            return item;
                        })));
        // groupingBy produces a hash map, so group order is arbitrary. Sorting by exercicio, then
        // divida, subDivida and parcela, all ascending, gives a stable order.
        return itens.stream()
                .sorted(comparing(LoteCdaItemAgrupadoDTO::getExercicio)
                        .thenComparing(LoteCdaItemAgrupadoDTO::getDivida)
                        .thenComparing(LoteCdaItemAgrupadoDTO::getSubDivida)
                        .thenComparing(LoteCdaItemAgrupadoDTO::getParcela))
                .collect(toList());
    }

    // Only appends the detail. Its loteItem is not set here, so call setChildrenId or set the link
    // before persisting.
    public void addDetalhe(LoteCdaItemDetalhe detalhe) {
        itemDetalhes.add(detalhe);
    }

}
