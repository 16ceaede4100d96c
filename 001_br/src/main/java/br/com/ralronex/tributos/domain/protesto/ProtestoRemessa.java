/*
 * JPA entity mapped to table TRIBPROTESTOREMESSA, where each row records one protest remittance
 * for an entidade and exercicio. The arqenv fields hold the sent file and the arqrec fields the
 * received file, each with its date, user, raw bytes and name. The row also carries a record
 * count, a remittance type and a return XML. It implements EloEntity with the Long id as its key,
 * and Lombok generates the accessors.
 */
package br.com.ralronex.tributos.domain.protesto;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.tributos.enums.SituacaoProtestoTipoRemessa;

import java.io.Serializable;
import java.time.LocalDate;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

@Entity
@Table(name = "TRIBPROTESTOREMESSA")
@Data
public class ProtestoRemessa implements EloEntity<Long>, Serializable {

	@Id
	@Column(nullable = false, updatable = false, name = "idProtestoRemessa")
	@EloSequence(sequenceName = "s05idprotestoremessa")
	private Long id;
	@Column(nullable = false)
	private Long entidade;
	@Column(nullable = false)
	private Long exercicio;
	/**
	 * The sequence name embeds this row's exercicio through the #{exercicio} placeholder, so
	 * exercicio must be set for the name to resolve.
	 */
	@Column(nullable = false)
	@EloSequence(sequenceName = "s05protestoremessa_#{exercicio}")
	private Long remessa;
	@Column(length = 250)
	private String usuario;
	@Column(name = "arqenv_data")
	private LocalDate arqenvData;
	@Column(length = 250, name = "arqenv_usuario")
	private String arqenvUsuario;
	@Column(name = "arqenv_arquivo")
	private byte[] arqenvArquivo;
	/**
	 * Stored file names are limited to 30 characters, and the received file name below has the
	 * same limit.
	 */
	@Column(length = 30, name = "arqenv_arquivonome")
	private String arqenvArquivonome;
	@Column(name = "arqrec_data")
	private LocalDate arqrecData;
	@Column(length = 250, name = "arqrec_usuario")
	private String arqrecUsuario;
	@Column(name = "arqrec_arquivo")
	private byte[] arqrecArquivo;
	@Column(length = 30, name = "arqrec_arquivonome")
	private String arqrecArquivonome;
	@Column
	private Long totalRegistros;
	/**
	 * The enum is stored as its constant name, so renaming a constant leaves existing rows
	 * unreadable.
	 */
	@Column
	@Enumerated(EnumType.STRING)
	private SituacaoProtestoTipoRemessa tipoRemessa;
	@Column
	private String xmlRetorno;

}
