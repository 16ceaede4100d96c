package br.com.ralronex.tributos.domain.documento.peticao;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.hibernate.validator.constraints.Length;

/**
 * A lot of petitions (petições) for filing active-debt certificates (CDA) in court: the filter
 * that chose the CDAs and one item per petition, grouping the CDAs of one taxpayer when
 * agruparPorContribuinte is set.
 */
@Data
@EqualsAndHashCode(of = "id")
@ToString(of = "id")
@Entity
@Table(name = "triblotepeticao")
public class LotePeticao implements EloEntity<Long> {

    @Id
    @EloSequence(sequenceName = "SLOTEPETICAO")
    private Long id;

    @NotNull
    private LocalDate dataSimulacao;

    @Length(max = 250)
    private String usuario;

    @NotNull
    @Enumerated(EnumType.STRING)
    @Column(length = 30)
    private SituacaoLotePeticao situacao;

    @NotNull
    @Length(max = 4000, message = "Tamanho máximo do filtro é de 4000 caracteres")
    private String filtro;

    private Boolean ajuizarDebitos = Boolean.FALSE;

    private Boolean agruparPorContribuinte = Boolean.FALSE;

    @JsonIgnore
    @OneToMany(mappedBy = "lote", orphanRemoval = true, cascade = CascadeType.ALL)
    private List<LotePeticaoItem> itens = new ArrayList<>();

    private LocalDate dataImpressao;

    private UUID idArquivoImpressao;

    @Length(max = 250)
    private String usuarioImpressao;

    /**
     * Links each item back to this lot, and each item's details back to the item. Call before
     * saving.
     */
    @JsonIgnore
    public void setChildrenId() {
        itens.forEach(item -> {
            item.setLote(this);
            item.setChildrenId();
        });
    }
}
