package br.com.ralronex.tributos.domain.calculo;

import br.com.ralronex.tributos.domain.camposdinamicos.Campo;

import javax.persistence.Column;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MappedSuperclass;
import javax.validation.constraints.NotNull;

import lombok.Getter;
import lombok.Setter;

/**
 * A line of a calculation script: the identificador the line's value is known by, its kind and
 * expressions, whether a zero or missing value is an error (obrigatorio), and the dynamic field
 * the value is stored into, if any.
 */
@MappedSuperclass
@Getter
@Setter
public abstract class CalculoScriptBase {

    @NotNull
    @Column(length = 100)
    private String identificador;

    @NotNull
    @Enumerated(EnumType.STRING)
    @Column(length = 20)
    private TipoCalculoScript tipo = TipoCalculoScript.EXPRESSAO;

    @Column(length = 4000)
    private String expressao;

    @Column(length = 4000)
    private String expressaoVerdadeira;

    @Column(length = 4000)
    private String expressaoFalsa;

    private Boolean obrigatorio = Boolean.FALSE;

    @ManyToOne
    @JoinColumn(name = "idcampodinamico")
    private Campo campoDinamico;

    public abstract Long getId();
}
