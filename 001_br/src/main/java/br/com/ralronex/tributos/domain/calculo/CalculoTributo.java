/*
 * Persists the calculation configuration for one tributo within a divida, for an entidade and
 * exercicio, with ordered CalculoTributoScript children. It implements CalculoConfigBase so
 * generic calculation code can use it, with Lombok @Data generating the accessors. Unlike
 * CalculoAvaliacao, it takes the debt and register types from the linked Divida. Its
 * inconsistencies carry the tributo and divida id, and a result receives six identifiers,
 * including valor, aliquota, base and condicao.
 */
package br.com.ralronex.tributos.domain.calculo;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.tributos.calculo.dto.CalculoBuildDTO;
import br.com.ralronex.tributos.calculo.dto.CalculoResultadoDTO;
import br.com.ralronex.tributos.calculo.dto.InconsistenciaCalculoDTO;
import br.com.ralronex.tributos.domain.Divida;
import br.com.ralronex.tributos.domain.TipoCadastro;
import br.com.ralronex.tributos.domain.TipoDivida;
import br.com.ralronex.tributos.domain.Tributo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.validation.constraints.NotNull;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Table(name = "calculotributo")
@Entity
@Data
@EqualsAndHashCode(of = "id")
@ToString(of = {"id", "entidade", "exercicio", "divida", "tributo", "tipo", "script"})
public class CalculoTributo implements EloEntity<Long>, Serializable, CalculoConfigBase {

    @Id
    @EloSequence(sequenceName = "SEQ_CALCULOTRIBUTO")
    private Long id;

    @NotNull
    private Long entidade;

    @NotNull
    @Column(updatable = false)
    private Long exercicio;

    // Required and fixed after insert, since updatable = false keeps iddivida out of updates. When
    // this entity is serialized, the listed Divida properties are omitted.
    @NotNull
    @ManyToOne
    @JoinColumn(name = "iddivida", updatable = false)
    @JsonIgnoreProperties({"tributos", "formasPagamento", "gruposVencimento", "formaCorrecao", "paramReparcelamento",
            "relBoletoCarne", "relBoletoCarneAnual", "tabelaValor"})
    private Divida divida;

    // Also fixed after insert through updatable = false on idtributo. getIdentificadorLog and
    // buildInconsistencia dereference it, so it must be set before they run.
    @NotNull
    @ManyToOne
    @JoinColumn(name = "idtributo", updatable = false)
    private Tributo tributo;

    @NotNull
    @Enumerated(EnumType.STRING)
    private TipoCalculoConfig tipo;

    private String identificadorResultado;

    private String identificadorBaseCalculo;

    private String identificadorCondicao;

    private String identificadorReducao;

    private String identificadorAliquota;

    @Column(name = "identValorVenalTerritorial")
    private String identificadorValorVenalTerritorial;

    @Column(name = "identValorVenalPredial")
    private String identificadorValorVenalPredial;

    // New instances start as FALSE rather than null.
    private Boolean salvaAliquotaCalculo = Boolean.FALSE;

    // Loaded in script id order. The child's calculoTributo field owns the foreign key, and
    // cascade ALL persists and deletes scripts with this row. orphanRemoval deletes any script
    // dropped from the list.
    @OrderBy("id")
    @OneToMany(mappedBy = "calculoTributo", cascade = CascadeType.ALL, orphanRemoval = true)
    private List<CalculoTributoScript> script = new ArrayList<>();

    // Held only in memory: excluded from both persistence and JSON output.
    @Transient
    @JsonIgnore
    private CalculoBuildDTO calculoBuildDTO;

    @Override
    public TipoDivida getTipoDivida() {
        // Delegates to divida, so the type follows each debt instead of being fixed; divida must
        // be non-null.
        return divida.getTipoDivida();
    }

    @Override
    public TipoCadastro getTipoCadastro() {
        return divida.getTipoCadastro();
    }

    @Override
    public String getIdentificadorLog() {
        // If getTributo() returns 7, this gives "do tributo 7"; %s prints a null value as "null".
        return String.format("do tributo %s", tributo.getTributo());
    }

    @Override
    public InconsistenciaCalculoDTO buildInconsistencia(String mensagem) {
        InconsistenciaCalculoDTO inconsistenciaCalculoDTO = new InconsistenciaCalculoDTO();

        // Both associations are dereferenced, so tributo and divida must be set before building an
        // inconsistency.
        inconsistenciaCalculoDTO.setTributo(tributo.getTributo());
        inconsistenciaCalculoDTO.setIdDivida(divida.getId());
        inconsistenciaCalculoDTO.setMessage(mensagem);

        return inconsistenciaCalculoDTO;
    }

    @Override
    public void setIdentificadoresResultado(CalculoResultadoDTO resultadoDTO) {
        // identificadorResultado goes to the DTO's valor identifier and identificadorBaseCalculo
        // to its base identifier; identificadorReducao is not copied.
        resultadoDTO.setIdentificadorValor(this.getIdentificadorResultado());
        resultadoDTO.setIdentificadorAliquota(this.getIdentificadorAliquota());
        resultadoDTO.setIdentificadorValorBase(this.getIdentificadorBaseCalculo());
        resultadoDTO.setIdentificadorCondicao(this.getIdentificadorCondicao());
        resultadoDTO.setIdentificadorValorVenalPredial(this.getIdentificadorValorVenalPredial());
        resultadoDTO.setIdentificadorValorVenalTerritorial(this.getIdentificadorValorVenalTerritorial());
    }
}
