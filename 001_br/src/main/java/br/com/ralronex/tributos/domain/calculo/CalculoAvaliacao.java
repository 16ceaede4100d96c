/*
 * Persists a calculation configuration for an entidade and exercicio, with ordered
 * CalculoAvaliacaoScript children, and implements CalculoConfigBase so generic calculation code
 * can use it like CalculoTributo. Lombok @Data supplies the accessors the interface needs. The
 * overrides fix the debt and register types to IPTU and IMOBILIARIO, report no aliquota
 * identifier, and copy only the four valor venal identifiers into a result.
 */
package br.com.ralronex.tributos.domain.calculo;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.tributos.calculo.dto.CalculoBuildDTO;
import br.com.ralronex.tributos.calculo.dto.CalculoResultadoDTO;
import br.com.ralronex.tributos.calculo.dto.InconsistenciaCalculoDTO;
import br.com.ralronex.tributos.domain.TipoCadastro;
import br.com.ralronex.tributos.domain.TipoDivida;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.validation.constraints.NotNull;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Entity
@Table
@Data
@EqualsAndHashCode(of = "id")
@ToString(of = {"id", "entidade", "exercicio", "tipo", "script"})
public class CalculoAvaliacao implements EloEntity<Long>, Serializable, CalculoConfigBase {

    @Id
    @EloSequence(sequenceName = "SEQ_CALCULOAVALIACAO")
    private Long id;

    @NotNull
    private Long entidade;

    // updatable = false keeps exercicio out of JPA UPDATE statements, so a change made after the
    // first insert is not written.
    @NotNull
    @Column(updatable = false)
    private Long exercicio;

    @NotNull
    @Enumerated(EnumType.STRING)
    private TipoCalculoConfig tipo;

    private String identificadorResultado;

    private String identificadorBaseCalculo;

    private String identificadorCondicao;

    @Column(name = "identvlvenalterritorial")
    private String identificadorValorVenalTerritorial;

    @Column(name = "identvlpredial")
    private String identificadorValorVenalPredial;

    @Column(name = "identvlterritorialitbi")
    private String identificadorValorVenalTerritorialITBI;

    @Column(name = "identvlpredialitbi")
    private String identificadorValorVenalPredialITBI;

    // Scripts load in id order. The child owns the foreign key through calculoAvaliacao, so each
    // added script must point back here. Removing one from the list deletes its row on flush.
    @OrderBy("id")
    @OneToMany(mappedBy = "calculoAvaliacao", cascade = CascadeType.ALL, orphanRemoval = true)
    private List<CalculoAvaliacaoScript> script = new ArrayList<>();

    // Neither persisted nor serialized to JSON; it exists only on the in-memory instance.
    @Transient
    @JsonIgnore
    private CalculoBuildDTO calculoBuildDTO;

    @Override
    public TipoDivida getTipoDivida() {
        return TipoDivida.IPTU;
    }

    @Override
    public TipoCadastro getTipoCadastro() {
        return TipoCadastro.IMOBILIARIO;
    }

    @Override
    public String getIdentificadorAliquota() {
        // Always null here, unlike CalculoTributo, which stores an aliquota identifier.
        return null;
    }

    @Override
    public String getIdentificadorLog() {
        // With id 42 this yields "da avaliação 42"; before an id is assigned, %d formats the null
        // as "null".
        return String.format("da avaliação %d", id);
    }

    @Override
    public InconsistenciaCalculoDTO buildInconsistencia(String mensagem) {
        InconsistenciaCalculoDTO inconsistenciaCalculoDTO = new InconsistenciaCalculoDTO();

        inconsistenciaCalculoDTO.setMessage(mensagem);

        return inconsistenciaCalculoDTO;
    }

    @Override
    public void setIdentificadoresResultado(CalculoResultadoDTO resultadoDTO) {
        resultadoDTO.setIdentificadorValorVenalTerritorial(this.identificadorValorVenalTerritorial);
        resultadoDTO.setIdentificadorValorVenalPredial(this.identificadorValorVenalPredial);
        resultadoDTO.setIdentificadorValorVenalTerritorialITBI(this.identificadorValorVenalTerritorialITBI);
        resultadoDTO.setIdentificadorValorVenalPredialITBI(this.identificadorValorVenalPredialITBI);
    }
}
