-- General parameters that point the program at the outside-server stand-ins on this machine
-- (mvn -q -B -pl stubs spring-boot:run -Dstart-class=stubs.servers.OutsideServersApplication).
-- Run once the program has created its tables, with the IBGE code of the comarca that receives
-- the protests (the city of the debtors' principal address, see README):
--   psql -h 127.0.0.1 -U tributos tributos -v ibge=4106902 -f scripts/parametros-locais.sql
-- Client ids, secrets, keys, users and passwords may be any non-blank text for the stand-ins.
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
 (nextval('s_parametrogeral_id'), '05', 'URLWEBSERVICEPROTESTO', 'http://localhost:8099/cra/webservice'),
 (nextval('s_parametrogeral_id'), '05', 'USUARIOWEBSERVICEPROTESTO', 'usuario-local'),
 (nextval('s_parametrogeral_id'), '05', 'SENHAWEBSERVICEPROTESTO', 'senha-local'),
 (nextval('s_parametrogeral_id'), '05', 'CODIGOCONVENIO', '001'),
 (nextval('s_parametrogeral_id'), '05', 'QTDEMAXIMAREMESSAPORDIA', '0'),
 (nextval('s_parametrogeral_id'), '05', 'REMESSA_URL_SICREDI_LOGIN', 'http://localhost:8099/sicredi/ecomm/v1/boleto/autenticacao'),
 (nextval('s_parametrogeral_id'), '05', 'REMESSA_URL_SICREDI_EMISSAO', 'http://localhost:8099/sicredi/ecomm/v1/boleto/emissao'),
 (nextval('s_parametrogeral_id'), '05', 'REMESSA_URL_SICREDI_COM_INST', 'http://localhost:8099/sicredi/ecomm/v1/boleto/comandoinstrucao'),
 (nextval('s_parametrogeral_id'), '05', 'CHAVEMASTERSICREDI', 'chave-master-local'),
 (nextval('s_parametrogeral_id'), '05', 'BOLETO_SICREDI_API_PIX_URL', 'http://localhost:8099/sicredi/api'),
 (nextval('s_parametrogeral_id'), '05', 'BOLETO_SICREDI_TOKEN', 'api-key-local'),
 (nextval('s_parametrogeral_id'), '05', 'BOLETO_CODIGO_ACESSO_SICREDI', 'codigo-acesso-local'),
 (nextval('s_parametrogeral_id'), '05', 'PIX_SICREDI_URL', 'http://localhost:8099/sicredi/pix'),
 (nextval('s_parametrogeral_id'), '05', 'PIX_SICREDI_CLIENT_ID', 'cliente-local'),
 (nextval('s_parametrogeral_id'), '05', 'PIX_SICREDI_CLIENT_SECRET', 'segredo-local'),
 (nextval('s_parametrogeral_id'), '05', 'BOLETO_ITAU_OAUTH_URL', 'http://localhost:8099/itau/api/oauth/token'),
 (nextval('s_parametrogeral_id'), '05', 'BOLETO_ITAU_OAUTH_CLIENTID', 'cliente-local'),
 (nextval('s_parametrogeral_id'), '05', 'BOLETO_ITAU_OAUTH_CLIENTSECRET', 'segredo-local'),
 (nextval('s_parametrogeral_id'), '05', 'BOLETO_ITAU_API_PIX_URL', 'http://localhost:8099/itau/pix_recebimentos/v2');
-- Each comarca's remessas to the CRA are numbered by the sequence s05protesto_cidade_<IBGE>.
\if :{?ibge}
\set sequencia s05protesto_cidade_ :ibge
create sequence if not exists :"sequencia";
\endif
