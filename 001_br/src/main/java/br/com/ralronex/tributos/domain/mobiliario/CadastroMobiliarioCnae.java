package br.com.ralronex.tributos.domain.mobiliario;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.converter.BooleanToStringConverter;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.tributos.dto.CadastroMobiliarioCnaeDTO;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.time.LocalDate;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.envers.Audited;
import org.hibernate.envers.RelationTargetAuditMode;

/**
 * A CNAE of a business, the main one flagged.
 */
@Entity
@Table(name = "TRIBMOBILIARIOCNAE")
@Audited
@Getter
@Setter
@EqualsAndHashCode(of = "id")
@ToString(of = "id")
@NoArgsConstructor
public class CadastroMobiliarioCnae implements EloEntity<Long>, Serializable {

    @Id
    @Column(name = "idkey")
    @EloSequence(sequenceName = "S_TRIBMOBILIARIOCNAE_ID", applyOnMerge = true)
    private Long id;

    /**
     * Joined by the cadastro's type and code, the columns the native searches use.
     */
    @JsonIgnore
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumns({
            @JoinColumn(name = "tipoCadastro", referencedColumnName = "tipoCadastro"),
            @JoinColumn(name = "cadastroGeral", referencedColumnName = "cadastroGeral")})
    private CadastroMobiliario cadastroMobiliario;

    @ManyToOne
    @JoinColumn(name = "cnae", referencedColumnName = "cnae", nullable = false)
    @Audited(targetAuditMode = RelationTargetAuditMode.NOT_AUDITED)
    private Cnae cnae;

    @Convert(converter = BooleanToStringConverter.class)
    private Boolean principal = Boolean.FALSE;

    private Long quantidade;

    private LocalDate dataInicio;

    private LocalDate dataFim;

    /**
     * Whether this is the business's main CNAE (the principal flag).
     */
    @JsonIgnore
    public Boolean getCnaePrincipal() {
        return principal;
    }

    /**
     * New entry with the principal flag of the alteration; the caller sets the CNAE and the cadastro.
     */
    public static CadastroMobiliarioCnae set(CadastroMobiliarioCnaeDTO dto) {
        CadastroMobiliarioCnae cadastroMobiliarioCnae = new CadastroMobiliarioCnae();
        cadastroMobiliarioCnae.setPrincipal(dto.getPrincipal());
        return cadastroMobiliarioCnae;
    }

    /**
     * Takes the values of the other entry; id and cadastro stay.
     */
    public void merge(CadastroMobiliarioCnae cadastroMobiliarioCnae) {
        setCnae(cadastroMobiliarioCnae.getCnae());
        setPrincipal(cadastroMobiliarioCnae.getPrincipal());
        setQuantidade(cadastroMobiliarioCnae.getQuantidade());
        setDataInicio(cadastroMobiliarioCnae.getDataInicio());
        setDataFim(cadastroMobiliarioCnae.getDataFim());
    }
}
