// Stand-in for the CRA (Central de Remessa de Arquivos) protest web service, as the program's
// protest integration calls it: "remessa" takes the XML remessa of protest titles and answers the
// report per comarca, "consulta" answers the situation of one title.
package stubs.servers.cra;

import stubs.servers.comum.ErroHttp;
import stubs.servers.comum.Soap;
import stubs.servers.comum.Tokens;

import java.io.StringReader;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.http.HttpServletRequest;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPMessage;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RestController;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Settings: URLWEBSERVICEPROTESTO = http://localhost:8099/cra/webservice, with any user and password
 * in USUARIOWEBSERVICEPROTESTO / SENHAWEBSERVICEPROTESTO. The service is SOAP 1.1, RPC style: the
 * body element names the operation (remessa or consulta, any namespace) and its child elements are
 * the arguments in order (remessa: user_arq, user_dados; consulta: nosso_numero, numero_titulo);
 * credentials go in HTTP Basic. The reply element is {operation}Response with one "return" element
 * holding the XML text of the answer.
 */
@RestController
public class CraServer {

    private static final DateTimeFormatter DATA_HORA = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");
    private static final DateTimeFormatter DATA = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    private static final String EM_INTIMACAO = "Em processo de intimação";

    /** Names of the files already received. */
    private final Set<String> arquivos = ConcurrentHashMap.newKeySet();
    /** Titles received, by nosso número and title number. */
    private final Map<String, Titulo> titulos = new ConcurrentHashMap<>();
    /**
     * Protocol numbers, like the titles and file names received, live only in this process's
     * memory and start again at 1 after a restart, whereas the CRA keeps what it has received.
     */
    private final AtomicLong protocolos = new AtomicLong();

    /**
     * A title of a remessa, as the notary has it.
     */
    private static class Titulo {
        String nossoNumero;
        String numeroTitulo;
        String municipio;
        String protocolo;
        LocalDate dataProtocolo;
        String nomeDevedor;
        String documentoDevedor;
        String valor;
        String saldo;
        String situacao;
        LocalDate dataOcorrencia;
        String ocorrencia;
    }

    @PostMapping("/cra/webservice")
    public ResponseEntity<byte[]> servico(HttpServletRequest request,
                                          @RequestHeader(name = HttpHeaders.AUTHORIZATION, required = false) String authorization) throws Exception {
        String[] credenciais = Tokens.basic(authorization);
        if (credenciais == null || credenciais[0].isBlank() || credenciais[1].isBlank()) {
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).header(HttpHeaders.WWW_AUTHENTICATE, "Basic realm=\"CRA\"").build();
        }
        Element operacao = Soap.payload(request);
        if (operacao == null) {
            return Soap.falha("Client", "Corpo SOAP vazio.");
        }
        List<String> argumentos = new ArrayList<>();
        for (Node filho = operacao.getFirstChild(); filho != null; filho = filho.getNextSibling()) {
            if (filho instanceof Element) {
                argumentos.add(filho.getTextContent());
            }
        }
        String nome = operacao.getLocalName() == null ? operacao.getNodeName() : operacao.getLocalName();
        String retorno;
        if ("remessa".equalsIgnoreCase(nome) && argumentos.size() == 2) {
            retorno = remessa(argumentos.get(0), argumentos.get(1));
        } else if ("consulta".equalsIgnoreCase(nome) && argumentos.size() == 2) {
            retorno = consulta(argumentos.get(0), argumentos.get(1));
        } else {
            return Soap.falha("Client", "Operação desconhecida ou argumentos faltando: " + nome + " " + argumentos.size());
        }
        SOAPMessage resposta = Soap.resposta();
        String namespace = operacao.getNamespaceURI() == null ? "" : operacao.getNamespaceURI();
        SOAPElement elemento = resposta.getSOAPBody().addChildElement(nome + "Response", "ns", namespace);
        elemento.addChildElement("return").addTextNode(retorno);
        return Soap.enviar(resposta, HttpStatus.OK);
    }

    /**
     * Changes the situation of a received title, standing in for the notary's progress (e.g.
     * "Pago"). Body: {"situacao": "...", "ocorrencia": "..."}.
     */
    @PostMapping("/cra/stub/titulos/{nossoNumero}/{numeroTitulo}/situacao")
    public Map<String, String> alterarSituacao(@PathVariable String nossoNumero, @PathVariable String numeroTitulo,
                                               @RequestBody Map<String, String> corpo) {
        Titulo titulo = titulos.get(nossoNumero + "/" + numeroTitulo);
        if (titulo == null) {
            throw new ErroHttp(HttpStatus.NOT_FOUND, Map.of("mensagem", "Título não encontrado."));
        }
        String situacao = corpo.get("situacao");
        if (situacao == null || situacao.isBlank()) {
            throw new ErroHttp(HttpStatus.BAD_REQUEST, Map.of("mensagem", "Informe a situacao."));
        }
        titulo.situacao = situacao;
        titulo.dataOcorrencia = LocalDate.now();
        titulo.ocorrencia = corpo.getOrDefault("ocorrencia", situacao);
        Map<String, String> resposta = new LinkedHashMap<>();
        resposta.put("nosso_numero", titulo.nossoNumero);
        resposta.put("numero_titulo", titulo.numeroTitulo);
        resposta.put("situacao", titulo.situacao);
        return resposta;
    }

    /**
     * Checks the remessa file and each comarca block (header, transactions, trailler); the titles
     * of the accepted comarcas go to the notary.
     */
    private String remessa(String nomeArquivo, String dados) {
        String agora = LocalDateTime.now().format(DATA_HORA);
        Document documento;
        try {
            DocumentBuilderFactory fabrica = DocumentBuilderFactory.newInstance();
            fabrica.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            fabrica.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            documento = fabrica.newDocumentBuilder().parse(new InputSource(new StringReader(dados)));
        } catch (Exception e) {
            return relatorioArquivo(nomeArquivo, agora, "1002", "XML DA REMESSA INVALIDO: " + e.getMessage());
        }
        Element raiz = documento.getDocumentElement();
        if (!"remessa".equals(raiz.getTagName())) {
            return relatorioArquivo(nomeArquivo, agora, "1002", "ELEMENTO RAIZ DEVE SER remessa");
        }
        String nomeNoXml = texto(raiz, "nome_arquivo");
        if (nomeArquivo == null || !nomeArquivo.matches("B\\w+\\d{4}\\.\\d{2}\\d*") || !nomeArquivo.equals(nomeNoXml)) {
            return relatorioArquivo(nomeArquivo, agora, "1003", "NOME DO ARQUIVO INVALIDO OU DIFERENTE DE nome_arquivo");
        }
        if (!arquivos.add(nomeArquivo)) {
            return relatorioArquivo(nomeArquivo, agora, "1001", "ARQUIVO JA TRANSMITIDO");
        }
        StringBuilder xml = new StringBuilder("<relatorio>");
        elemento(xml, "nome_arquivo", nomeArquivo);
        elemento(xml, "datahora", agora);
        for (Element comarca : filhos(raiz, "comarca")) {
            String codigoMunicipio = comarca.getAttribute("CodMun");
            List<Element> transacoes = filhos(comarca, "tr");
            String falha = validarComarca(codigoMunicipio, comarca, transacoes);
            xml.append("<comarca codmun=\"").append(escapar(codigoMunicipio)).append("\">");
            elemento(xml, "datahora", agora);
            if (falha == null) {
                transacoes.forEach(transacao -> receber(codigoMunicipio, transacao));
                elemento(xml, "codigo", "0000");
                elemento(xml, "ocorrencia", "REGISTROS OK");
            } else {
                int separador = falha.indexOf('|');
                elemento(xml, "registro", falha.substring(0, separador));
                elemento(xml, "codigo", "0002");
                elemento(xml, "ocorrencia", falha.substring(separador + 1));
            }
            elemento(xml, "total_registros", String.valueOf(transacoes.size()));
            xml.append("</comarca>");
        }
        return xml.append("</relatorio>").toString();
    }

    /**
     * null when the comarca is consistent; otherwise "record|fault".
     */
    private static String validarComarca(String codigoMunicipio, Element comarca, List<Element> transacoes) {
        List<Element> headers = filhos(comarca, "hd");
        List<Element> traillers = filhos(comarca, "tl");
        if (!codigoMunicipio.matches("\\d{7}")) {
            return "comarca|CODIGO DO MUNICIPIO (CodMun) DEVE TER 7 DIGITOS";
        }
        if (headers.size() != 1 || traillers.size() != 1) {
            return "comarca|A COMARCA DEVE TER UM HEADER (hd) E UM TRAILLER (tl)";
        }
        Element hd = headers.get(0);
        Element tl = traillers.get(0);
        if (!"0".equals(hd.getAttribute("h01")) || !"9".equals(tl.getAttribute("t01"))) {
            return "hd|IDENTIFICACAO DO REGISTRO DO HEADER (0) OU DO TRAILLER (9) INVALIDA";
        }
        if (!codigoMunicipio.equals(hd.getAttribute("h15"))) {
            return "hd|MUNICIPIO DO HEADER (h15) DIFERENTE DA COMARCA";
        }
        long titulosHeader = numero(hd, "h10");
        if (titulosHeader != transacoes.size()) {
            return "hd|QUANTIDADE DE TITULOS DO HEADER (h10) DIFERENTE DAS TRANSACOES ENVIADAS: " + transacoes.size();
        }
        long somatoria = numero(hd, "h09") + numero(hd, "h10") + numero(hd, "h11") + numero(hd, "h12");
        if (somatoria != numero(tl, "t05")) {
            return "tl|SOMATORIO DE SEGURANCA (t05) DIFERENTE DE h09+h10+h11+h12: " + somatoria;
        }
        if (numero(tl, "t08") != titulosHeader + 2) {
            return "tl|SEQUENCIAL DO TRAILLER (t08) DEVE SER " + (titulosHeader + 2);
        }
        BigDecimal soma = BigDecimal.ZERO;
        long sequencial = numero(hd, "h17");
        for (Element tr : transacoes) {
            String registro = "tr " + tr.getAttribute("t52");
            if (!"1".equals(tr.getAttribute("t01"))) {
                return registro + "|IDENTIFICACAO DO REGISTRO DA TRANSACAO DEVE SER 1";
            }
            if (numero(tr, "t52") != ++sequencial) {
                return registro + "|SEQUENCIAL DO REGISTRO (t52) FORA DE ORDEM; ESPERADO " + sequencial;
            }
            if (tr.getAttribute("t11").isBlank() || tr.getAttribute("t13").isBlank()) {
                return registro + "|NOSSO NUMERO (t11) E NUMERO DO TITULO (t13) SAO OBRIGATORIOS";
            }
            if (tr.getAttribute("t23").isBlank() || !tr.getAttribute("t25").matches("\\d{14}")) {
                return registro + "|NOME (t23) E DOCUMENTO DE 14 DIGITOS (t25) DO DEVEDOR SAO OBRIGATORIOS";
            }
            BigDecimal valor;
            try {
                valor = new BigDecimal(tr.getAttribute("t17"));
            } catch (NumberFormatException e) {
                return registro + "|VALOR DO TITULO (t17) INVALIDO";
            }
            if (valor.signum() <= 0) {
                return registro + "|VALOR DO TITULO (t17) DEVE SER POSITIVO";
            }
            if ("I".equals(tr.getAttribute("t36")) && !zip(tr.getAttribute("t51"))) {
                return registro + "|DECLARACAO DE IMAGEM SEM A IMAGEM DO DOCUMENTO (t51, ZIP EM BASE64)";
            }
            soma = soma.add(valor);
        }
        BigDecimal total;
        try {
            total = new BigDecimal(tl.getAttribute("t06"));
        } catch (NumberFormatException e) {
            return "tl|SOMATORIO DOS SALDOS (t06) INVALIDO";
        }
        if (total.compareTo(soma) != 0) {
            return "tl|SOMATORIO DOS SALDOS (t06) DIFERENTE DA SOMA DOS TITULOS: " + soma;
        }
        return null;
    }

    private void receber(String codigoMunicipio, Element tr) {
        Titulo titulo = new Titulo();
        titulo.nossoNumero = tr.getAttribute("t11");
        titulo.numeroTitulo = tr.getAttribute("t13");
        titulo.municipio = codigoMunicipio;
        titulo.protocolo = String.valueOf(protocolos.incrementAndGet());
        titulo.dataProtocolo = LocalDate.now();
        titulo.nomeDevedor = tr.getAttribute("t23");
        titulo.documentoDevedor = tr.getAttribute("t25");
        titulo.valor = tr.getAttribute("t17");
        titulo.saldo = tr.getAttribute("t18").isBlank() ? titulo.valor : tr.getAttribute("t18");
        titulo.situacao = EM_INTIMACAO;
        titulo.dataOcorrencia = LocalDate.now();
        titulo.ocorrencia = "Título protocolado e encaminhado para intimação do devedor";
        titulos.put(titulo.nossoNumero + "/" + titulo.numeroTitulo, titulo);
    }

    private String consulta(String nossoNumero, String numeroTitulo) {
        StringBuilder xml = new StringBuilder("<consulta>");
        elemento(xml, "data_consulta", LocalDateTime.now().format(DATA_HORA));
        elemento(xml, "nosso_numero", nossoNumero);
        elemento(xml, "numero_titulo", numeroTitulo);
        Titulo titulo = titulos.get(nossoNumero + "/" + numeroTitulo);
        if (titulo == null) {
            elemento(xml, "codigo", "0001");
            elemento(xml, "ocorrencia", "Título não encontrado");
            return xml.append("</consulta>").toString();
        }
        elemento(xml, "codigo", "0000");
        elemento(xml, "ocorrencia", "Título encontrado");
        xml.append("<titulo>");
        elemento(xml, "nosso_numero", titulo.nossoNumero);
        elemento(xml, "numero_titulo", titulo.numeroTitulo);
        elemento(xml, "municipio", titulo.municipio);
        elemento(xml, "cartorio", "1");
        elemento(xml, "protocolo", titulo.protocolo);
        elemento(xml, "data_protocolo", titulo.dataProtocolo.format(DATA));
        elemento(xml, "nome_devedor", titulo.nomeDevedor);
        elemento(xml, "documento_devedor", titulo.documentoDevedor);
        elemento(xml, "valor", titulo.valor);
        elemento(xml, "saldo", titulo.saldo);
        elemento(xml, "situacao", titulo.situacao);
        elemento(xml, "data_ocorrencia", titulo.dataOcorrencia.format(DATA));
        elemento(xml, "ocorrencia", titulo.ocorrencia);
        return xml.append("</titulo></consulta>").toString();
    }

    private static String relatorioArquivo(String nomeArquivo, String agora, String codigo, String ocorrencia) {
        StringBuilder xml = new StringBuilder("<relatorio>");
        elemento(xml, "nome_arquivo", nomeArquivo);
        elemento(xml, "datahora", agora);
        elemento(xml, "codigo", codigo);
        elemento(xml, "ocorrencia", ocorrencia);
        return xml.append("</relatorio>").toString();
    }

    private static boolean zip(String base64) {
        try {
            byte[] bytes = Base64.getDecoder().decode(base64);
            return bytes.length > 4 && bytes[0] == 'P' && bytes[1] == 'K';
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static long numero(Element elemento, String atributo) {
        try {
            return Long.parseLong(elemento.getAttribute(atributo).trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static List<Element> filhos(Element pai, String nome) {
        List<Element> lista = new ArrayList<>();
        for (Node filho = pai.getFirstChild(); filho != null; filho = filho.getNextSibling()) {
            if (filho instanceof Element && nome.equals(((Element) filho).getTagName())) {
                lista.add((Element) filho);
            }
        }
        return lista;
    }

    private static String texto(Element pai, String nome) {
        List<Element> lista = filhos(pai, nome);
        return lista.isEmpty() ? null : lista.get(0).getTextContent();
    }

    private static void elemento(StringBuilder xml, String nome, String valor) {
        xml.append('<').append(nome).append('>').append(escapar(valor == null ? "" : valor)).append("</").append(nome).append('>');
    }

    private static String escapar(String texto) {
        return texto.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
