package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.converter.BooleanToStringConverter;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.metamodel.annotation.Caption;

import java.time.LocalDate;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Generated;

@Entity
@Table(name = "RHCBO")
public class Cbo implements EloEntity<Long> {

    @Id
    @Caption("Sequencia CBO")
    @Column(name = "SEQUENCIACBO")
    @EloSequence(sequenceName = "S01RHCBO")
    private Long id;

    private Long cbo;

    @Column(length = 1)
    @Caption("Tipo")
    private String tipo;

    @Column(length = 150)
    @Caption("Descrição")
    private String descricao;

    @Column(length = 1000)
    @Caption("Atividade")
    private String atividade;

    private LocalDate dataCadastro;

    private LocalDate dataAlteracao;

    @ManyToOne
    @JoinColumn(name = "IDCONFIGURACAOATIVIDADE", referencedColumnName = "IDCONFIGURACAOATIVIDADE")
    private ConfiguracaoAtividade configuracaoAtividade;

    @Convert(converter = BooleanToStringConverter.class)
    @Caption("Ativo")
    private Boolean ativo = Boolean.TRUE;

    @Override
    public Long getId() {
        return id;
    }

    public Long getCbo() {
        return cbo;
    }

    public String getTipo() {
        return tipo;
    }

    public String getDescricao() {
        return descricao;
    }

    public String getAtividade() {
        return atividade;
    }

    public ConfiguracaoAtividade getConfiguracaoAtividade() {
        return configuracaoAtividade;
    }

    public Boolean getAtivo() {
        return ativo;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    public void setCbo(Long cbo) {
        this.cbo = cbo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    public void setAtividade(String atividade) {
        this.atividade = atividade;
    }

    public void setConfiguracaoAtividade(ConfiguracaoAtividade configuracaoAtividade) {
        this.configuracaoAtividade = configuracaoAtividade;
    }

    public void setAtivo(Boolean ativo) {
        this.ativo = ativo;
    }

    public LocalDate getDataCadastro() {
        return dataCadastro;
    }

    public LocalDate getDataAlteracao() {
        return dataAlteracao;
    }

    public void setDataCadastro(LocalDate dataCadastro) {
        this.dataCadastro = dataCadastro;
    }

    public void setDataAlteracao(LocalDate dataAlteracao) {
        this.dataAlteracao = dataAlteracao;
    }

    @Override
    @Generated
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof Cbo)) return false;
        final Cbo other = (Cbo) o;
        if (!other.canEqual(this)) return false;
        final Object this$id = this.getId();
        final Object other$id = other.getId();
        if (this$id == null ? other$id != null : !this$id.equals(other$id)) return false;
        return true;
    }

    @Generated
    protected boolean canEqual(final Object other) {
        return other instanceof Cbo;
    }

    @Override
    @Generated
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $id = this.getId();
        result = result * PRIME + ($id == null ? 43 : $id.hashCode());
        return result;
    }

}
