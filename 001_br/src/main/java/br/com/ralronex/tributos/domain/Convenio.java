/*
 * JPA entity mapped to table TRIBCONVENIO, holding one agreement's settings: its entity, barcode
 * type, bank and bank account, file templates, tolerances and PIX options. Lombok generates the
 * accessors, the no-argument constructor and toString. Bean Validation annotations mark the
 * required fields and the maximum string lengths. Several Boolean flags are persisted through
 * BooleanToStringConverter. The many-to-one links to ContaBancaria and ModeloArquivo join on two
 * columns: one is this row's own entidade or modulo column, and the other is the foreign-key
 * column.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.converter.BooleanToStringConverter;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.enumerable.common.ModuloEnum;

import java.io.Serializable;
import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.hibernate.annotations.JoinColumnOrFormula;
import org.hibernate.annotations.JoinColumnsOrFormulas;
import org.hibernate.annotations.JoinFormula;
import org.hibernate.validator.constraints.Length;

@Entity
@Table(name = "TRIBCONVENIO")
@Data
@ToString
@EqualsAndHashCode(of = "id")
@NoArgsConstructor
public class Convenio implements EloEntity<Long>, Serializable {

    @Id
    @EloSequence(sequenceName = "SEQ_CONVENIO")
    private Long id;

    @NotNull(message = "Entidade é obrigatória")
    private Long entidade;

    /**
     * The sequence name contains an expression over the entidade field, which is itself marked
     * required.
     */
    @EloSequence(sequenceName = "S05CONVENIO_#{entidade}")
    private Long convenio;

    @NotNull(message = "Tipo de codigo de barras é obrigatório")
    private TipoCodigoBarras tipoCodigoBarras;

    @Length(max = 50)
    @NotNull(message = "Descrição é obrigatória")
    private String descricao;

    /**
     * The join pairs this row's entidade column, read as a Hibernate formula, with contabancaria.
     * An account is therefore matched only within the same entidade. Because formula columns are
     * read-only, setting this association writes only the contabancaria column.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumnsOrFormulas({
            @JoinColumnOrFormula(formula = @JoinFormula(value = "entidade", referencedColumnName = "entidade")),
            @JoinColumnOrFormula(column = @JoinColumn(name = "contabancaria", referencedColumnName = "contabancaria"))
    })
    @NotNull(message = "Conta bancária é obrigatória")
    private ContaBancaria contaBancaria;

    private Long diaRepasse;

    @Length(max = 10)
    private String carteira;

    @Length(max = 20)
    private String numeroConvenio;

    @Length(max = 20)
    private String codigoCedente;

    private Long sequenciaArquivoEnvio;

    private Long sequenciaArquivoRetorno;

    /**
     * Defaults to the tributary module value. Both file-template joins below read this column, so
     * changing it changes which ModeloArquivo rows those joins match.
     */
    @Length(max = 2)
    private String modulo = ModuloEnum.MODULO_TRIBUTARIO.getValue();

    /**
     * The template is matched on modulo plus modeloarquivoenvio. Only the modeloarquivoenvio
     * column is written from this association.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumnsOrFormulas({
            @JoinColumnOrFormula(formula = @JoinFormula(value = "modulo", referencedColumnName = "modulo")),
            @JoinColumnOrFormula(column = @JoinColumn(name = "modeloarquivoenvio", referencedColumnName = "modeloarquivo"))
    })
    private ModeloArquivo modeloArquivoEnvio;

    /**
     * Same two-column join as the send template, using modeloarquivoretorno as the foreign-key
     * column.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumnsOrFormulas({
            @JoinColumnOrFormula(formula = @JoinFormula(value = "modulo", referencedColumnName = "modulo")),
            @JoinColumnOrFormula(column = @JoinColumn(name = "modeloarquivoretorno", referencedColumnName = "modeloarquivo"))
    })
    private ModeloArquivo modeloArquivoRetorno;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "banco")
    @NotNull(message = "Banco é obrigatório")
    private Banco banco;

    @Convert(converter = BooleanToStringConverter.class)
    private Boolean debitoAutomatico;

    @Length(max = 150)
    private String nomeArquivo;

    @Convert(converter = BooleanToStringConverter.class)
    private Boolean loteManual;

    @Convert(converter = BooleanToStringConverter.class)
    private Boolean validaBloquetoLoteManual;

    @NotNull(message = "Diferença máxima (valor) é obrigatório")
    private BigDecimal maximaDiferencaValor;

    @NotNull(message = "Diferença máxima (percentual) é obrigatório")
    private BigDecimal maximaDiferencaPercentual;

    @Convert(converter = BooleanToStringConverter.class)
    private Boolean buscaCodigoBarrasExterno;

    @Length(max = 2)
    private String codigoPosto;

    @Convert(converter = BooleanToStringConverter.class)
    private Boolean geraArquivoRetorno;

    @Convert(converter = BooleanToStringConverter.class)
    private Boolean registraBoletoOnline;

    @NotNull(message = "Desconto máximo permitido é obrigatório")
    private BigDecimal descontoMaximoPermitido;

    @Column(name = "chavepix")
    private String chavePix;

    @Column(name = "utilizapix")
    @Convert(converter = BooleanToStringConverter.class)
    private Boolean utilizaPix;

    @Column(name = "webhook_pix_ativo")
    @Convert(converter = BooleanToStringConverter.class)
    private Boolean webhookPixAtivo;

    private Long nossoNumeroIniCresol;

    private Long nossoNumeroFimCresol;

    @Column(name = "criarlotepgtpix")
    @Convert(converter = BooleanToStringConverter.class)
    private Boolean criarLotePgtPix;

}
