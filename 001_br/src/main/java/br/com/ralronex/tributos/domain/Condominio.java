/*
 * A persisted, Envers-audited record that ties a building complex to its sector, block, grid cell,
 * street and legal act, and holds its areas, unit counts, permit and occupancy-certificate data
 * and split status. Fields are reached through Lombok getters and setters. Identity rests only on
 * the sequence-assigned id, which drives both isNew and equality. getEndereco derives a display
 * address from the linked street and the stored number.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.audit.reader.DiffRevisionIgnore;
import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.metamodel.annotation.Caption;
import br.com.ralronex.tributos.converter.SituacaoCondominioConverter;
import br.com.ralronex.tributos.converter.TipoCondominioConverter;
import br.com.ralronex.tributos.converter.UtilizacaoCondominioConverter;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Objects;
import java.util.Optional;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.ObjectUtils;
import org.hibernate.annotations.JoinColumnOrFormula;
import org.hibernate.annotations.JoinColumnsOrFormulas;
import org.hibernate.annotations.JoinFormula;
import org.hibernate.envers.Audited;
import org.hibernate.envers.NotAudited;
import org.hibernate.envers.RelationTargetAuditMode;
import org.hibernate.validator.constraints.Length;

@Entity
@Table(name = "TribCondominio")
@Audited
@NoArgsConstructor
@EqualsAndHashCode(of = "id")
@ToString
public class Condominio implements EloEntity<Long> {

    @Id
    @Column(name = "idkey")
    @EloSequence(sequenceName = "S_TRIBCONDOMINIO_ID")
    @Getter
    @Setter
    private Long id;

    /**
     * Required sector, joined on TRIBSETOR_IDKEY and left out of audit revisions; when it is
     * serialized to JSON, its quadras property is skipped.
     */
    @ManyToOne
    @NotNull
    @JoinColumn(name = "TRIBSETOR_IDKEY")
    @NotAudited
    @Getter
    @Setter
    @JsonIgnoreProperties("quadras")
    private Setor setor;

    @Caption("Quadra")
    @ManyToOne
    @NotAudited
    @Getter
    @Setter
    @JoinColumnsOrFormulas({
        @JoinColumnOrFormula(formula = @JoinFormula(value = "TRIBSETOR_IDKEY", referencedColumnName = "TRIBSETOR_IDKEY")),
        @JoinColumnOrFormula(column = @JoinColumn(name = "QUADRA", referencedColumnName = "QUADRA"))
    })
    private SetorQuadra quadra;

    @Getter
    @Setter
    @EloSequence(sequenceName = "s05Condominio")
    @Column(name = "condominio")
    @Caption("Código")
    private Long condominio;

    /**
     * Plain code columns, separate from the TRIBSETOR_IDKEY column that the setor relation uses.
     */
    @Getter
    @Setter
    @Column(name = "setor")
    private String setorCodigo;

    @Getter
    @Setter
    @Column(name = "distrito")
    private String distritoCodigo;

    @NotEmpty
    @Getter
    @Setter
    @Caption("Descrição")
    @Length(max = 100)
    private String descricao;

    /**
     * The default applies only to instances built here; a loaded row's value replaces it through
     * the converter.
     */
    @Getter
    @Setter
    @Column(name = "tipo")
    @Convert(converter = TipoCondominioConverter.class)
    private TipoCondominio tipoCondominio = TipoCondominio.OUTROS;

    /**
     * Areas start at zero rather than null. Only areaTerreno fixes precision 15 and scale 2, so it
     * keeps at most 13 integer digits.
     */
    @Caption("Área Terreno")
    @Getter
    @Setter
    @Column(precision = 15, scale = 2)
    private BigDecimal areaTerreno = BigDecimal.ZERO;

    @Caption("Área Construída")
    @Getter
    @Setter
    private BigDecimal areaConstruida = BigDecimal.ZERO;

    @Caption("Área Privativa")
    @Getter
    @Setter
    private BigDecimal areaPrivativa = BigDecimal.ZERO;

    @Caption("Área Comum")
    @Getter
    @Setter
    private BigDecimal areaComum = BigDecimal.ZERO;

    @Caption("Número Andares")
    @Getter
    @Setter
    private Long numeroAndares;

    @Caption("Número Garagem")
    @Getter
    @Setter
    private Long numeroGaragem;

    @Caption("Número Salas")
    @Getter
    @Setter
    private Long numeroSalas;

    @Caption("Número Aptos")
    @Getter
    @Setter
    private Long numeroAptos;

    @Caption("Número Unidades")
    @Getter
    @Setter
    private Long numeroUnidades;

    /**
     * The act is joined on the pair (entidade, idato). Revisions store this key but do not expect
     * the act itself to have audit history.
     */
    @Getter
    @Setter
    @Audited(targetAuditMode = RelationTargetAuditMode.NOT_AUDITED)
    @ManyToOne
    @JoinColumns({
        @JoinColumn(name = "entidade", referencedColumnName = "entidade"),
        @JoinColumn(name = "idato", referencedColumnName = "idato")})
    private Ato ato;

    /**
     * The street is joined on the pair (cidade, logradouro); getEndereco reads its type, name and
     * city.
     */
    @Getter
    @Setter
    @Audited(targetAuditMode = RelationTargetAuditMode.NOT_AUDITED)
    @ManyToOne
    @JoinColumns({
        @JoinColumn(name = "cidade", referencedColumnName = "cidade"),
        @JoinColumn(name = "logradouro", referencedColumnName = "logradouro")
    })
    private Logradouro logradouro;

    @Getter
    @Setter
    @Caption("Número")
    @Length(max = 10)
    private String numero;

    @Getter
    @Setter
    @Caption("Observação")
    @Length(max = 1000)
    private String observacao;

    @Getter
    @Setter
    @Caption("Lote")
    @Length(max = 15)
    private String lote;

    @Getter
    @Setter
    @Column(name = "utilizacao")
    @Convert(converter = UtilizacaoCondominioConverter.class)
    private UtilizacaoCondominio utilizacaoCondominio;

    @Getter
    @Setter
    @Caption("Numero Alvará")
    @Length(max = 15)
    private String numeroAlvara;

    @Getter
    @Setter
    @Caption("Ano Construção")
    private Long anoConstrucao;

    @Getter
    @Setter
    private LocalDate dataAprovacao;

    @Getter
    @Setter
    @Caption("Habite-se")
    @Length(max = 15)
    private String numeroHabitese;

    @Getter
    @Setter
    private LocalDate dataHabitese;

    /**
     * A new record starts as not split; dataDesmembramento holds when a split happened.
     */
    @Column(name = "situacao")
    @Convert(converter = SituacaoCondominioConverter.class)
    @Getter
    @Setter
    private SituacaoCondominio situacaoCondominio = SituacaoCondominio.NAODESMEMBRADO;

    @Getter
    @Setter
    private LocalDate dataDesmembramento;

    @Getter
    @Setter
    @Caption("Área Álvara")
    private BigDecimal areaAlvara = BigDecimal.ZERO;

    @Getter
    @Setter
    @Caption("Área Habitese Total")
    @Column(name = "areahabitesetot")
    private BigDecimal areaHabiteseTotal = BigDecimal.ZERO;

    @Getter
    @Setter
    @Caption("Área Habitese Parcial")
    @Column(name = "areahabitesepar")
    private BigDecimal areaHabiteseParcial = BigDecimal.ZERO;

    @Getter
    @Setter
    @Column(name = "datahabitesepar")
    private LocalDate dataHabiteseParcial;

    @Getter
    @Setter
    @Caption("Nº Habite-se Parcial")
    @Length(max = 15)
    @Column(name = "numerohabitesepar")
    private String numeroHabiteseParcial;

    /**
     * The grid cell is joined on the quadricula column and kept out of audit revisions.
     */
    @ManyToOne
    @JoinColumn(name = "quadricula")
    @NotAudited
    @Getter
    @Setter
    private Quadricula quadricula;

    @Override
    @DiffRevisionIgnore
    public boolean isNew() {
        return Objects.isNull(this.getId());
    }

    @DiffRevisionIgnore
    public String getEndereco() {
        // With no street the result is "". Otherwise, for type "Rua", name "A", number "12" and
        // city "X", it yields "Rua A, 12 - X". A null number becomes "", giving "Rua A,  - X",
        // while a null type or name prints as "null". The street must have a city, because its
        // description is read without a check.
        return Optional.ofNullable(logradouro)
                .map(log -> String.format("%s %s, %s - %s", log.getTipoLogradouroDescricao(), log.getDescricao(), ObjectUtils.firstNonNull(numero, ""), log.getCidade().getDescricao()))
                .orElse("");
    }

}
