/*
 * Records, for each general cadastro, which tax regime applied over a date range; the link is
 * TRIBCADASTROGERAL's idkey. Two factories build periods from DTOs. of copies the id, regime and
 * dates, while ofAlteracaoCadastral copies only the dates and leaves the regime to the caller.
 * merge then lets a managed period take the regime and dates of an incoming one without changing
 * its identity or owner.
 */
package br.com.ralronex.tributos.domain.mobiliario;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.tributos.domain.CadastroGeral;
import br.com.ralronex.tributos.dto.RegimeFiscalPeriodoAlteracaoDTO;
import br.com.ralronex.tributos.dto.RegimeFiscalPeriodoDTO;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.time.LocalDate;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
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
 * The tax regime a cadastro was in from dataInicial to dataFinal (open while dataFinal is null).
 */
@Entity
@Table(name = "TRIBREGIMEFISCALPERIODO")
@Audited
@Getter
@Setter
@EqualsAndHashCode(of = "id")
@ToString(of = {"id", "dataInicial", "dataFinal"})
@NoArgsConstructor
public class RegimeFiscalPeriodo implements EloEntity<Long>, Serializable {

    @Id
    @Column(name = "idkey")
    @EloSequence(sequenceName = "S_TRIBREGIMEFISCALPERIODO_ID", applyOnMerge = true)
    private Long id;

    // Lazy, hidden from JSON and required, so no period can be flushed before its cadastro is set.
    // Neither factory sets it.
    @JsonIgnore
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "TRIBCADASTROGERAL_IDKEY", nullable = false)
    private CadastroGeral cadastroGeral;

    @ManyToOne
    @JoinColumn(name = "idregimefiscal", referencedColumnName = "idregimefiscal", nullable = false)
    @Audited(targetAuditMode = RelationTargetAuditMode.NOT_AUDITED)
    private RegimeFiscal regimeFiscal;

    private LocalDate dataInicial;

    private LocalDate dataFinal;

    // Unlike ofAlteracaoCadastral, it keeps the DTO's id, so the result can be matched against an
    // existing period by id. A null id leaves numbering to the sequence. The caller still has to
    // set the cadastro.
    public static RegimeFiscalPeriodo of(RegimeFiscalPeriodoDTO dto) {
        RegimeFiscalPeriodo regimeFiscalPeriodo = new RegimeFiscalPeriodo();
        regimeFiscalPeriodo.setId(dto.getId());
        regimeFiscalPeriodo.setRegimeFiscal(dto.getRegimeFiscal());
        regimeFiscalPeriodo.setDataInicial(dto.getDataInicial());
        regimeFiscalPeriodo.setDataFinal(dto.getDataFinal());
        return regimeFiscalPeriodo;
    }

    /**
     * New period with the dates of the alteration; the caller sets the regime and the cadastro.
     */
    public static RegimeFiscalPeriodo ofAlteracaoCadastral(RegimeFiscalPeriodoAlteracaoDTO dto) {
        RegimeFiscalPeriodo regimeFiscalPeriodo = new RegimeFiscalPeriodo();
        regimeFiscalPeriodo.setDataInicial(dto.getDataInicial());
        regimeFiscalPeriodo.setDataFinal(dto.getDataFinal());
        return regimeFiscalPeriodo;
    }

    /**
     * Takes the regime and dates of the other period; id and cadastro stay.
     */
    public void merge(RegimeFiscalPeriodo regimeFiscalPeriodo) {
        setRegimeFiscal(regimeFiscalPeriodo.getRegimeFiscal());
        setDataInicial(regimeFiscalPeriodo.getDataInicial());
        setDataFinal(regimeFiscalPeriodo.getDataFinal());
    }
}
