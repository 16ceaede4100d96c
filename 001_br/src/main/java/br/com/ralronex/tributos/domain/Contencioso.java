/*
 * Maps one contested tax case (a row of tribcontencioso) as a JPA entity and fills it from a
 * ContenciosoDebitosResponseDTO. The static from method writes DTO values into an instance the
 * caller already holds, so the caller decides whether that entity is new or loaded. The case owns
 * its ContenciosoDebito rows through the debitos list, which cascades every persistence operation
 * and deletes rows dropped from it.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.tributos.converter.ContenciosoSituacaoContenciosoEnumConverter;
import br.com.ralronex.tributos.converter.ContenciosoSituacaoEnumConverter;
import br.com.ralronex.tributos.domain.contencioso.Parecerista;
import br.com.ralronex.tributos.dto.contencioso.ContenciosoDebitosResponseDTO;

import java.io.Serializable;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;
import org.hibernate.validator.constraints.Length;

/**
 * Equality, hash code and toString use only id, so toString never touches the lazy associations.
 */
@Entity
@Table(name = "tribcontencioso")
@Getter
@Setter
@ToString(of = "id")
@EqualsAndHashCode(of = "id")
public class Contencioso implements Serializable, EloEntity<Long> {

    private static final long serialVersionUID = 1L;

    @Id
    @Column(name = "idContencioso")
    @EloSequence(sequenceName = "S05IDCONTENCIOSO")
    private Long id;
    private Long entidade;
    private Long exercicio;
    /**
     * A second number stored in column contencioso, separate from id; its sequence name carries
     * entidade and exercicio placeholders, unlike the single sequence used for id.
     */
    @Column(name = "contencioso")
    @EloSequence(sequenceName = "s05contencioso_#{entidade}_#{exercicio}")
    private Long contenciosoId;
    private LocalDate data;

    /**
     * If no tipoContencioso row matches the stored code, Hibernate leaves this null instead of
     * failing the load, while validation still demands a value on write.
     */
    @NotNull
    @NotFound(action = NotFoundAction.IGNORE)
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "tipoContencioso", referencedColumnName = "tipoContencioso")
    private TipoContencioso tipoContencioso;

    private Long exercicioProcesso;
    private Long idProcesso;

    @NotNull
    @Length(max = 2000)
    private String observacao;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumns({@JoinColumn(name = "tipocadastro", referencedColumnName = "tipocadastro"),
            @JoinColumn(name = "cadastrogeral", referencedColumnName = "cadastrogeral")})
    private CadastroGeral cadastroGeral;

    @Convert(converter = ContenciosoSituacaoContenciosoEnumConverter.class)
    private ContenciosoSituacaoContenciosoEnum situacaoContencioso;

    private Long instancia;

    /**
     * Both join columns are neither inserted nor updated, so setting this reference never changes
     * the row; the shared entidade column is written through the entidade field.
     */
    @ManyToOne
    @JoinColumns({@JoinColumn(name = "entidade", referencedColumnName = "entidade", insertable = false, updatable = false),
            @JoinColumn(name = "fundamentoLegal", referencedColumnName = "idAto", insertable = false, updatable = false)})
    private Ato fundamentoLegal;

    @Convert(converter = ContenciosoSituacaoEnumConverter.class)
    private ContenciosoSituacaoEnum situacao;
    private String usuario;

    @NotNull
    @ManyToOne
    @JoinColumn(name = "idParecerista")
    private Parecerista parecerista;
    private Boolean conversao;

    /**
     * The foreign key lives in ContenciosoDebito's embedded id (idContencioso), which owns the
     * mapping; removing an element from this list deletes its row, and saving the case cascades to
     * each element.
     */
    @OneToMany(mappedBy = "id.idContencioso", orphanRemoval = true, cascade = CascadeType.ALL)
    private List<ContenciosoDebito> debitos = new ArrayList<>();

    /**
     * Gives an empty string when situacao is null, so callers can display it without a null check.
     */
    public String getSituacaoDetalhada() {
        return Optional.ofNullable(situacao).map(ContenciosoSituacaoEnum::getDescricao).orElse("");
    }

    /**
     * Patches contencioso from dto: each value is copied only when non-null, so null DTO fields
     * keep what the entity already holds; dto itself must not be null.
     */
    public static void from(ContenciosoDebitosResponseDTO dto, Contencioso contencioso) {
        Optional.ofNullable(dto.getId()).ifPresent(contencioso::setId);
        Optional.ofNullable(dto.getContenciosoId()).ifPresent(contencioso::setContenciosoId);
        Optional.ofNullable(dto.getEntidade()).ifPresent(contencioso::setEntidade);
        Optional.ofNullable(dto.getExercicio()).ifPresent(contencioso::setExercicio);
        Optional.ofNullable(dto.getInstancia()).ifPresent(contencioso::setInstancia);
        Optional.ofNullable(dto.getCadastroGeral()).ifPresent(contencioso::setCadastroGeral);
        Optional.ofNullable(dto.getData()).ifPresent(contencioso::setData);
        Optional.ofNullable(dto.getParecerista()).ifPresent(contencioso::setParecerista);
        Optional.ofNullable(dto.getObservacao()).ifPresent(contencioso::setObservacao);
        Optional.ofNullable(dto.getUsuario()).ifPresent(contencioso::setUsuario);

        // Builds a new TipoContencioso holding only id and descricao instead of loading one, so
        // the association's key comes from that id.
        if (Objects.nonNull(dto.getTipoContencioso())) {
            TipoContencioso tipoContencioso = new TipoContencioso();
            tipoContencioso.setDescricao(dto.getTipoContencioso().getDescricao());
            tipoContencioso.setId(dto.getTipoContencioso().getId());
            contencioso.setTipoContencioso(tipoContencioso);
        }

        // The process object is split into two columns: its ano goes to exercicioProcesso and its
        // numero to idProcesso.
        if (Objects.nonNull(dto.getProcesso())) {
            contencioso.setExercicioProcesso(dto.getProcesso().getAno());
            contencioso.setIdProcesso(dto.getProcesso().getNumero());
        }

        // Raw situation values from the DTO become enum constants through each enum's fromValue,
        // and the current value stays when the DTO value is null.
        if (Objects.nonNull(dto.getSituacao())) {
            contencioso.setSituacao(ContenciosoSituacaoEnum.fromValue(dto.getSituacao()));
        }

        if (Objects.nonNull(dto.getSituacaoContencioso())) {
            contencioso.setSituacaoContencioso(ContenciosoSituacaoContenciosoEnum.fromValue(dto.getSituacaoContencioso()));
        }
    }

    /**
     * Spelled out to satisfy EloEntity<Long>; it returns the same field the Lombok getter would.
     */
    @Override
    public Long getId() {
        return id;
    }
}
