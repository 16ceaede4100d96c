-- Spring Batch 4 tables under the TRIB_ prefix that config.BatchConfiguration sets; run at every start.
CREATE TABLE IF NOT EXISTS TRIB_JOB_INSTANCE  (
	JOB_INSTANCE_ID BIGINT  NOT NULL PRIMARY KEY ,
	VERSION BIGINT ,
	JOB_NAME VARCHAR(100) NOT NULL,
	JOB_KEY VARCHAR(32) NOT NULL,
	constraint JOB_INST_UN unique (JOB_NAME, JOB_KEY)
) ;

CREATE TABLE IF NOT EXISTS TRIB_JOB_EXECUTION  (
	JOB_EXECUTION_ID BIGINT  NOT NULL PRIMARY KEY ,
	VERSION BIGINT  ,
	JOB_INSTANCE_ID BIGINT NOT NULL,
	CREATE_TIME TIMESTAMP NOT NULL,
	START_TIME TIMESTAMP DEFAULT NULL ,
	END_TIME TIMESTAMP DEFAULT NULL ,
	STATUS VARCHAR(10) ,
	EXIT_CODE VARCHAR(2500) ,
	EXIT_MESSAGE VARCHAR(2500) ,
	LAST_UPDATED TIMESTAMP,
	JOB_CONFIGURATION_LOCATION VARCHAR(2500) NULL,
	constraint JOB_INST_EXEC_FK foreign key (JOB_INSTANCE_ID)
	references TRIB_JOB_INSTANCE(JOB_INSTANCE_ID)
) ;

CREATE TABLE IF NOT EXISTS TRIB_JOB_EXECUTION_PARAMS  (
	JOB_EXECUTION_ID BIGINT NOT NULL ,
	TYPE_CD VARCHAR(6) NOT NULL ,
	KEY_NAME VARCHAR(100) NOT NULL ,
	STRING_VAL TEXT ,
	DATE_VAL TIMESTAMP DEFAULT NULL ,
	LONG_VAL BIGINT ,
	DOUBLE_VAL DOUBLE PRECISION ,
	IDENTIFYING CHAR(1) NOT NULL ,
	constraint JOB_EXEC_PARAMS_FK foreign key (JOB_EXECUTION_ID)
	references TRIB_JOB_EXECUTION(JOB_EXECUTION_ID)
) ;

CREATE TABLE IF NOT EXISTS TRIB_STEP_EXECUTION  (
	STEP_EXECUTION_ID BIGINT  NOT NULL PRIMARY KEY ,
	VERSION BIGINT NOT NULL,
	STEP_NAME VARCHAR(100) NOT NULL,
	JOB_EXECUTION_ID BIGINT NOT NULL,
	START_TIME TIMESTAMP NOT NULL ,
	END_TIME TIMESTAMP DEFAULT NULL ,
	STATUS VARCHAR(10) ,
	COMMIT_COUNT BIGINT ,
	READ_COUNT BIGINT ,
	FILTER_COUNT BIGINT ,
	WRITE_COUNT BIGINT ,
	READ_SKIP_COUNT BIGINT ,
	WRITE_SKIP_COUNT BIGINT ,
	PROCESS_SKIP_COUNT BIGINT ,
	ROLLBACK_COUNT BIGINT ,
	EXIT_CODE VARCHAR(2500) ,
	EXIT_MESSAGE VARCHAR(2500) ,
	LAST_UPDATED TIMESTAMP,
	constraint JOB_EXEC_STEP_FK foreign key (JOB_EXECUTION_ID)
	references TRIB_JOB_EXECUTION(JOB_EXECUTION_ID)
) ;

CREATE TABLE IF NOT EXISTS TRIB_STEP_EXECUTION_CONTEXT  (
	STEP_EXECUTION_ID BIGINT NOT NULL PRIMARY KEY,
	SHORT_CONTEXT VARCHAR(2500) NOT NULL,
	SERIALIZED_CONTEXT TEXT ,
	constraint STEP_EXEC_CTX_FK foreign key (STEP_EXECUTION_ID)
	references TRIB_STEP_EXECUTION(STEP_EXECUTION_ID)
) ;

CREATE TABLE IF NOT EXISTS TRIB_JOB_EXECUTION_CONTEXT  (
	JOB_EXECUTION_ID BIGINT NOT NULL PRIMARY KEY,
	SHORT_CONTEXT VARCHAR(2500) NOT NULL,
	SERIALIZED_CONTEXT TEXT ,
	constraint JOB_EXEC_CTX_FK foreign key (JOB_EXECUTION_ID)
	references TRIB_JOB_EXECUTION(JOB_EXECUTION_ID)
) ;

CREATE SEQUENCE IF NOT EXISTS TRIB_STEP_EXECUTION_SEQ MAXVALUE 9223372036854775807 NO CYCLE;
CREATE SEQUENCE IF NOT EXISTS TRIB_JOB_EXECUTION_SEQ MAXVALUE 9223372036854775807 NO CYCLE;
CREATE SEQUENCE IF NOT EXISTS TRIB_JOB_SEQ MAXVALUE 9223372036854775807 NO CYCLE;

-- SIM-AM records that the sql/simam queries read and no entity maps.
CREATE TABLE IF NOT EXISTS tcelanccredito (idtcelanccredito bigint PRIMARY KEY, nrcredito bigint, nranocredito bigint, idtipocredito bigint, idtiponaturezacredito bigint, idtipooperacaocredito bigint, dtlancamento date, nranobase bigint, nrmesbase bigint, cdcontroleleiato bigint, vllancamento numeric(19,2), iddebitoparcelareceita bigint);
CREATE TABLE IF NOT EXISTS tcelanccreditoest (idtcelanccreditoest bigint PRIMARY KEY, nrestorno bigint, nranoestorno bigint, nrcredito bigint, nranocredito bigint, dtestorno date, cdcontroleleiato bigint, vlestorno numeric(19,2), dsmotivo varchar(4000));
CREATE TABLE IF NOT EXISTS tceinsccreditoda (idtceinsccreditoda bigint PRIMARY KEY, nrdivida bigint, nranodivida bigint, nranoinscricao bigint, dtinscricao date, vlinscricao numeric(19,2), idtipooperacaocredito bigint, idtiponaturezacredito bigint, idtipocredito bigint, nrcredito bigint, nranocredito bigint, nranobase bigint, nrmesbase bigint, cdcontroleleiato bigint, iddebitoparcelareceita bigint);
CREATE TABLE IF NOT EXISTS tceinsccreditodaest (idtceinsccreditodaest bigint PRIMARY KEY, nrestorno bigint, nranoestorno bigint, nrdivida bigint, nranodivida bigint, dtestorno date, cdcontroleleiato bigint, vlestorno numeric(19,2), dsmotivo varchar(4000));
CREATE TABLE IF NOT EXISTS tceatualizamonecredest (idtceatualizamonecredest bigint PRIMARY KEY, nrestorno bigint, nranoestorno bigint, nratualizacao bigint, nranoatualizacao bigint, dtestorno date, cdcontroleleiato bigint, vlestorno numeric(19,2), dsmotivo varchar(4000));
CREATE TABLE IF NOT EXISTS tceatualizamonecreddaest (idtceatualizamonecreddaest bigint PRIMARY KEY, nrestorno bigint, nranoestorno bigint, nratualizacao bigint, nranoatualizacao bigint, dtestorno date, cdcontroleleiato bigint, vlestorno numeric(19,2), dsmotivo varchar(4000));
CREATE TABLE IF NOT EXISTS tcededucaocreditoest (idtcededucaocreditoest bigint PRIMARY KEY, nrestorno bigint, nranoestorno bigint, nrdeducao bigint, nranodeducao bigint, dtestorno date, cdcontroleleiato bigint, vlestorno numeric(19,2), dsmotivo varchar(4000));
CREATE TABLE IF NOT EXISTS tcededucaocreditodaest (idtcededucaocreditodaest bigint PRIMARY KEY, nrestorno bigint, nranoestorno bigint, nrdeducao bigint, nranodeducao bigint, dtestorno date, cdcontroleleiato bigint, vlestorno numeric(19,2), dsmotivo varchar(4000));
CREATE TABLE IF NOT EXISTS tcearrtipocreditoest (idtcearrtipocreditoest bigint PRIMARY KEY, nrestorno bigint, nranoestorno bigint, nrarrecadacao bigint, nranoarrecadacao bigint, nrmes bigint, nrano bigint, vlestorno numeric(19,2));
CREATE TABLE IF NOT EXISTS tribclassificacaoreceitatipo (classificacaoreceitatipo bigint PRIMARY KEY, descricao varchar(100));

-- Kinds of the parcel situations (tribsituacaoparcela.tiposituacaoparcela holds the TipoSituacaoParcela code):
-- tipo 'A' marks the open ones, 'B' all others. Read by the debt queries (find-debito-aberto.sql and the other
-- repository .sql files, DebitoRepositoryImpl, CadastroGeralRepository(Impl), GeraLivroRepository, LoteCdaRepository,
-- ImobiliarioItbiRepository, GeracaoLoteCdaDTO, ConsultaDebitoBatchReader, LivroDividaAtivaBatchReader).
CREATE TABLE IF NOT EXISTS tribtiposituacaoparcela (tiposituacaoparcela bigint PRIMARY KEY, tipo char(1));
-- One row per TipoSituacaoParcela code with its tipo.
INSERT INTO tribtiposituacaoparcela (tiposituacaoparcela, tipo) VALUES
 (1, 'A'),
 (2, 'B'),
 (3, 'B'),
 (4, 'B'),
 (5, 'B'),
 (6, 'B'),
 (7, 'B'),
 (8, 'B'),
 (9, 'B'),
 (10, 'B'),
 (11, 'B'),
 (12, 'B'),
 (13, 'B'),
 (14, 'B'),
 (15, 'B'),
 (16, 'B'),
 (17, 'B'),
 (18, 'B'),
 (19, 'B'),
 (20, 'B'),
 (21, 'B'),
 (22, 'A'),
 (23, 'A'),
 (24, 'A'),
 (25, 'B'),
 (26, 'B'),
 (27, 'B'),
 (28, 'B'),
 (29, 'B'),
 (30, 'B'),
 (31, 'B'),
 (32, 'B'),
 (33, 'B'),
 (34, 'B'),
 (35, 'B'),
 (36, 'B')
ON CONFLICT DO NOTHING;

-- CNAB 750 return details, remittance details and the boleto calculations they point at:
-- read by BoletoRepository.findBloquetoNaoPagoAndcnab750arquivodetalhe and UpdateCodigoBarrasQRCodeBatchReader.
CREATE TABLE IF NOT EXISTS tribcnab750arquivodetalhe (identificadortxid varchar(255), codigoerro varchar(100));
CREATE TABLE IF NOT EXISTS tribarquivoremessadetalhe (identificadortxid varchar(255), entidade bigint, exerciciobloquetocalc bigint, bloquetocalc bigint);
CREATE TABLE IF NOT EXISTS tribbloquetocalc (entidade bigint, exerciciobloqueto bigint, bloqueto bigint);

-- Payment forms bound to a cadastro in a dívida: read by VinculoCadastroFormaPagamentoService.
CREATE TABLE IF NOT EXISTS tribcadastroformapagamento (tribcadastrogeral_idkey bigint, tribguiarecolhimento_idkey bigint, formapagamento bigint);

-- Rol of parcel tributes with the accruals computed for them: read by RolRepository.
CREATE TABLE IF NOT EXISTS tribrol (idrol bigint, iddebitoparcelareceita bigint, valoratualizado numeric(19,2), valorcorrecao numeric(19,2), valormulta numeric(19,2), valorjuros numeric(19,2));

-- ITBI appraisal receipts and their cadastros: read by IntegracaoItbiRepository.findAllLaudoAvaliacao.
CREATE TABLE IF NOT EXISTS tribavaliacaoitbi (idreciboavaliacao bigint, data date, valorvenalfinal numeric(19,2), doc_tipo bigint, doc_exercicio bigint, doc_documento bigint);
CREATE TABLE IF NOT EXISTS tribreciboitbicadastro (idreciboavaliacao bigint, tipocadastro bigint, cadastrogeral bigint);

-- Petition items of a certidão de dívida ativa: deleted by DocumentoItemDividaAtivaRepository.deleteDocumentoItemPeticaoByDocumentoItemDividaAtivaId.
CREATE TABLE IF NOT EXISTS tribdocumentoitempeticao (entidade bigint, exerciciocertidao bigint, tipodocumentocertidao bigint, documentocertidao bigint, sequenciacertidao bigint);

-- Movement details by discount reason: read by MotivoDeducaoRepository.existsMotivoMovimentacao.
CREATE TABLE IF NOT EXISTS tribmovimentacaodetalhe (entidade bigint, exercicio bigint, motivodesconto bigint);

-- SIM-AM balance implantation controls and their items: read by ImplantacaoSaldoCustomRepositoryImpl.
CREATE TABLE IF NOT EXISTS tcecontroleimplantacao (id bigint PRIMARY KEY, entidade bigint, exercicio bigint, situacao varchar(20), datacriacao date, datareferencia date, usuariocriacao varchar(20));
CREATE TABLE IF NOT EXISTS tcecontroleimplantacaoitem (idcontrole bigint, iddebitoparcelareceita bigint, situacaolegal bigint, situacaodebito varchar(100), valor numeric(19,2), datalancamento date, datasituacao date, datadividaativa date);

-- Whether a classification is taxable ('S'/'N'): read by ImplantacaoSaldoCustomRepositoryImpl (tcrt.tributavel).
-- Rows: the ClassificacaoTipoTributo codes that tribreceitatipo.classificacaoreceitatipo holds, which the SIM-AM
-- and balance queries join on (ImplantacaoSaldoCustomRepositoryImpl, MovimentacaoTributoCustomRepository).
ALTER TABLE tribclassificacaoreceitatipo ADD COLUMN IF NOT EXISTS tributavel char(1);
INSERT INTO tribclassificacaoreceitatipo (classificacaoreceitatipo, descricao, tributavel) VALUES
 (1, 'Impostos', 'S'),
 (2, 'Taxas', 'S'),
 (3, 'Contribuição de Melhoria', 'S'),
 (4, 'Contribuição para o Custeio da Iluminação Pública', 'S'),
 (5, 'Receitas Não Tributáveis', 'N')
ON CONFLICT DO NOTHING;

-- Boleto key columns that ComunicadoCadastro.boleto reads through @JoinFormula (entidade, exerciciobloqueto,
-- bloqueto) and that no mapping creates: without them every load of a ComunicadoCadastro fails.
ALTER TABLE IF EXISTS tribcomunicadocadastro ADD COLUMN IF NOT EXISTS exerciciobloqueto bigint;
ALTER TABLE IF EXISTS tribcomunicadocadastro ADD COLUMN IF NOT EXISTS bloqueto bigint;

-- The CRA's whole reply to a protest remittance (ProtestoRemessa.xmlRetorno), longer than the varchar(255) the mapping makes.
ALTER TABLE IF EXISTS tribprotestoremessa ALTER COLUMN xmlretorno TYPE text;

-- The cadastro's type and code on the tables that refer to it by tribcadastrogeral_idkey, where the native SQL
-- (CadastroMobiliarioRepositoryImpl, ProprietarioRepository, CadastroGeralRepositoryImpl, CadastroImobiliarioRepository)
-- and the (tipoCadastro, cadastroGeral) joins and foreign keys of the mappings read them; kept filled from the cadastro.
ALTER TABLE IF EXISTS tribcadastromobiliario ADD COLUMN IF NOT EXISTS tipocadastro bigint, ADD COLUMN IF NOT EXISTS cadastrogeral bigint;
ALTER TABLE IF EXISTS tribcadastroimobiliario ADD COLUMN IF NOT EXISTS tipocadastro bigint, ADD COLUMN IF NOT EXISTS cadastrogeral bigint;
ALTER TABLE IF EXISTS tribcadastrorural ADD COLUMN IF NOT EXISTS tipocadastro bigint, ADD COLUMN IF NOT EXISTS cadastrogeral bigint;
ALTER TABLE IF EXISTS tribproprietario ADD COLUMN IF NOT EXISTS tipocadastro bigint, ADD COLUMN IF NOT EXISTS cadastrogeral bigint;
ALTER TABLE IF EXISTS tribimobiliarioavaliacao ADD COLUMN IF NOT EXISTS tipocadastro bigint, ADD COLUMN IF NOT EXISTS cadastrogeral bigint;
UPDATE tribcadastromobiliario t SET tipocadastro = cg.tipocadastro, cadastrogeral = cg.cadastrogeral FROM tribcadastrogeral cg WHERE cg.idkey = t.tribcadastrogeral_idkey AND t.cadastrogeral IS NULL;
UPDATE tribcadastroimobiliario t SET tipocadastro = cg.tipocadastro, cadastrogeral = cg.cadastrogeral FROM tribcadastrogeral cg WHERE cg.idkey = t.tribcadastrogeral_idkey AND t.cadastrogeral IS NULL;
UPDATE tribcadastrorural t SET tipocadastro = cg.tipocadastro, cadastrogeral = cg.cadastrogeral FROM tribcadastrogeral cg WHERE cg.idkey = t.tribcadastrogeral_idkey AND t.cadastrogeral IS NULL;
UPDATE tribproprietario t SET tipocadastro = cg.tipocadastro, cadastrogeral = cg.cadastrogeral FROM tribcadastrogeral cg WHERE cg.idkey = t.tribcadastrogeral_idkey AND t.cadastrogeral IS NULL;
UPDATE tribimobiliarioavaliacao t SET tipocadastro = cg.tipocadastro, cadastrogeral = cg.cadastrogeral FROM tribcadastrogeral cg WHERE cg.idkey = t.tribcadastrogeral_idkey AND t.cadastrogeral IS NULL;
CREATE UNIQUE INDEX IF NOT EXISTS uk_tribcadastromobiliario_tipo_cadastro ON tribcadastromobiliario (tipocadastro, cadastrogeral);
CREATE UNIQUE INDEX IF NOT EXISTS uk_tribcadastroimobiliario_tipo_cadastro ON tribcadastroimobiliario (tipocadastro, cadastrogeral);
CREATE UNIQUE INDEX IF NOT EXISTS uk_tribcadastrorural_tipo_cadastro ON tribcadastrorural (tipocadastro, cadastrogeral);
CREATE OR REPLACE FUNCTION trib_cadastro_tipo_codigo() RETURNS trigger LANGUAGE plpgsql AS '
BEGIN
  SELECT cg.tipocadastro, cg.cadastrogeral INTO NEW.tipocadastro, NEW.cadastrogeral
    FROM tribcadastrogeral cg WHERE cg.idkey = NEW.tribcadastrogeral_idkey;
  RETURN NEW;
END';
CREATE OR REPLACE FUNCTION trib_cadastro_tipo_codigo_altera() RETURNS trigger LANGUAGE plpgsql AS '
BEGIN
  UPDATE tribcadastromobiliario SET tipocadastro = NEW.tipocadastro, cadastrogeral = NEW.cadastrogeral WHERE tribcadastrogeral_idkey = NEW.idkey;
  UPDATE tribcadastroimobiliario SET tipocadastro = NEW.tipocadastro, cadastrogeral = NEW.cadastrogeral WHERE tribcadastrogeral_idkey = NEW.idkey;
  UPDATE tribcadastrorural SET tipocadastro = NEW.tipocadastro, cadastrogeral = NEW.cadastrogeral WHERE tribcadastrogeral_idkey = NEW.idkey;
  UPDATE tribproprietario SET tipocadastro = NEW.tipocadastro, cadastrogeral = NEW.cadastrogeral WHERE tribcadastrogeral_idkey = NEW.idkey;
  UPDATE tribimobiliarioavaliacao SET tipocadastro = NEW.tipocadastro, cadastrogeral = NEW.cadastrogeral WHERE tribcadastrogeral_idkey = NEW.idkey;
  RETURN NULL;
END';
DROP TRIGGER IF EXISTS trib_cadastro_tipo_codigo ON tribcadastromobiliario;
CREATE TRIGGER trib_cadastro_tipo_codigo BEFORE INSERT OR UPDATE ON tribcadastromobiliario FOR EACH ROW EXECUTE FUNCTION trib_cadastro_tipo_codigo();
DROP TRIGGER IF EXISTS trib_cadastro_tipo_codigo ON tribcadastroimobiliario;
CREATE TRIGGER trib_cadastro_tipo_codigo BEFORE INSERT OR UPDATE ON tribcadastroimobiliario FOR EACH ROW EXECUTE FUNCTION trib_cadastro_tipo_codigo();
DROP TRIGGER IF EXISTS trib_cadastro_tipo_codigo ON tribcadastrorural;
CREATE TRIGGER trib_cadastro_tipo_codigo BEFORE INSERT OR UPDATE ON tribcadastrorural FOR EACH ROW EXECUTE FUNCTION trib_cadastro_tipo_codigo();
DROP TRIGGER IF EXISTS trib_cadastro_tipo_codigo ON tribproprietario;
CREATE TRIGGER trib_cadastro_tipo_codigo BEFORE INSERT OR UPDATE ON tribproprietario FOR EACH ROW EXECUTE FUNCTION trib_cadastro_tipo_codigo();
DROP TRIGGER IF EXISTS trib_cadastro_tipo_codigo ON tribimobiliarioavaliacao;
CREATE TRIGGER trib_cadastro_tipo_codigo BEFORE INSERT OR UPDATE ON tribimobiliarioavaliacao FOR EACH ROW EXECUTE FUNCTION trib_cadastro_tipo_codigo();
DROP TRIGGER IF EXISTS trib_cadastro_tipo_codigo_altera ON tribcadastrogeral;
CREATE TRIGGER trib_cadastro_tipo_codigo_altera AFTER UPDATE OF tipocadastro, cadastrogeral ON tribcadastrogeral FOR EACH ROW EXECUTE FUNCTION trib_cadastro_tipo_codigo_altera();

-- A segment's built area is numeric(15,4) (CadastroImobiliarioSegmento); databases made while the mapping had
-- precision and scale swapped hold numeric(4,15), which the update of the mappings does not change.
ALTER TABLE IF EXISTS tribimobiliariosegmento ALTER COLUMN areaconstruida TYPE numeric(15,4);
ALTER TABLE IF EXISTS tribimobiliariosegmento_aud ALTER COLUMN areaconstruida TYPE numeric(15,4);

-- An online registration error's details, cut at 4000 characters by ErroBoletoRegistroOnline.setDetalhes, longer than the varchar(255) the mapping makes.
ALTER TABLE IF EXISTS triberroregistroboletoonline ALTER COLUMN detalhes TYPE varchar(4000);

-- The document situations the program assigns by id (SituacaoDocumento.aberto() and cancelado()).
INSERT INTO tribsituacaodocumento (idsituacaodocumento, descricao, cancelamento) VALUES (1, 'Aberto', 'N'), (2, 'Cancelado', 'S')
ON CONFLICT DO NOTHING;

-- The plan situations the program reads by id (SituacaoParcelamentoEnum).
INSERT INTO tribsituacaoparcelamento (situacaoparcelamento, descricao) VALUES (1, 'ABERTO'), (4, 'QUITADO')
ON CONFLICT DO NOTHING;
