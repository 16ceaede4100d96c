package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.metamodel.annotation.Caption;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.hibernate.validator.constraints.Length;

/**
 * Contato (telefones e e-mail) de uma pessoa. O código numera os contatos da pessoa; o principal é
 * o de código igual à sequenciaContato da pessoa.
 */
@Data
@EqualsAndHashCode(of = "id")
@ToString(of = {"id", "codigo"})
@Entity
@Table(name = "pessoacontato")
public class ContatoPessoa implements EloEntity<Long>, Serializable {

    private static final int TAMANHO_DDD = 2;

    @Id
    @Column(name = "idkey")
    @EloSequence
    private Long id;

    @Caption("Código")
    private Long codigo;

    @Length(max = 150)
    @Caption("E-mail")
    private String email;

    @Length(max = 20)
    @Caption("Telefone Residencial")
    private String telefoneResidencial;

    @Length(max = 20)
    @Caption("Telefone Comercial")
    private String telefoneComercial;

    @Length(max = 20)
    @Caption("Telefone Celular")
    private String telefoneCelular;

    /**
     * A mobile number is valid when, without its mask, it holds the two-digit DDD followed by 8 or
     * 9 digits, e.g. "(41) 99876-5432".
     */
    @JsonIgnore
    public boolean isCelularValido() {
        final String digitos = getCelularDigitos();
        return digitos.length() == 10 || digitos.length() == 11;
    }

    /**
     * The DDD of the mobile number; the number must be valid.
     */
    @JsonIgnore
    public Integer getDDDCelular() {
        return Integer.valueOf(getCelularDigitos().substring(0, TAMANHO_DDD));
    }

    /**
     * The mobile number digits after the DDD; the number must be valid.
     */
    @JsonIgnore
    public String getCelularSemDDD() {
        return getCelularDigitos().substring(TAMANHO_DDD);
    }

    private String getCelularDigitos() {
        return telefoneCelular == null ? "" : telefoneCelular.replaceAll("\\D", "");
    }
}
