/*
 * Holds one mobiliário registration record as public boxed fields, and Lombok adds getters,
 * setters and toString, with equality narrowed to the id alone. Every field except id carries an
 * AutoCompleteDetail label, and the class adds its fields to whatever CadastroDTO declares. Codes
 * are Long, areas are Double, and dates and S/N flags are plain String. Any field may be null, and
 * nothing here checks format or range.
 */
package br.com.ralronex.tributos.calculo.dto;

import br.com.ralronex.tributos.calculo.annotations.AutoCompleteDetail;

@lombok.Data
@lombok.EqualsAndHashCode(of = "id")
public class MobiliarioDTO extends CadastroDTO {
	/**
	 * id is the only field without a label. Because it alone drives equals and hashCode, changing
	 * it while the object sits in a hash collection leaves it unreachable there.
	 */
	public Long id;
	@AutoCompleteDetail(label = "Tipo de cadastro")
	public Long tipocadastro;
	/**
	 * Together with tipocadastro, this code identifies the registration.
	 */
	@AutoCompleteDetail(label = "Código do cadastro")
	public Long cadastrogeral;
	@AutoCompleteDetail(label = "Registro federal")
	public String registrofederal;
	@AutoCompleteDetail(label = "Número da junta comercial")
	public String juntacomercial;
	@AutoCompleteDetail(label = "Inscrição estadual")
	public String inscricaoestadual;
	@AutoCompleteDetail(label = "Número de registros")
	public String numeroregistro;
	/**
	 * The label expects S or N, but any string or null is stored as given.
	 */
	@AutoCompleteDetail(label = "Microempresa (S/N)")
	public String microempresa;
	@AutoCompleteDetail(label = "Área utilizada")
	public Double areautilizada;
	/**
	 * Dates are kept as unparsed String, so any format check, ordering or date arithmetic falls to
	 * the code that reads these fields.
	 */
	@AutoCompleteDetail(label = "Data de abertura")
	public String dataabertura;
	@AutoCompleteDetail(label = "Data de validade do alvará")
	public String datavalidadealvara;
	@AutoCompleteDetail(label = "Data de encerramento")
	public String dataencerramento;
	@AutoCompleteDetail(label = "Data da última fiscalização")
	public String dataultimafiscalizacao;
	@AutoCompleteDetail(label = "Categoria do mobiliário")
	public Long categoriamobiliario;
	@AutoCompleteDetail(label = "Classificação do cadastro")
	public Long classificacaomobiliario;
	@AutoCompleteDetail(label = "Data de abertura do alvará")
	public String dataalvara;
	/**
	 * This type and code pair, with the field below, points at a linked imobiliário registration,
	 * in the same way as tipocadastro and cadastrogeral above.
	 */
	@AutoCompleteDetail(label = "Tipo de cadastro imobiliário")
	public Long tipocadastroimobiliario;
	@AutoCompleteDetail(label = "Código do cadastro imobiliário")
	public Long cadastrogeralimobiliario;
	@AutoCompleteDetail(label = "Exercício do alvará")
	public Long exercicioalvara;
	@AutoCompleteDetail(label = "Número do alvará")
	public Long numeroalvara;
	@AutoCompleteDetail(label = "Quantidade de funcionários")
	public Long quantidadefuncionario;
	@AutoCompleteDetail(label = "Cadastro do escritório responsável")
	public Long cmcresponsavel;
	/**
	 * Areas are Double, so sums of them carry binary floating-point rounding, and null means no
	 * value rather than zero.
	 */
	@AutoCompleteDetail(label = "Área de luminoso")
	public Double areapublicidade1;
	@AutoCompleteDetail(label = "Área de luminada")
	public Double areapublicidade2;
	@AutoCompleteDetail(label = "Data de início da auditoria")
	public String dataauditoriainicio;
	@AutoCompleteDetail(label = "Data final da auditoria")
	public String dataauditoriafim;
	@AutoCompleteDetail(label = "Data de homologação da auditoria")
	public String datahomologacao;
	@AutoCompleteDetail(label = "Ramo de atividade")
	public Long ramoatividade;
	@AutoCompleteDetail(label = "Área de bombeiro")
	public Double areabombeiro;
	@AutoCompleteDetail(label = "Dispensa de nota fiscal (S/N)")
	public String dispensanotafiscal;
	@AutoCompleteDetail(label = "Substituto tributário (S/N)")
	public String substituicaotributaria;
	@AutoCompleteDetail(label = "Natureza jurídica mobiliário")
	public Long idnaturezajuridica;
	@AutoCompleteDetail(label = "Área de pátio")
	public Double areapatio;
	@AutoCompleteDetail(label = "Área construída utilizada")
	public Double areaconstruida;
	@AutoCompleteDetail(label = "Setor de vistoria")
	public Long setorvistoria;
	@AutoCompleteDetail(label = "Local de vistoria")
	public Long lotacaovistoria;
	@AutoCompleteDetail(label = "Grau de risco")
	public String graurisco;
	@AutoCompleteDetail(label = "Data de início das atividades")
	public String datainicioatividades;
	@AutoCompleteDetail(label = "Data de inclusão do cadastro")
	public String datainclusao;
	@AutoCompleteDetail(label = "Data da última alteração no cadastro")
	public String dataalteracao;
	@AutoCompleteDetail(label = "Vistoriado")
	public String vistoriado;
	@AutoCompleteDetail(label = "Visível na NFSE")
	public String visivelnfse;
	/**
	 * The situation code and its type below are stored independently, and nothing here keeps them
	 * consistent.
	 */
	@AutoCompleteDetail(label = "Situação do cadastro mobiliário")
	public Long situacaomobiliario;
	@AutoCompleteDetail(label = "Tipo da situação do cadastro mobiliário")
	public Long tiposituacaomobiliario;
	@AutoCompleteDetail(label = "Último regime fiscal vinculado ao cadastro")
	public Long idregimefiscal;
	@AutoCompleteDetail(label = "Código do horário especial")
	public Long horarioespecial;
	@AutoCompleteDetail(label = "Código da pessoa mobiliário")
	public Long pessoamobiliario;
	@AutoCompleteDetail(label = "Código da cidade")
	public Long cidade;
	@AutoCompleteDetail(label = "Código do bairro")
	public Long bairro;
	@AutoCompleteDetail(label = "Tipo pessoa")
	public String tipopessoa;
}
