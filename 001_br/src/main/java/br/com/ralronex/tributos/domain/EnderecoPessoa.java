/*
 * JPA entity for one address of a person. Logradouro, bairro, cidade and UF are linked entities,
 * loaded eagerly as @ManyToOne does by default. The id comes from the Elo sequence, while codigo
 * numbers addresses within the person. Equality uses only the id.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.enumerable.common.EnderecoTipo;
import br.com.ralronex.core.metamodel.annotation.Caption;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.hibernate.validator.constraints.Length;

/**
 * Endereço de uma pessoa. O código numera os endereços da pessoa; o endereço principal é o de
 * código igual à sequenciaEndereco da pessoa.
 */
@Data
@EqualsAndHashCode(of = "id")
@ToString(of = {"id", "codigo"})
@Entity
@Table(name = "pessoaendereco")
public class EnderecoPessoa implements EloEntity<Long>, Serializable {

    @Id
    @Column(name = "idkey")
    @EloSequence
    private Long id;

    // A per-person number separate from id. Nothing here generates it, so whoever adds an address
    // must set it.
    @Caption("Código")
    private Long codigo;

    @Enumerated(EnumType.STRING)
    @Caption("Tipo")
    private EnderecoTipo tipo;

    @ManyToOne
    @JoinColumn(name = "LOGRADOURO_IDKEY")
    @Caption("Logradouro")
    private Logradouro logradouro;

    @Length(max = 10)
    @Caption("Número")
    private String numero;

    @Length(max = 100)
    @Caption("Complemento")
    private String complemento;

    @ManyToOne
    @JoinColumn(name = "BAIRRO_IDKEY")
    @Caption("Bairro")
    private Bairro bairro;

    // Cidade and UF are joined on their code columns, not on idkey as logradouro and bairro are.
    @ManyToOne
    @JoinColumn(name = "cidade", referencedColumnName = "cidade")
    @Caption("Cidade")
    private Cidade cidade;

    @ManyToOne
    @JoinColumn(name = "uf", referencedColumnName = "unidadefederacao")
    @Caption("UF")
    private UnidadeFederacao unidadeFederacao;

    // Stored as a number, so a CEP's leading zeros are not kept.
    @Caption("CEP")
    private Long cep;

}
