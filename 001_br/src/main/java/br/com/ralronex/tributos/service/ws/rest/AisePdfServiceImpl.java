/*
 * Builds download URLs for printable documents on the remote service's external address. Each
 * public method picks a URL template and passes its values to fetch in template order. fetch calls
 * login() on every request, puts the token first as uid, appends the template to the configured
 * external URL and expands the variables. Only the URL string is returned; no document is
 * downloaded here.
 */
package br.com.ralronex.tributos.service.ws.rest;

import br.com.ralronex.tributos.config.TributosProperties;
import br.com.ralronex.tributos.service.ws.AiseLoginService;
import br.com.ralronex.tributos.service.ws.AisePdfService;
import br.com.ralronex.tributos.util.LoggerPrototype;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
public class AisePdfServiceImpl implements LoggerPrototype, AisePdfService {

    private static final Logger LOG = LoggerFactory.getLogger(AisePdfServiceImpl.class);
    /**
     * Template variables are bound by position, not by name, so callers must pass values in the
     * order they appear after uid. Names and their case, such as the lowercase ones in
     * BLOQUETO_ITBI, do not affect binding.
     */
    private static final String CARNE = "/imprimircarne?uid={UUID}&value={VALUE}";
    private static final String CARNE_COM_FORMA_PAGAMENTO = "/imprimircarne?uid={UUID}&value={VALUE}&formaPagamento={FORMAPAGAMENTO}";
    private static final String BLOQUETO_EXERCICIO = "/imprimirbloqueto?uid={UUID}&value={VALUE}&exercicio={EXERCICIO}";
    private static final String BLOQUETO_PARCELADO_EXERCICIO = "/imprimirbloqueto?uid={UUID}&value={VALUE}&exercicio={EXERCICIO}&relatorio={RELATORIO}";
    private static final String BLOQUETO_REQUERIMENTO = "/imprimirbloqueto?uid={UUID}&value={VALUE}&exercicio={EXERCICIO}&relatorio={RELATORIO}" +
            "&tiporelatorio={TIPORELATORIO}";
    private static final String BLOQUETO_ITBI = "/imprimirbloquetoitbi?uid={UUID}&bloqueto={bloqueto}&idsequencia={idsequencia}" +
            "&tiporelatorio={tiporelatorio}&relatorio={relatorio}";

    private static final String DOCUMENTO = "/imprimirdocumento?uid={UUID}&value={VALUE}&valuetipo={VALUETIPO}&valueexercicio={VALUEEXERCICIO}";

    private static final String DEBITO = "/imprimirdebitos?uid={UUID}&tipocadastro={tipocadastro}&cadastrogeral={cadastrogeral}";
    /**
     * Both status lookups share one endpoint. This one fixes cnpjcpf and tipopessoa to the literal
     * text null, while SITUACAOBYCNPJ fixes tipocadastro and cadastrogeral to 0.
     */
    private static final String SITUACAOBYCADASTRO = "/imprimirsituacaocadastral?uid={UUID}&tipocadastro={tipocadastro}&cadastrogeral={cadastrogeral}" +
            "&cnpjcpf=null&tipopessoa=null";
    private static final String SITUACAOBYCNPJ = "/imprimirsituacaocadastral?uid={UUID}&tipocadastro=0&cadastrogeral=0&" +
            "cnpjcpf={cnpjcpf}&tipopessoa={tipopessoa}";
    private final RestTemplate restTemplate;
    private final TributosProperties tributosProperties;
    private final AiseLoginService aiseLoginService;

    public AisePdfServiceImpl(RestTemplate restTemplate, TributosProperties tributosProperties, AiseLoginService aiseLoginService) {
        this.restTemplate = restTemplate;
        this.tributosProperties = tributosProperties;
        this.aiseLoginService = aiseLoginService;
    }

    /**
     * fetch Recebe o tipo de documento que será requisitado e resolve sua URL externa, usando o token obtido pela
     * AiseLoginService como primeiro parâmetro (uid).
     *
     * @param tipoRequisicaoDocumento modelo de URL do documento (CARNE, BLOQUETO_EXERCICIO, DOCUMENTO, ...)
     * @param params                  valores das demais variáveis do modelo, na ordem em que aparecem
     * @return Url do documento para ser renderizado pelo requisitante.
     */
    private String fetch(String tipoRequisicaoDocumento, Object... params) {
        // Insere o token de login como primeiro parâmetro (uid) da URL
        Object[] callParams = ArrayUtils.add(params, 0, aiseLoginService.login().getIdToken());
        // Logs only the caller's values, before the token is prepended; the URL logged next is
        // also unexpanded, so neither line includes the token.
        LOG.debug("Pârametros recebidos para gerar pdf: {} ", params);
        // Monta a URL externa do serviço do Aise conforme o tipo de documento
        String requestUrl = tributosProperties.getAise().getWsExternalUrl().concat(tipoRequisicaoDocumento);
        LOG.debug("ExternalUrl retornada para gerar relatório: {}", requestUrl);
        // Monta a url final chamando os parâmetros esperados pela URL alvo.
        return this.restTemplate.getUriTemplateHandler().expand(requestUrl, callParams).toString();
    }

    @Override
    public String fetchCarne(Long value) {
        return fetch(CARNE, value);
    }

    @Override
    public String fetchCarnePorFormaPagamento(Long value, Long formaPagamento) {
        return fetch(CARNE_COM_FORMA_PAGAMENTO, value, formaPagamento);
    }

    @Override
    public String fetchBloquetoByExercicio(Long value, Long exercicioBoleto) {
        return fetch(BLOQUETO_EXERCICIO, value, exercicioBoleto);
    }

    @Override
    public String fetchBloquetoParceladoByExercicio(List<Long> value, Long exercicioBoleto, Long relatorio) {
        // Joins the ids with commas into the single VALUE variable; for example, [10, 20, 30]
        // becomes 10,20,30, and an empty list yields an empty value.
        String ids = value.stream().map(String::valueOf).collect(Collectors.joining(","));
        return fetch(BLOQUETO_PARCELADO_EXERCICIO, ids, exercicioBoleto, relatorio);
    }

    @Override
    public String fetchBoletoRequerimento(Long value, Long exercicioBoleto, Long relatorio, String tipoRelarotio) {
        return fetch(BLOQUETO_REQUERIMENTO, value, exercicioBoleto, relatorio, tipoRelarotio);
    }

    @Override
    public String fetchDocumento(Long value, Long valueTipo, Long exercicio) {
        return fetch(DOCUMENTO, value, valueTipo, exercicio);
    }

    @Override
    public String fetchDebitos(Integer tipoCadastro, Long cadastroGeral) {
        return fetch(DEBITO, tipoCadastro, cadastroGeral);
    }

    @Override
    public String fetchSituacaoCadastralByCadastro(Integer tipoCadastro, Long cadastroGeral) {
        return fetch(SITUACAOBYCADASTRO, tipoCadastro, cadastroGeral);
    }

    @Override
    public String fetchSituacaoCadastralByCnpj(String tipoPessoa, String cnpjCpf) {
        // The arguments are passed in reverse of the method signature because the template lists
        // cnpjcpf before tipopessoa.
        return fetch(SITUACAOBYCNPJ, cnpjCpf, tipoPessoa);
    }

    @Override
    public String fetchBloquetoItbi(Long bloqueto, Long idSequencia, String tipoRelatorio, Long relatorio) {
        // The argument order (bloqueto, sequence, report type, report) matches the template, where
        // the report type precedes the report.
        return fetch(BLOQUETO_ITBI, bloqueto, idSequencia, tipoRelatorio, relatorio);
    }
}
