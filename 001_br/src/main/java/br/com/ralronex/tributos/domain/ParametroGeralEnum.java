/*
 * Enumerates the general configuration parameters of the tax module, each pairing a stored
 * parameter code with a human-readable description and a Boolean flag. The code string is the
 * identity used outside Java. getValue returns it, Jackson writes it when serializing a constant,
 * and fromValue resolves it back through the static ENUM_VALUES table when reading JSON. Constant
 * names and codes often differ, so any code that persists or exchanges parameters must use
 * getValue rather than name(). The descriptions and flags are read-only metadata exposed through
 * getDescricao and possuiValorPadrao.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.enumerable.EnumConverter;
import br.com.ralronex.core.enumerable.EnumValues;
import br.com.ralronex.core.utils.EnumUtils;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Implements EnumConverter with String as the value type, so this enum's external value is the
 * parametro code passed first to each constructor call, not the constant name. Every constant is
 * built once at class initialization and its three fields never change afterwards.
 */
public enum ParametroGeralEnum implements EnumConverter<ParametroGeralEnum, String> {

	/**
	 * Each constant passes three arguments in this order: the parameter code string, the
	 * description text, and the Boolean returned by possuiValorPadrao. Every constant here passes
	 * a literal true or false, so that flag is never null for any constant shown.
	 */
	CASAS_DECIMAIS_IMOBILIARIO("CASASDECIMAISIMOBILIARIO", "Casas Decimais Cadastro Imobiliário", false), 
	CODIGO_IMOBILIARIO_SEQUENCIAL("CODIGOIMOBILIARIOSEQUENCIAL", "Controlar código do Imobiliário sequencialmente", false),
	TAMANHO_CAD_IMOBILIARIO("TAMANHOCADIMOBILIARIO", "Tamanho Cadastro Imobiliário", false), 
	UTILIZA_SITUACAO_SEGMENTO_IMOB("UTILIZASITUACAOSEGMENTOIMOB", "Utiliza situação segmento imobiliário", true), 
	VALIDA_AREA_CONDOMINIO("VALIDAAREACONDOMINIO", "Valida Área Condomínio", true),
	VALIDA_AREA_CONDOMINIO_CAMPO("VALIDAAREACONDOMINIOCAMPO", "Valida Área Condomínio Campo", false),
	VALIDA_AREA_CONDOMINIO_GRUPO("VALIDAAREACONDOMINIOGRUPO", "Valida Área Condomínio Grupo", false),
	VALIDA_AREA_CONDOMINIO_MODELO("VALIDAAREACONDOMINIOMODELO", "Valida Área Condomínio Modelo", false),
	VALIDA_AREA_CONDOMINIO_RESPOSTA("VALIDAAREACONDOMINIORESPOSTA", "Valida Área Condomínio Resposta", false),
	/**
	 * The code can differ from the constant name. For example, VALIDA_BOLETIM_LOGRADOURO
	 * serializes as "VALIDACOESBOLETIMLOGRADOURO" and VALIDA_PROPRIETARIO_IMOBILIARIO as
	 * "VALIDACAOPROPRIETARIOIMOB". A lookup by name() would therefore miss the stored value, so
	 * fromValue must be used to go from code to constant.
	 */
	VALIDA_BOLETIM_LOGRADOURO("VALIDACOESBOLETIMLOGRADOURO", "Valida Testada no Cadastro Imobiliário", true),
	VALIDA_CEP_CADASTRO("VALIDACEPCADASTRO", "Valida CEP do cadastro", true),
	VALIDA_CONDOMINIO_CADASTRO("VALIDACAOCONDOMINIOCADASTRO", "Valida Condomínio Cadastro", true),
	VALIDA_ISENCAO_IMOBILIARIO("VALIDAISENCAOIMOBILIARIO", "Valida Isenção Imobiliário", true),
	VALIDA_PROPRIETARIO_IMOBILIARIO("VALIDACAOPROPRIETARIOIMOB", "Validação para os proprietários do imóvel", true),
	VALIDA_SEGMENTO_IMOBILIARIO("VALIDASEGMENTOIMOBILIARIO", "Valida Segmento Imobiliário", true),
	VALIDA_TESTADA_CADASTRO("VALIDACAOTESTADACADASTRO", "Valida Testada no Cadastro Imobiliário", true),
	VALIDA_ZONA_CADASTRO("VALIDACAOZONACADASTRO", "Valida Zona no Cadastro", true),
	/**
	 * Entries are not grouped by subject, and constants for related features sit far apart. Adding
	 * new entries at the end keeps the ordinal() of every existing constant unchanged. Inserting
	 * in the middle shifts the ordinals of everything after the insertion point.
	 */
	DATA_VENCIMENTO_BLOQUETO("DATAVENCIMENTOBLOQUETO", "Cálculo da data de vencimento do bloqueto pela data correção ou por quantidade de dias informados", true), 
	AVALIACAO_ITBI_VALOR("AVALIACAOITBIVALOR", "Valor cobrado para geração do laudo de avaliação de ITBI", true),
	AVALIACAO_ITBI_GUIA("AVALIACAOITBIGUIA", "Guia de recolhimento utilizada para cobrança do laudo de avaliação de ITBI", false),
	AVALIACAO_ITBI_RECEITA("AVALIACAOITBIRECEITA", "Receita utilizada para cobrança do laudo de avaliação de ITBI", false),
	VALIDACAO_EMISSAO_BLOQUETO_REPARC("VALIDACAOEMISSAOBLOQUETOREPARC", "Validação Emissao Bloqueto Reparcelamento", false),
	GERA_BLOQUETO_DEBITO_DIVIDA_ATIVA("GERABLOQUETODEBITODIVIDAATIVA", "Gera boleto para débitos em dívida ativa e protestado", false),
	UTILIZA_APROVACAO_PROCESSO("UTILIZAAPROVACAOPROCESSO", "Utiliza processo de aprovação/deferimento", false),
	AJUIZAMENTO_BLOQUEIA_BOLETO_ATENDIMENTO("AJBLOQUEIABOLETOATENDIMENTO", "Bloqueia a emissão de Bloqueto na tela de atendimento para débitos ajuizados eletrônicamente", false),
	VERIFICA_SOCIO_RASTREAMENTO("VERIFICASOCIORASTREAMENTO", "Verifica os sócios no Rastreamento Cadastral", false),
	VERIFICA_DEVEDOR_SOLIDARIO_CND("VERIFICADEVEDORSOLIDARIOCND", "Verifica Devedor Solidário no rastreamento e emissão de CND por Contribuinte", false),
	CERTIDAO_CND_QDO_SEM_CONTRATO("CERTIDAOCNDQDOSEMCONTRATO", "Assume certidão de débitos como negativa quando possui débito sem contrato e a vencer", false),
	CONSIDERA_AVULSO_RASTREAMENTO("CONSIDERAAVULSORASTREAMENTO", "Considera Cadastro Avulso no Rastreamento, Extrato de Contribuinte e demais rotinas do contribuinte", false),
	ISS_HOMOLOGADO_NAO_CONSTIUIDO("ISSHOMOLOGADONAOCONSTIUIDO", "Força ISS Homologação a não constituir Débito", false),
	CONSIDERA_CNPJ_RAIZ_RASTREAMENTO("CONSIDERACNPJRAIZRASTREAMENTO", "Considera o CNPJ Raiz durante o Rastreamento Cadastral/CND", false),
	VALIDA_CDA_VALIDA_NO_CANCELAMENTO("VALIDACDAVALIDANOCANCELAMENTO", "Valida existência de CDA válida no momento do cancelamento de débitos", false),
	PERMITE_CANCELAMENTO_DEBITO_PARCELADO("PERMITECANCELADEBITOPARCELADO", "Permite o cancelamento de débitos mesmo quando há um parcelamento", false),
	ATUALIZA_ALVARA_MOBILIARIO("ATUALIZAALVARAMOBILIARIO", "Atualiza Numeração do Alvará de Localização no Cadastro Mobiliário", false),
	ATUALIZA_ALVARA_DATA("ATUALIZAALVARADATA", "Atualizar também a Data de Validade do Alvará e a Data do Alvará", false),
	CONSIDERA_CONTENCIOSO_CND("CONSIDERACONTENCIOSOCND", "Considera contencioso na emissão da certidão negativa de débitos", false),
	TIPO_INSCRICAO_DIVIDA_ATIVA("TIPOINSCRICAODIVIDAATIVA", "Tipo de Inscrição em Dívida Ativa", false),
	HABILITA_EMISSAO_ESPELHO("HABILITAEMISSAOESPELHO", "Habilita emissão do espelho cadastral na consulta cadastral do portal contribuinte.", false),
	UTILIZA_TABELA_EVENTO("UTILIZATABELAEVENTO", "Utiliza a tabela de evento para a situação da parcela", true),
	GUIA_ISS_SIMPLES_ESTABELECIDO("GUIAISSSIMPLESESTABELECIDO", "Guia de Recolhimento do ISS Super Simples - Estabelecido", false),
	GUIA_ISS_SIMPLES_NAO_ESTABELECIDO("GUIAISSSIMPLESNAOESTABELECIDO", "Guia de Recolhimento do ISS Super Simples - Não Estabelecido", false),
	ATUALIZAR_SITUACAO_CONTRATO("ATUALIZARSITUACAOCONTRATO", "Atualizar situação do contrato quando todos os débitos estiverem quitados", false),
	VALIDA_INSCRICAO_DUPLICADA("VALIDAINSCRICAODUPLICADA", "Valida Inscrição Cadastral Duplicada", false),
	UTILIZA_BOLETIM_LOGRADOURO("UTILIZABOLETIMLOGRADOURO", "Utiliza Boletim de Logradouro", false),
	UTILIZA_TESTADA_GENERICA("UTILIZATESTADAGENERICA", "Indica se o cliente não utiliza Boletim de Logradouro e deseja usar cadastro de testada simplificado", false),
	HABILITA_CARNE_POR_CONTRIBUINTE("HABILITACARNEPORCONTRIBUINTE", "Habilita emissão de Carnê por Contribuinte no Portal do Contribuinte", true),
	CODIGO_AVULSO_SEQUENCIAL("CODIGOAVULSOSEQUENCIAL", "Gerar código do cadastro avulso sequencia (sequence)", false),
	PERMITE_CADASTRO_AVULSO_DUPLICADO("PERMITECADASTROAVULSODUPLICADO", "Permite cadastrar mais de um cadastro avulso para o mesmo contribuinte", false),
	CODIGO_MOBILIARIO_SEQUENCIAL("CODIGOMOBILIARIOSEQUENCIAL", "Gerar código do cadastro mobiliário sequencia (sequence)", false),
	UTILIZA_SITUACAO_IMOBILIARIO("UTILIZASITUACAOIMOBILIARIO", "Utiliza controle da tabela Situação Imobiliário", false),
	VALIDACAO_ATIVIDADE_MOBILIARIO("VALIDACAOATIVIDADEMOBILIARIO", "Validação da Atividade no Mobiliário", false),
	/**
	 * Here the stored code carries a prefix the constant name lacks: UTILIZA_REGIME_FISCAL maps to
	 * "PARAMUTILIZAREGIMEFISCAL". Renaming the Java constant alone leaves JSON and stored codes
	 * intact. Editing the quoted string changes what is written and what fromValue accepts.
	 */
	UTILIZA_REGIME_FISCAL("PARAMUTILIZAREGIMEFISCAL", "Utiliza Regime Fiscal", false),
	PERMITE_CONSULTA_CADASTRO_CPFCNPJ("PERMITECONSULTACADASTROCPFCNPJ", "Permite consulta de cadastro por CPF/CNPJ", true),
	RELATORIO_CAD_IMOBILIARIO_WEB("RELATORIOCADIMOBILIARIOWEB", "Relatorio da tela do cadastro imobiliario para WEB.", false), 
	RELATORIO_CAD_MOBILIARIO_WEB("RELATORIOCADMOBILIARIOWEB", "Relatorio da tela do cadastro mobiliario para WEB.", false), 
	TIPO_RELATORIO_CAD_IMOBILIARIO_WEB("TIPORELATORIOCADIMOBILIARIOWEB", "Tipo do Relatorio da tela do cadastro imobiliario para WEB.", false),
	TIPO_RELATORIO_CAD_MOBILIARIO_WEB("TIPORELATORIOCADMOBILIARIOWEB", "Tipo do Relatorio da tela do cadastro mobiliario para WEB.", false),
	DATA_REFERENCIA_GUIA_AGRUPADA("DATAREFERENCIAGUIAAGRUPADA", "Habilita Data de Referência Guia Agrupada.", false),
	/**
	 * This and the following BOLETO_ constants name bank-integration settings such as OAuth URLs,
	 * client identifiers and PIX endpoints. In these, the code string matches the constant name
	 * exactly. Only the key is defined here; the configured value itself lives wherever the
	 * parameter is stored.
	 */
	BOLETO_BB_OAUTH_URL("BOLETO_BB_OAUTH_URL", "Url para autenticação na api do Banco do Brasil", false),
	BOLETO_BB_OAUTH_CLIENTID("BOLETO_BB_OAUTH_CLIENTID", "É o identificador público e único utilizada na autenticação da integração com o Banco do Brasil", false),
	BOLETO_BB_OAUTH_CLIENTSECRET("BOLETO_BB_OAUTH_CLIENTSECRET","É a chave secreta utilizada na autenticação da integração com o banco", false),
	BOLETO_BB_API_PIX_URL("BOLETO_BB_API_PIX_URL", "Url para integração com o banco para geração do QRCode PIX do Banco do Brasil", false),
	BOLETO_BB_API_DEV_APP_KEY("BOLETO_BB_API_DEV_APP_KEY", "É a credencial para acionar as APIS do Banco do Brasil", false),
	BOLETO_BB_EMISSAO("BOLETO_BB_EMISSAO", "Url para registro de boleto do Banco do Brasil", false),
	BOLETO_BB_CONSULTA_PG_COBRANCA("BOLETO_BB_CONSULTA_PG_COBRANCA", "Url para consulta de pagamentos por arrecadacao", false),
	BOLETO_CEF_URLAPI("BOLETO_CEF_URLAPI", "Envio de Remessa Bancária - CEF - URL da API", false),
	BLOQUEAR_DATA_REFERENCIA_PORTAL("BLOQUEARDATAREFERENCIAPORTAL", "Bloqueia Edição da Data Pagamento no Portal do Contribuinte", false),
	BOLETO_ITAU_OAUTH_URL("BOLETO_ITAU_OAUTH_URL", "Url para autenticação na api do banco Itaú", false),
	BOLETO_ITAU_OAUTH_CLIENTID("BOLETO_ITAU_OAUTH_CLIENTID", "É o identificador público e único utilizada na autenticação da integração com o banco Itaú", false),
	BOLETO_ITAU_OAUTH_CLIENTSECRET("BOLETO_ITAU_OAUTH_CLIENTSECRET","É a chave secreta utilizada na autenticação da integração com o banco", false),
	BOLETO_ITAU_API_PIX_URL("BOLETO_ITAU_API_PIX_URL", "Url para integração com o banco Itaú para geração do QRCode PIX", false),
	BOLETO_SICOOB_API_PIX_PAGO_URL("BOLETO_SICOOB_API_PIX_PAGO_URL", "Url para integração com o banco do Sicoob para geração do QRCode PIX/Pago", false),
	REMESSA_URL_SICREDI_LOGIN("REMESSA_URL_SICREDI_LOGIN", "Url para login para registro online de boleto", false),
	CHAVE_MASTER_SICREDI("CHAVEMASTERSICREDI", "Chave master para registro de boleto online do banco Sicredi", false),
	REMESSA_URL_SICREDI_EMISSAO("REMESSA_URL_SICREDI_EMISSAO", "Url para registro de boleto", false),
	REMESSA_URL_SICREDI_COMANDO_INSTRUCAO("REMESSA_URL_SICREDI_COM_INST", "Url para operação de comando de instrução", false),
	/**
	 * The code is an abbreviated form of the constant name.
	 * ESCONDER_VALOR_DESCONTO_PORTAL_CONTRIBUINTE is written as "ESCONDERVLDESCONTOPORTALCONTR",
	 * so a search by the full name will not find stored rows.
	 */
	ESCONDER_VALOR_DESCONTO_PORTAL_CONTRIBUINTE("ESCONDERVLDESCONTOPORTALCONTR", "Remove a coluna 'Valor Com Desconto' da tela de emissão de carnê no Portal do Contribuinte", true),
	SITUACAO_MOBILIARIA_VISIVEL_PORTAL("SITUACAO_MOB_VISIVEL_PORTAL", "Tipos de situações dos cadastros mobiliários a serem listados no portal do contribuinte", false),
	SITUACAO_IMOBILIARIA_VISIVEL_PORTAL("SITUACAO_IMOB_VISIVEL_PORTAL", "Tipos de situações dos cadastros imobiliários a serem listados no portal do contribuinte", false),
	BOLETO_SICOOB_OAUTH_URL("BOLETO_SICOOB_OAUTH_URL", "Url para autenticação na api do banco", false),
	BOLETO_SICOOB_OAUTH_CLIENTID("BOLETO_SICOOB_OAUTH_CLIENTID", "É o identificador público e único utilizada na autenticação da integração com o banco", false),
	BOLETO_SICOOB_API_PIX_URL("BOLETO_SICOOB_API_PIX_URL", "Url para integração com o banco do Sicoob para geração do QRCode PIX", false),
	BOLETO_BRADESCO_URLAPI("BOLETO_BRADESCO_URLAPI", "Envio de Remessa Bancária - Bradesco - URL da API", false),
	EMITE_CERTIDAO_CAD_MOBILIARIO("EMITECERTIDAOCADMOBILIARIO", "Permite emitir CND para o tipo de cadastro Mobiliário", false),
	AVISO_ATUALIZACAO_MONETARIA("AVISOATUALIZACAOMONETARIA", "Envia um alerta indicando que o sistema está passando por uma atualização monetária.", false),
	PERMITE_REGISTRO_SEM_QRCODE("PERMITE_REGISTRO_SEM_QRCODE", "Permite geração de boleto registrado mesmo se o qr code der erro quando chamado pelo AISE", false),
	BOLETO_SICOOB_API_PIX_WEBHOOK("BOLETO_SICOOB_API_PIX_WEBHOOK", "Url para inserir, excluir e consultar webhooks no banco", false),
	PREENCHIMENTO_LOTEAMENTO("PREENCHIMENTOLOTEAMENTO", "Torna obrigatório ou não o preenchimneto do campo Loteamento", true),
	VISUALIZA_DEBITO_NAO_CONSTITUIDO("VISUALIZADEBITONAOCONSTITUIDO", "Permite visualizar debitos não constituidos na tela de atendimento atá a data de vencimento.", true),
	RELATORIO_PADRAO_REQUERIMENTO("RELPADRAOREQUERIMENTO", "Modelo Bloqueto Padrão para Requerimento", false), 
	TIPO_RELATORIO_PADRAO_REQUERIMENTO("TIPORELPADRAOREQUERIMENTO", "Tipo Relatório Modelo Bloqueto Padrão para Requerimento", false),
	BOLETO_SICREDI_TOKEN("BOLETO_SICREDI_TOKEN", "Token gerado pelo portal do desenvolvedor usado para autenticação da integração com o banco", false),
	BOLETO_CODIGO_ACESSO_SICREDI("BOLETO_CODIGO_ACESSO_SICREDI", "Código usado na integração é gerado pela entidade no internet banking", false),
	BOLETO_SICREDI_API_PIX_URL("BOLETO_SICREDI_API_PIX_URL", "Url para integração com o banco do Sicredi para geração do QRCode PIX", false),
	GERACAO_CARNEPARCELAMENTO_OXY("GERACAO_CARNEPARCELAMENTO_OXY", "Realiza a geração do carnê de parcelamento no oxy", true),
	URLTOKENCRESOL("URLTOKENCRESOL", "URL para obter o token de acesso da API do Cresol", false),
	URLAPICRESOL_REGISTRAR("URLAPICRESOL_REGISTRAR", "URL para registrar os boletos na API do Cresol", false),
	USUARIOCRESOL("USUARIOCRESOL", "Usuario da entidade para acessar API do Cresol", false),
	SENHACRESOL("SENHACRESOL", "Senha da entidade para acessar API do Cresol", false),
	BOLETO_CRESOL_CLIENTID("BOLETO_CRESOL_CLIENTID", "É o identificador público e único utilizada na autenticação da integração com o banco Cresol", false),
	BOLETO_CRESOL_CLIENTSECRET("BOLETO_CRESOL_CLIENTSECRET", "É a chave secreta utilizada na autenticação da integração com o banco Cresol", false),
	LEI_ATO_RETENCAOLANCCRED("LEIATORETENCAOLANCCRED", "Informa cdControleLeiAto para as retenções SIM-AM", false),
	RELATORIO_TERMO_PROTESTO("RELATORIOTERMOPROTESTO", "Relatório referente ao termo do protesto", false), 
	TIPO_RELATORIO_TERMO_PROTESTO("TIPORELATORIOTERMOPROTESTO", "Tipo Relatório referente ao termo do protesto", false),
	GERA_CARNE_PARCELAMENTO_AUTO("GERA_CARNE_PARCELAMENTO_AUTO", "Parametro para iniciar geração do carnê após parcelamento", false),
	/**
	 * The code is shorter than the name suggests. CODIGO_CONVENIO_PROTESTO is written as the bare
	 * "CODIGOCONVENIO", without any protest suffix. Each code should stay distinct from every
	 * other constant's code, because fromValue maps one string to one constant and could not tell
	 * two sharing a code apart.
	 */
	CODIGO_CONVENIO_PROTESTO("CODIGOCONVENIO", "Código do convênio do protesto", false), 
	QTD_MAX_REMESSA_DIA_PROTESTO("QTDEMAXIMAREMESSAPORDIA", "Quantidade máxima de remessa por dia", false), 
	VENCIMENTO_BLOQUETO_REMESSA_PROTESTO("VENCBLOQUETOREMESSAPROTESTO", "Enviar o vencimento do bloqueto na remessa do protesto", false),
	URL_WEB_SERVICE_PROTESTO("URLWEBSERVICEPROTESTO", "URL Web Service do Protesto", false), 
	USUARIO_WEB_SERVICE_PROTESTO("USUARIOWEBSERVICEPROTESTO", "Usuário Web Service do Protesto", false), 
	SENHA_WEB_SERVICE_PROTESTO("SENHAWEBSERVICEPROTESTO", "Senha Web Service do Protesto", false),
	DIAS_BLOQ_DEB_PROTESTO("DIASBLOQDEBPROTESTO", "Dias de bloqueio do débito após gerar protesto", false), 
	CONVENIO_SANEPAR_CAD_IMOBILIARIO("CONVENIOSANEPARCADIMOBILIARIO", "Habilita Convênio Sanepar no cadastro imobiliário", false), 
	CONVENIO_SANEPAR_CAD_MOBILIARIO("CONVENIOSANEPARCADMOBILIARIO", "Habilita Convênio Sanepar no cadastro mobiliário", false), 
	CONVENIO_SANEPAR_CAD_RURAL("CONVENIOSANEPARCADRURAL", "Habilita Convênio Sanepar no cadastro rural", false), 
	CONVENIO_SANEPAR_CAD_AVULSO("CONVENIOSANEPARCADAVULSO", "Habilita Convênio Sanepar no cadastro avulso", false),
	HABILITA_BOLETO_MULTITHREAD("HABILITA_BOLETO_MULTITHREAD", "Habilita processamento Multithread para o proessamento de boleto agrupado", false),
	QTD_THREADS_BOLETO_AGRUPADO("QTD_THREADS_BOLETO_AGRUPADO", "Quantidade de threads para o proessamento de boleto agrupado", false),
	RELATORIO_BLOQUETO_PARCELADO("RELATORIOBLOQUETOPARCELADO", "Modelo Bloqueto Parcelado", false),
	BLOQUEIA_PROTESTO_BOLETO_A_VENCER("BLOQUEIAPROTESTOBOLETOAVENCER", "Bloqueia geração de protesto quando algum boleto não está vencido", true),
	TIPO_REQUERIMENTO_PADRAO_INTEGRACAO("TIPOREQUERIMENTOINTEGRACAO", "Tipo Requerimento utilizado para gerar taxa de inscrição em concursos públicos", false),
	SIMAM_EXERCICIO_IMPLANTACAO("SIMAMPREXERCICIOIMPLANTACAO", "Exercício de Implantação de Saldo do SIM-AM", false),
	PIX_SICREDI_URL("PIX_SICREDI_URL", "Url para integração com o banco do Sicredi para geração do QRCode PIX Febrabam", false),
	PIX_SICREDI_CLIENT_ID("PIX_SICREDI_CLIENT_ID", "ClientId para integração com o banco do Sicredi para geração do QRCode PIX Febrabam", false),
	PIX_SICREDI_CLIENT_SECRET("PIX_SICREDI_CLIENT_SECRET", "ClientSecret para integração com o banco do Sicredi para geração do QRCode PIX Febrabam", false),
	/**
	 * The semicolon after the last constant ends the constant list; fields, constructor and
	 * methods follow. A new constant is added before it, with the previous entry's terminator
	 * turned into a comma.
	 */
	REAPROVEITA_BOLETO("REAPROVEITABOLETO", "Parametro para reaproveitar boletos de um débito que já existam e não estejam vencidos", true);



	/**
	 * The Java language initializes enum constants before the other static fields, in declaration
	 * order. This table is therefore built after all constants exist, and it is the source
	 * fromValue reads from. The constructor must not touch ENUM_VALUES, because during constant
	 * creation it has not yet been assigned and is still null.
	 */
	public static final EnumValues<ParametroGeralEnum, String> ENUM_VALUES = EnumUtils.getEnumValuesMap(ParametroGeralEnum.class);
	/**
	 * Holds the external code returned by getValue and emitted by Jackson. This is the value to
	 * compare against persisted or transmitted parameter identifiers.
	 */
	private final String parametro;
	/**
	 * Holds the free-text description given as the second constructor argument. It is returned
	 * unchanged by getDescricao and plays no part in lookup or serialization.
	 */
	private final String descricao;
	/**
	 * A boxed Boolean rather than a primitive, so callers unboxing it with if or ! rely on every
	 * constant passing a non-null literal. All constants shown do.
	 */
	private final Boolean possuiValorPadrao;

	/**
	 * Runs once per constant during class initialization, storing the three arguments as given
	 * without checks or copies. Since String is immutable and Boolean values are immutable, the
	 * stored fields cannot be changed through a caller's reference.
	 */
	private ParametroGeralEnum(String parametro, String descricao, Boolean possuiValorPadrao) {
		this.parametro = parametro;
		this.descricao = descricao;
		this.possuiValorPadrao = possuiValorPadrao;
	}	

	@JsonCreator
	public static ParametroGeralEnum fromValue(final String parametro) {
		return ENUM_VALUES.getEnum(parametro);
	}

	@Override
	@JsonValue
	public String getValue() {
		return this.parametro;
	}
	
	/**
	 * Returns the description set in the constructor. Two constants may share identical text, so
	 * the description cannot serve as a key to find a constant.
	 */
	public String getDescricao() {
		return this.descricao;
	}

	/**
	 * Returns the third constructor argument as given. For example, it is true for
	 * REAPROVEITA_BOLETO and false for BOLETO_CEF_URLAPI.
	 */
	public Boolean possuiValorPadrao() {
		return this.possuiValorPadrao;
	}

}
