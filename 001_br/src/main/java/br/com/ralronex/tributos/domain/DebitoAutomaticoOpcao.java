/*
 * JPA entity for one automatic-debit option of a debt, mapped to table TRIBDEBITOAUTOMATICOOPCAO.
 * It holds an authorization flag with its dates and users, plus identification and branch text.
 * Convênio, guia, cadastro, exercício, entidade and subdívida are stored as bare numbers, while
 * the bank and the payment form are real many-to-one associations that JPA loads. Lombok generates
 * the accessors, and equality depends only on the id.
 */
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
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.validator.constraints.Length;

@Getter
@Setter
@ToString
@EqualsAndHashCode(callSuper = false, of = "id")
@Entity
@Table(name = "TRIBDEBITOAUTOMATICOOPCAO")
public class DebitoAutomaticoOpcao implements EloEntity<Long> {

	@Id
	@EloSequence
	@Column(name ="IDDEBITOAUTOMATICO")
	private Long id;

	/**
	 * This field has no annotations, so it maps to a column named after the field under the
	 * provider's default naming.
	 */
	private Long tipoDebitoAutomatico;

	/**
	 * The converter stores the flag as a string column, and the FALSE default keeps a new option
	 * unauthorized until it is set explicitly.
	 */
	@Convert(converter = BooleanToStringConverter.class)
	@Caption("Autorizado")
	private Boolean autorizado = Boolean.FALSE;

	@Caption("Data implantação")
	private LocalDate dataImplantacao;

	@Caption("Data exclusão")
	private LocalDate dataExclusao;

	@Caption("Data autorização")
	private LocalDate dataAutorizacao;

	@Caption("Identificação")
	@Length(max=60)
	private String identificacao;

	@Caption("Identificação origem")
	@Length(max=60)
	private String identificacaoOrigem;

	@Caption("Agência")
	@Length(max=10)
	private String agencia;

	@Caption("Usuário exclusão")
	@Length(max=250)
	private String usuarioExclusao;

	@Caption("Usuário")
	@Length(max=250)
	private String usuario;

	/**
	 * This and the following ids are plain Long values rather than associations, so JPA performs
	 * no join or existence check on them.
	 */
	@Caption("Convênio")
	private Long convenio;

	@Caption("Guia recolhimento")
	private Long guiaRecolhimento;

	@Caption("Tipo cadastro")
	private Long tipoCadastro;

	@Caption("Cadastro geral")
	private Long cadastroGeral;

	@Caption("Exercício")
	private Long exercicio;

	@Caption("Entidade")
	private Long entidade;

	@Caption("Sub dívida")
	private Long subDivida;

	@ManyToOne
	private Banco banco;

	@ManyToOne
	private FormaPagamento formaPagamento;

	/**
	 * This method is written out because EloEntity declares it, and Lombok skips generating a
	 * setter that already exists.
	 */
	@Override
	public void setId(Long id) {
		this.id = id;

	}
}
