package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.converter.BooleanToStringConverter;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.metamodel.annotation.Caption;

import java.io.Serializable;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Basic;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.hibernate.validator.constraints.Length;

/**
 * Entidade (órgão público) dona dos cadastros e débitos. A principal é a que o sistema atende por
 * padrão; o endereço guarda os códigos de bairro e logradouro da sua cidade.
 */
@Data
@EqualsAndHashCode(of = "id")
@ToString(of = {"id", "nome"})
@Entity
@Table(name = "entidade")
public class Entidade implements EloEntity<Long>, Serializable {

    @Id
    @Column(name = "entidade")
    private Long id;

    @Length(max = 150)
    @Caption("Nome")
    private String nome;

    @Length(max = 20)
    @Caption("CNPJ")
    private String cnpj;

    @Length(max = 20)
    @Caption("Telefone")
    private String telefone;

    @ManyToOne
    @JoinColumn(name = "cidade", referencedColumnName = "cidade")
    @Caption("Cidade")
    private Cidade cidade;

    /**
     * Codes of the bairro and logradouro within the city.
     */
    private Long bairro;

    private Long logradouro;

    @Length(max = 10)
    private String numero;

    @Length(max = 100)
    private String complemento;

    private Long cep;

    @Column(name = "uf")
    @Length(max = 2)
    @Caption("UF")
    private String unidadeFederacao;

    @Column(name = "entidadeprincipal")
    @Convert(converter = BooleanToStringConverter.class)
    private Boolean entidadePrincipal = Boolean.FALSE;

    /**
     * The entity's id on the console (access control) service.
     */
    private UUID entidadeConsole;

    @Lob
    @Basic(fetch = FetchType.LAZY)
    private byte[] brasao;

}
