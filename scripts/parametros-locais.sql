-- General parameters that point the program at the outside-server stand-ins on this machine
-- (mvn -q -B -pl stubs spring-boot:run -Dstart-class=stubs.servers.OutsideServersApplication).
-- Run once the program has created its tables:
--   psql -h 127.0.0.1 -U tributos tributos -f scripts/parametros-locais.sql
-- Client ids, secrets and keys may be any non-blank text for the stand-ins.
create sequence if not exists s_parametrogeral_id;
insert into parametrogeral (idkey, modulo, parametro, valor) values
 (nextval('s_parametrogeral_id'), '05', 'BOLETO_CEF_URLAPI', 'http://localhost:8099/cef/sibar/ManutencaoCobrancaBancaria/Boleto/Externo'),
 (nextval('s_parametrogeral_id'), '05', 'BOLETO_BB_OAUTH_URL', 'http://localhost:8099/bb/oauth/token'),
 (nextval('s_parametrogeral_id'), '05', 'BOLETO_BB_OAUTH_CLIENTID', 'cliente-local'),
 (nextval('s_parametrogeral_id'), '05', 'BOLETO_BB_OAUTH_CLIENTSECRET', 'segredo-local'),
 (nextval('s_parametrogeral_id'), '05', 'BOLETO_BB_API_DEV_APP_KEY', 'app-key-local'),
 (nextval('s_parametrogeral_id'), '05', 'BOLETO_BB_EMISSAO', 'http://localhost:8099/bb/cobrancas/v2/boletos'),
 (nextval('s_parametrogeral_id'), '05', 'BOLETO_BB_API_PIX_URL', 'http://localhost:8099/bb/pix-bb/v1'),
 (nextval('s_parametrogeral_id'), '05', 'BOLETO_BB_CONSULTA_PG_COBRANCA', 'http://localhost:8099/bb/pix/v2/pix'),
 (nextval('s_parametrogeral_id'), '05', 'BOLETO_SICOOB_OAUTH_URL', 'http://localhost:8099/sicoob/auth/token'),
 (nextval('s_parametrogeral_id'), '05', 'BOLETO_SICOOB_OAUTH_CLIENTID', 'cliente-local'),
 (nextval('s_parametrogeral_id'), '05', 'BOLETO_SICOOB_API_PIX_URL', 'http://localhost:8099/sicoob/pix/api/v2/cobv'),
 (nextval('s_parametrogeral_id'), '05', 'BOLETO_SICOOB_API_PIX_PAGO_URL', 'http://localhost:8099/sicoob/pix/api/v2'),
 (nextval('s_parametrogeral_id'), '05', 'BOLETO_SICOOB_API_PIX_WEBHOOK', 'http://localhost:8099/sicoob/pix/api/v2/webhook'),
 (nextval('s_parametrogeral_id'), '05', 'URLWEBSERVICEPROTESTO', 'http://localhost:8099/cra/webservice');
