// Stand-in for the CEF (Caixa) boleto maintenance SOAP service (SIBAR manutencao_cobranca_bancaria,
// operation INCLUI_BOLETO), as the program's ManutencaoBancariaCEFClient calls it: registers the
// boleto and answers its SIGCB bar code, linha digitável and, for hybrid titles, the Pix QR code.
package stubs.servers.cef;

import stubs.servers.comum.Cobranca;
import stubs.servers.comum.Cobrancas;
import stubs.servers.comum.Febraban;
import stubs.servers.comum.Soap;

import br.com.ralronex.soap.webservice.caixa.manutencao.DadosSaidaType;
import br.com.ralronex.soap.webservice.caixa.manutencao.IncluiBoletoEntradaType;
import br.com.ralronex.soap.webservice.caixa.manutencao.IncluiBoletoSaidaType;
import br.com.ralronex.soap.webservice.caixa.manutencao.ObjectFactory;
import br.com.ralronex.soap.webservice.caixa.manutencao.PagadorType;
import br.com.ralronex.soap.webservice.caixa.manutencao.ServicoEntradaNegocialType;
import br.com.ralronex.soap.webservice.caixa.manutencao.ServicoSaidaNegocialType;
import br.com.ralronex.soap.webservice.caixa.manutencao.TIPOTYPE;
import br.com.ralronex.soap.webservice.caixa.manutencao.TituloEntradaType;
import br.gov.obletor.sibar.CONTROLENEGOCIALTYPE;
import br.gov.obletor.sibar.HEADERBARRAMENTOTYPE;
import br.gov.obletor.sibar.MensagensControleNegocialType;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.soap.SOAPMessage;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RestController;
import org.w3c.dom.Element;

/**
 * Setting: BOLETO_CEF_URLAPI = http://localhost:8099/cef/sibar/ManutencaoCobrancaBancaria/Boleto/Externo.
 * A bus fault (bad header) answers COD_RETORNO other than "00" with EXCECAO; a business refusal
 * answers "00" with CONTROLE_NEGOCIAL COD_RETORNO "1" and its message; success is "0".
 */
@RestController
public class CaixaServer {

    private static final String BANCO = "cef";
    private static final String CODIGO_BANCO = "104";
    private static final String OPERACAO_INCLUI_BOLETO = "INCLUI_BOLETO";

    private final Cobrancas cobrancas;
    private final JAXBContext contexto;
    /** Registered boletos by beneficiary and nosso número: their bar code. */
    private final Map<String, String> boletos = new ConcurrentHashMap<>();

    public CaixaServer(Cobrancas cobrancas) throws JAXBException {
        this.cobrancas = cobrancas;
        this.contexto = JAXBContext.newInstance(ObjectFactory.class);
    }

    @PostMapping("/cef/sibar/ManutencaoCobrancaBancaria/Boleto/Externo")
    public ResponseEntity<byte[]> servico(HttpServletRequest request,
                                          @RequestHeader(name = "SOAPAction", required = false) String soapAction) throws Exception {
        if (soapAction == null || !soapAction.replace("\"", "").trim().equals("IncluiBoleto")) {
            return Soap.falha("Client", "SOAPAction desconhecida: " + soapAction + " (esperada IncluiBoleto).");
        }
        Element payload = Soap.payload(request);
        if (payload == null) {
            return Soap.falha("Client", "Corpo SOAP vazio.");
        }
        ServicoEntradaNegocialType entrada;
        try {
            entrada = contexto.createUnmarshaller().unmarshal(payload, ServicoEntradaNegocialType.class).getValue();
        } catch (JAXBException e) {
            return Soap.falha("Client", "SERVICO_ENTRADA ilegível: " + e.getMessage());
        }
        ServicoSaidaNegocialType saida = incluir(entrada);
        SOAPMessage resposta = Soap.resposta();
        contexto.createMarshaller().marshal(new ObjectFactory().createSERVICOSAIDA(saida), resposta.getSOAPBody());
        return Soap.enviar(resposta, HttpStatus.OK);
    }

    private ServicoSaidaNegocialType incluir(ServicoEntradaNegocialType entrada) {
        ServicoSaidaNegocialType saida = new ServicoSaidaNegocialType();
        HEADERBARRAMENTOTYPE header = entrada.getHEADER();
        saida.setHEADER(header);
        String falhaBarramento = validarHeader(header);
        if (falhaBarramento != null) {
            saida.setCODRETORNO("X5");
            saida.setORIGEMRETORNO("SIBAR");
            saida.setMSGRETORNO("REQUISICAO INVALIDA");
            DadosSaidaType dados = new DadosSaidaType();
            dados.setEXCECAO(falhaBarramento);
            saida.setDADOS(dados);
            return saida;
        }
        saida.setCODRETORNO("00");
        saida.setORIGEMRETORNO("SIBAR");
        saida.setMSGRETORNO("SUCESSO");
        DadosSaidaType dados = new DadosSaidaType();
        saida.setDADOS(dados);
        try {
            dados.setINCLUIBOLETO(registrar(entrada.getDADOS() == null ? null : entrada.getDADOS().getINCLUIBOLETO()));
            dados.getCONTROLENEGOCIAL().add(controle("0", "(0) OPERACAO EFETUADA"));
        } catch (IllegalArgumentException e) {
            dados.getCONTROLENEGOCIAL().add(controle("1", e.getMessage()));
        }
        return saida;
    }

    private static String validarHeader(HEADERBARRAMENTOTYPE header) {
        if (header == null) {
            return "HEADER NAO INFORMADO";
        }
        if (!OPERACAO_INCLUI_BOLETO.equals(header.getOPERACAO())) {
            return "OPERACAO NAO SUPORTADA: " + header.getOPERACAO();
        }
        if (header.getSISTEMAORIGEM() == null || header.getVERSAO() == null) {
            return "SISTEMA_ORIGEM E VERSAO SAO OBRIGATORIOS";
        }
        try {
            LocalDateTime.parse(String.valueOf(header.getDATAHORA()), DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
        } catch (RuntimeException e) {
            return "DATA_HORA FORA DO FORMATO AAAAMMDDHHMMSS";
        }
        try {
            // Only the length of the decoded value is checked: any 32 bytes in Base64 pass, while
            // the real service compares AUTENTICACAO with the SHA-256 hash it computes from the
            // request's own fields.
            if (header.getAUTENTICACAO() == null || Base64.getDecoder().decode(header.getAUTENTICACAO()).length != 32) {
                return "AUTENTICACAO INVALIDA: ESPERADO O HASH SHA-256 EM BASE64";
            }
        } catch (IllegalArgumentException e) {
            return "AUTENTICACAO INVALIDA: ESPERADO O HASH SHA-256 EM BASE64";
        }
        return null;
    }

    /**
     * SIGCB free field: beneficiary (6) and its mod-11 digit, nosso número digits 3-5, its first
     * digit (1, registered), digits 6-8, its second digit (4, issued by the beneficiary), digits
     * 9-17, and the mod-11 digit of the field.
     */
    private IncluiBoletoSaidaType registrar(IncluiBoletoEntradaType inclusao) {
        if (inclusao == null || inclusao.getTITULO() == null) {
            throw new IllegalArgumentException("(1) INCLUI_BOLETO/TITULO NAO INFORMADO");
        }
        TituloEntradaType titulo = inclusao.getTITULO();
        String beneficiario = String.valueOf(inclusao.getCODIGOBENEFICIARIO());
        if (inclusao.getCODIGOBENEFICIARIO() <= 0 || beneficiario.length() > 6) {
            throw new IllegalArgumentException("(2) CODIGO DO BENEFICIARIO INVALIDO: " + beneficiario);
        }
        beneficiario = Febraban.zeros(beneficiario, 6);
        String nossoNumero = Febraban.zeros(String.valueOf(titulo.getNOSSONUMERO()), 17);
        if (titulo.getNOSSONUMERO() <= 0 || nossoNumero.length() != 17 || !nossoNumero.startsWith("14")) {
            throw new IllegalArgumentException("(3) NOSSO NUMERO INVALIDO: DEVE TER 17 DIGITOS INICIANDO POR 14 (REGISTRADA, EMISSAO BENEFICIARIO)");
        }
        if (titulo.getDATAVENCIMENTO() == null) {
            throw new IllegalArgumentException("(4) DATA DE VENCIMENTO NAO INFORMADA");
        }
        LocalDate vencimento = LocalDate.of(titulo.getDATAVENCIMENTO().getYear(), titulo.getDATAVENCIMENTO().getMonth(), titulo.getDATAVENCIMENTO().getDay());
        if (vencimento.isBefore(LocalDate.now())) {
            throw new IllegalArgumentException("(5) DATA DE VENCIMENTO ANTERIOR A DATA ATUAL");
        }
        BigDecimal valor = titulo.getVALOR();
        if (valor == null || valor.signum() <= 0) {
            throw new IllegalArgumentException("(6) VALOR DO TITULO INVALIDO");
        }
        if (titulo.getCODIGOMOEDA() != 9) {
            throw new IllegalArgumentException("(7) CODIGO DA MOEDA DEVE SER 9 (REAL)");
        }
        PagadorType pagador = titulo.getPAGADOR();
        if (pagador == null || (pagador.getCPF() == null && pagador.getCNPJ() == null)) {
            throw new IllegalArgumentException("(8) PAGADOR SEM CPF OU CNPJ");
        }
        String semDigito = beneficiario + digito(beneficiario) + nossoNumero.substring(2, 5) + nossoNumero.charAt(0)
                + nossoNumero.substring(5, 8) + nossoNumero.charAt(1) + nossoNumero.substring(8);
        String codigoBarras = Febraban.codigoBarras(CODIGO_BANCO, vencimento, valor, semDigito + digito(semDigito));
        // Registrations are kept only in this in-memory map, so a restart forgets them and the
        // same beneficiary and nosso número can be included again, unlike the real service.
        if (boletos.putIfAbsent(beneficiario + "/" + nossoNumero, codigoBarras) != null) {
            throw new IllegalArgumentException("(9) NOSSO NUMERO JA REGISTRADO PARA O BENEFICIARIO");
        }
        IncluiBoletoSaidaType saida = new IncluiBoletoSaidaType();
        saida.setCODIGOBARRAS(codigoBarras);
        saida.setLINHADIGITAVEL(Febraban.linhaDigitavel(codigoBarras));
        if (TIPOTYPE.HIBRIDO.equals(titulo.getTIPO())) {
            Cobranca cobranca = new Cobranca();
            cobranca.banco = BANCO;
            cobranca.txid = "CEF" + beneficiario + nossoNumero;
            cobranca.valor = valor;
            cobranca.vencimento = vencimento;
            cobranca.codigoBarras = codigoBarras;
            if (pagador.getCPF() != null) {
                cobranca.devedor.put("cpf", Febraban.zeros(String.valueOf(pagador.getCPF()), 11));
                cobranca.devedor.put("nome", pagador.getNOME());
            } else {
                cobranca.devedor.put("cnpj", Febraban.zeros(String.valueOf(pagador.getCNPJ()), 14));
                cobranca.devedor.put("nome", pagador.getRAZAOSOCIAL());
            }
            saida.setQRCODE(cobrancas.registrar(cobranca).copiaECola);
        }
        return saida;
    }

    /**
     * Mod-11 digit with weights 2 to 9; 10 and 11 become 0.
     */
    private static int digito(String numero) {
        int digito = 11 - Febraban.restoModulo11(numero, 9);
        return digito > 9 ? 0 : digito;
    }

    private static CONTROLENEGOCIALTYPE controle(String codigo, String mensagem) {
        CONTROLENEGOCIALTYPE controle = new CONTROLENEGOCIALTYPE();
        controle.setORIGEMRETORNO("SIGCB");
        controle.setCODRETORNO(codigo);
        controle.setMSGRETORNO(mensagem);
        MensagensControleNegocialType mensagens = new MensagensControleNegocialType();
        mensagens.setRETORNO(mensagem);
        controle.setMENSAGENS(mensagens);
        return controle;
    }
}
