/*
 * JPA entity for a service row in TRIBSERVICO, holding its rates, descriptive enums and flags. The
 * static factory builds a partial instance from a ServicoDTO.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.metamodel.annotation.Caption;
import br.com.ralronex.tributos.dto.ServicoDTO;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Unlike Proprietario, equality and hash use every field, including the mutable ones, and the
 * class carries no Envers auditing.
 */
@Entity
@Table(name = "TRIBSERVICO")
@EqualsAndHashCode
@Getter @Setter
@NoArgsConstructor
@ToString
public class Servico implements EloEntity<Long>, Serializable {

    @Id
    @Column(name = "idkey")
    @EloSequence(sequenceName = "S_TRIBSERVICO_ID")
    private Long id;

    private Long entidade;
    private Long exercicio;
    private Long servico;

    @Column(length = 600)
    @Caption(value = "Descrição")
    private String descricao;
    /**
     * Starts at ZERO, like aliquotaHomologada below, so numeric fields the factory does not set
     * are zero rather than null.
     */
    private BigDecimal aliquota = BigDecimal.ZERO;

    @Column(length = 1)
    @Caption(value = "Período")
    private ServicoPeriodo periodo;

    @Column(length = 1)
    @Caption(value = "Base Cálculo")
    private ServicoBaseCalculo baseCalculo;
    private BigDecimal aliquotaHomologada = BigDecimal.ZERO;

    private Long codigoLc116;
    private LocalDate dataLimite;

    @Column(length = 1)
    @Caption(value = "Tipo Serviço")
    private ServicoTipo tipoServico;

    @Column(length = 1)
    @Caption(value = "Local Prestação")
    private ServicoLocalPrestacao localPrestacao;

    @Caption(value = "Construção Civil")
    private Boolean construcaoCivil = Boolean.FALSE;
    private Long idServico;

    @Caption(value = "Vetado")
    private Boolean vetado = Boolean.FALSE;

    @Caption(value = "Permite Dedução")
    private Boolean permiteDeducao = Boolean.FALSE;

    @Caption(value = "Permite Exportação")
    private Boolean permiteExportacao = Boolean.FALSE;

    @Caption(value = "Retém ISS")
    private Boolean retemISS = Boolean.FALSE;

    /**
     * The only flag that defaults to TRUE, so a new instance counts as active unless it is
     * cleared.
     */
    private Boolean ativo = Boolean.TRUE;

    /**
     * Fills only id, entidade, exercicio, servico and descricao from the DTO; every other field
     * keeps its default, so the result has aliquota 0, ativo TRUE, the other flags FALSE and null
     * enums, dates and codes.
     */
    public static Servico from(ServicoDTO dto) {
        Servico servico = new Servico();
        // A null DTO id is carried over as null, which leaves the id unassigned rather than
        // keeping an existing one.
        servico.setId(dto.getId());
        servico.setEntidade(dto.getEntidade());
        servico.setExercicio(dto.getExercicio());
        servico.setServico(dto.getServico());
        servico.setDescricao(dto.getDescricao());
        return servico;
    }
}
