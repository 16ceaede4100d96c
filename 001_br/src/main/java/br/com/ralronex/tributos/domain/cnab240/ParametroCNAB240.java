/*
 * Holds one set of CNAB 240 bank collection settings for an entidade in TRIBPARAMETROCNAB240. The
 * settings are lazily loaded links to CNAB 240 code tables and to the bank, numeric option codes,
 * percentages and amounts, day counts and four message lines. Each field gets its own Lombok
 * getter and setter, and equality, hash code and toString use only the id.
 */
package br.com.ralronex.tributos.domain.cnab240;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.tributos.domain.Banco;
import br.com.ralronex.tributos.domain.Entidade;

import java.io.Serializable;
import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.validator.constraints.Length;

@ToString(of = "id")
@EqualsAndHashCode(of = "id")
@NoArgsConstructor
@Entity
@Table(name = "TRIBPARAMETROCNAB240")
public class ParametroCNAB240 implements EloEntity<Long>, Serializable {

    /**
     * Until an id is assigned this field is null, and because equals and hashCode use only the id,
     * any two unsaved instances compare equal and share a hash code.
     */
    @Id
    @Getter
    @Setter
    @Column(name = "idparametrocnab240")
    @EloSequence
    private Long id;

    /**
     * Required: Bean Validation rejects an instance whose entidade is null.
     */
    @Getter
    @Setter
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "entidade")
    @NotNull
    private Entidade entidade;

    /**
     * Every reference from here on is lazy, so its target loads on first access; reading it after
     * the persistence context closes needs it fetched beforehand.
     */
    @Getter
    @Setter
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "codigoProtesto", referencedColumnName = "codigoprotesto")
    private CNAB240CodigoProtesto codigoProtesto;

    @Getter
    @Setter
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "codigobaixadevolucao", referencedColumnName = "codigobaixadevolucao")
    private CNAB240CodigoBaixaDevolucao codigoBaixaDevolucao;

    @Getter
    @Setter
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "codigodesconto", referencedColumnName = "codigodesconto")
    private CNAB240CodigoDesconto codigoDesconto;

    /**
     * The second and third discount slots point at the same CNAB240CodigoDesconto table through
     * their own columns, each matched on its codigodesconto column rather than its primary key.
     */
    @Getter
    @Setter
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "codigodesconto2", referencedColumnName = "codigodesconto")
    private CNAB240CodigoDesconto codigoDesconto2;

    @Getter
    @Setter
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "codigodesconto3", referencedColumnName = "codigodesconto")
    private CNAB240CodigoDesconto codigoDesconto3;

    @Getter
    @Setter
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "codigocarteira", referencedColumnName = "codigocarteira")
    private CNAB240CodigoCarteira codigoCarteira;

    @Getter
    @Setter
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idespecietitulo", referencedColumnName = "idespecietitulo")
    private CNAB240CodigoEspecieTitulo idEspecieTitulo;

    @Getter
    @Setter
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "codigojuros", referencedColumnName = "codigojuros")
    private CNAB240CodigoJuros codigoJuros;

    @Getter
    @Setter
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "codigomulta", referencedColumnName = "codigomulta")
    private CNAB240CodigoMulta codigoMulta;

    /**
     * With no referencedColumnName, tiposervico joins to the primary key of CNAB240TipoServico;
     * the same holds for codigoentregabloqueto below.
     */
    @Getter
    @Setter
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "tiposervico")
    private CNAB240TipoServico tipoServico;

    @Getter
    @Setter
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "codigoentregabloqueto")
    private CNAB240EntregaBloqueto codigoEntregaBloqueto;

    @Getter
    @Setter
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "formacadastramento", referencedColumnName = "formacadastramento")
    private CNAB240FormaCadastroTitulo formaCadastramento;

    @Getter
    @Setter
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "codigoemissaobloqueto", referencedColumnName = "codigoemissaobloqueto")
    private CNAB240EmissaoBloqueto codigoEmissaoBloqueto;

    @Getter
    @Setter
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "codigomovimentoremessa", referencedColumnName = "codigomovimentoremessa")
    private CNAB240CodigoMovimentoRemessa codigoMovimentoRemessa;

    @Getter
    @Setter
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "aceite", referencedColumnName = "aceite")
    private CNAB240Aceite aceite;

    /**
     * No JoinColumn is given, so the foreign key column name follows the JPA default built from
     * the field name and the Banco primary key.
     */
    @Getter
    @Setter
    @ManyToOne(fetch = FetchType.LAZY)
    private Banco banco;

    /**
     * These option codes are plain numbers with no link to a code table, so nothing in this class
     * checks their values.
     */
    @Getter
    @Setter
    private Long tipoAcesso;

    @Getter
    @Setter
    private Long clubBanco;

    @Getter
    @Setter
    private Long tipoContrato;

    @Getter
    @Setter
    private Long tipoRegistro;

    @Getter
    @Setter
    private Long tipoVencimento;

    /**
     * Percentages and amounts use BigDecimal, so values keep the scale they are given and avoid
     * binary rounding.
     */
    @Getter
    @Setter
    private BigDecimal valorPercentualMulta;

    @Getter
    @Setter
    private BigDecimal valorPercentualDesconto;

    @Getter
    @Setter
    private BigDecimal valorPercentualDesconto2;

    @Getter
    @Setter
    private BigDecimal valorPercentualDesconto3;

    @Getter
    @Setter
    private BigDecimal valorAbatimento;

    @Getter
    @Setter
    private BigDecimal valorJurosDiaTaxa;

    /**
     * Day counts start at zero on new instances, so a record saved without setting them stores 0
     * rather than null.
     */
    @Getter
    @Setter
    @Column(name = "numdiasprotesto")
    private Long diasProtesto = 0L;

    @Getter
    @Setter
    @Column(name = "numdiasbaixadevolucao")
    private Long diasBaixaDevolucao = 0L;

    /**
     * Each message line starts empty and is limited to 40 characters by validation; longer text is
     * rejected, not cut.
     */
    @Getter
    @Setter
    @Length(max = 40)
    private String mensagem1 = "";

    @Getter
    @Setter
    @Length(max = 40)
    private String mensagem2 = "";

    @Getter
    @Setter
    @Length(max = 40)
    private String mensagem3 = "";

    @Getter
    @Setter
    @Length(max = 40)
    private String mensagem4 = "";
}
