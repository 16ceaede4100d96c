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
