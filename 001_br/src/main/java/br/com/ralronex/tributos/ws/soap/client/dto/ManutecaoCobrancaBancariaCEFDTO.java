/*
 * Turns a Bloqueto and its CNAB240 parameters into the SOAP request for including a registered
 * boleto at the bank. The static from entry point builds three parts. The header carries a version
 * that depends on whether the convênio uses Pix, fixed user, operation and origin codes, and a
 * timestamp. Then comes a SHA-256 authentication code, and finally the título data: nosso número,
 * dates, value, species, acceptance, interest, post-due action, payer, fine, and either the hybrid
 * type or payment rules. The convênio number is resolved once and shared by the hash and the body.
 * The only instance state is the built request, with accessors generated by Lombok.
 */
package br.com.ralronex.tributos.ws.soap.client.dto;

import br.com.ralronex.core.enumerable.common.TipoPessoa;
import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.soap.webservice.caixa.manutencao.DadosEntradaType;
import br.com.ralronex.soap.webservice.caixa.manutencao.EnderecoType;
import br.com.ralronex.soap.webservice.caixa.manutencao.IncluiBoletoEntradaType;
import br.com.ralronex.soap.webservice.caixa.manutencao.JurosMoraType;
import br.com.ralronex.soap.webservice.caixa.manutencao.MultaType;
import br.com.ralronex.soap.webservice.caixa.manutencao.PagadorType;
import br.com.ralronex.soap.webservice.caixa.manutencao.PagamentoType;
import br.com.ralronex.soap.webservice.caixa.manutencao.PosVencimentoType;
import br.com.ralronex.soap.webservice.caixa.manutencao.ServicoEntradaNegocialType;
import br.com.ralronex.soap.webservice.caixa.manutencao.TIPOTYPE;
import br.com.ralronex.soap.webservice.caixa.manutencao.TituloEntradaType;
import br.com.ralronex.tributos.domain.Bairro;
import br.com.ralronex.tributos.domain.Bloqueto;
import br.com.ralronex.tributos.domain.Cidade;
import br.com.ralronex.tributos.domain.Convenio;
import br.com.ralronex.tributos.domain.EnderecoPessoa;
import br.com.ralronex.tributos.domain.Entidade;
import br.com.ralronex.tributos.domain.Logradouro;
import br.com.ralronex.tributos.domain.ModeloBoleto;
import br.com.ralronex.tributos.domain.Pessoa;
import br.com.ralronex.tributos.domain.TipoLogradouro;
import br.com.ralronex.tributos.domain.UnidadeFederacao;
import br.com.ralronex.tributos.domain.cnab240.CNAB240Aceite;
import br.com.ralronex.tributos.domain.cnab240.CNAB240CodigoEspecieTitulo;
import br.com.ralronex.tributos.domain.cnab240.CNAB240CodigoJuros;
import br.com.ralronex.tributos.domain.cnab240.CNAB240CodigoMulta;
import br.com.ralronex.tributos.domain.cnab240.CNAB240CodigoProtesto;
import br.com.ralronex.tributos.domain.cnab240.ParametroCNAB240;
import br.com.ralronex.tributos.enums.cnab240.TipoAceite;
import br.com.ralronex.tributos.enums.manutencaobancariacef.AcaoPosVencimento;
import br.com.ralronex.tributos.enums.manutencaobancariacef.OperacaoServico;
import br.com.ralronex.tributos.enums.manutencaobancariacef.SistemaOrigem;
import br.com.ralronex.tributos.enums.manutencaobancariacef.TipoJurosMora;
import br.com.ralronex.tributos.enums.manutencaobancariacef.TipoMulta;
import br.com.ralronex.tributos.enums.manutencaobancariacef.TipoPagamento;
import br.com.ralronex.tributos.enums.manutencaobancariacef.UsuarioServicoSGCP;
import br.com.ralronex.tributos.enums.manutencaobancariacef.VersaoServico;
import br.com.ralronex.tributos.util.BooleanToStringUtils;
import br.gov.obletor.sibar.HEADERBARRAMENTOTYPE;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Objects;
import java.util.Optional;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import lombok.Data;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;

@Data
public class ManutecaoCobrancaBancariaCEFDTO {

    private static final Short MOEDA_REAL = 9;
    private static final Short ESPECIE_OUTROS = 99;
    private static final Short QUANTIDADE_PAGAMENTO_PERMITIDO = 1;
    private static final Short DIAS_BAIXA_MINIMA = 0;
    /**
     * ISO date pattern for XML dates; the compact pattern below is the header timestamp, and the
     * day-first pattern is used only inside the authentication hash.
     */
    private static final DateTimeFormatter DATETIMEFORMATTER_ANO_MES_DIA = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter DATETIMEFORMATER_YYYY_M_M_DD_H_HMMSS = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
    private static final DateTimeFormatter DATETIMEFORMATER_DD_M_M_YYYY = DateTimeFormatter.ofPattern("ddMMyyyy");
    /**
     * Payer fields are cut to these widths before sending: name and street to 40, neighbourhood
     * and city to 15, state to 2.
     */
    private static final int MAX_WIDTH_NOME_PAGADOR = 40;
    private static final int MAX_WIDTH_LOGRADOURO = 40;
    private static final int MAX_WIDTH_ENDERECO_PAGADOR = 15;
    private static final int MAX_WIDTH_UF_PAGADOR = 2;
    /**
     * Every monetary value is rounded to two decimals with HALF_EVEN, so 10.005 becomes 10.00 and
     * 10.015 becomes 10.02.
     */
    private static final int SCALE = 2;

    private ServicoEntradaNegocialType request;

    /**
     * Returns null if either argument is null; otherwise errors from convênio lookup, hashing or
     * date building propagate as exceptions.
     */
    public static ManutecaoCobrancaBancariaCEFDTO from(final Bloqueto boleto, final ParametroCNAB240 parametrosCNAB240Caixa) {
        if (Objects.isNull(boleto) || Objects.isNull(parametrosCNAB240Caixa)) {
            return null;
        }

        final ManutecaoCobrancaBancariaCEFDTO manutecaoCobrancaBancariaCEFDTO = new ManutecaoCobrancaBancariaCEFDTO();
        manutecaoCobrancaBancariaCEFDTO.setRequest(getRequestServicoEntradaNegocial(boleto, parametrosCNAB240Caixa));
        return manutecaoCobrancaBancariaCEFDTO;
    }

    private static ServicoEntradaNegocialType getRequestServicoEntradaNegocial(final Bloqueto boleto, final ParametroCNAB240 parametrosCNAB240Caixa) {
        final ServicoEntradaNegocialType request = new ServicoEntradaNegocialType();
        // Resolving the convênio first makes a boleto without model, convênio or number fail
        // before any part of the request is built.
        final Integer numeroConvenio = getConvenio(boleto);
        request.setHEADER(getHeader(boleto));
        // The authentication goes onto the header object that getHeader just created, so the
        // header must be set before this line.
        request.getHEADER().setAUTENTICACAO(generateCodigoAutenticacao(boleto, parametrosCNAB240Caixa, numeroConvenio));
        request.setDADOS(getBody(boleto, parametrosCNAB240Caixa, numeroConvenio));
        return request;
    }

    private static HEADERBARRAMENTOTYPE getHeader(final Bloqueto boleto) {
        final HEADERBARRAMENTOTYPE header = new HEADERBARRAMENTOTYPE();
        // Convênios that use Pix get the Pix service version; all others get the plain version.
        header.setVERSAO(boleto.getModeloBloqueto().getConvenio().getUtilizaPix() ? VersaoServico.VERSION_THREE_DOT_TWO.getValue() : VersaoServico.VERSION_ONE_DOT_TWO.getValue());
        header.setUSUARIOSERVICO(UsuarioServicoSGCP.SGCBS02P.getValue());
        header.setOPERACAO(OperacaoServico.INCLUI_BOLETO.getValue());
        header.setSISTEMAORIGEM(SistemaOrigem.SIGCB.getValue());
        // The timestamp is taken from the local clock when the request is built, not when it is
        // sent.
        header.setDATAHORA(LocalDateTime.now().format(DATETIMEFORMATER_YYYY_M_M_DD_H_HMMSS));
        return header;
    }

    /**
     * Hashes a fixed-width concatenation: the convênio padded to 7 digits, the nosso número padded
     * to 17, the due date as ddMMyyyy (empty if absent), the value in cents padded to 15, and the
     * entity CNPJ padded to 14. Example: a value of 123.456 rounds to 123.46, becomes 12346 cents,
     * and is written as "000000000012346". leftPad never truncates, so longer inputs lengthen the
     * string. The SHA-256 digest of the ISO-8859-1 bytes is returned Base64-encoded.
     */
    private static String generateCodigoAutenticacao(final Bloqueto boleto, final ParametroCNAB240 parametrosCNAB240Caixa, final Integer numeroConvenio) {
        try {
            final String autenticacao = String.format("%s%s%s%s%s",
                    StringUtils.leftPad(numeroConvenio.toString(), 7, "0"),
                    StringUtils.leftPad(getNossoNumeroByBoleto(boleto), 17, "0"),
                    Optional.ofNullable(boleto.getDataVencimento())
                            .map(vencimento -> vencimento.format(DATETIMEFORMATER_DD_M_M_YYYY))
                            .orElse(""),
                    StringUtils.leftPad(
                            Optional.ofNullable(boleto.getValorBloqueto())
                                    .map(x -> x.setScale(SCALE, RoundingMode.HALF_EVEN).multiply(BigDecimal.valueOf(100)).longValueExact())
                                    .orElse(0L).toString(),
                            15, "0"),
                    StringUtils.leftPad(
                            Optional.ofNullable(parametrosCNAB240Caixa.getEntidade())
                                    .map(Entidade::getCnpj)
                                    .orElse(""),
                            14, "0")
            );
            return Base64.encodeBase64String(
                    MessageDigest.getInstance("SHA-256")
                            .digest(autenticacao.getBytes("ISO8859-1")));
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException ex) {
            // Missing digest algorithm or charset support is rethrown as the project's validation
            // exception.
            throw new EloValidationException(String.format("Não foi possível realizar a geração do código de autenticação: %s", ex.getMessage()));
        }
    }

    /**
     * Builds the título for the inclusion operation; it needs the convênio number already resolved
     * by the caller.
     */
    private static DadosEntradaType getBody(final Bloqueto boleto, final ParametroCNAB240 parametrosCNAB240Caixa, final Integer numeroConvenio) {
        try {
            final IncluiBoletoEntradaType boletoEntrada = new IncluiBoletoEntradaType();
            boletoEntrada.setCODIGOBENEFICIARIO(numeroConvenio);

            final TituloEntradaType titulo = new TituloEntradaType();
            final String nossoNumero = getNossoNumeroByBoleto(boleto);
            // An empty nosso número is sent as 0; a non-numeric one makes Long.parseLong throw
            // NumberFormatException, which is not caught here.
            titulo.setNOSSONUMERO(!StringUtils.isEmpty(nossoNumero) ? Long.parseLong(nossoNumero) : 0);
            // The document number is characters 7 to 16 of the nosso número, left-padded to 11.
            // For "14000000000000123" that is "0000000123", sent as "00000000123"; a string of 7
            // or fewer characters yields "00000000000".
            titulo.setNUMERODOCUMENTO(StringUtils.leftPad(StringUtils.substring(nossoNumero, 7, 17), 11, "0"));

            // The day after the due date is the start date for both interest and fine; it stays
            // null when there is no due date.
            XMLGregorianCalendar dataVencimentoFuturo = null;
            if (Objects.nonNull(boleto.getDataVencimento())) {
                titulo.setDATAVENCIMENTO(
                        DatatypeFactory.newInstance()
                                .newXMLGregorianCalendar(boleto.getDataVencimento().format(DATETIMEFORMATTER_ANO_MES_DIA)));
                dataVencimentoFuturo =
                        DatatypeFactory.newInstance()
                                .newXMLGregorianCalendar(boleto.getDataVencimento().plusDays(1).format(DATETIMEFORMATTER_ANO_MES_DIA));

            }
            Optional.ofNullable(boleto.getValorBloqueto())
                    .ifPresent(valorBoleto -> titulo.setVALOR(valorBoleto.setScale(SCALE, RoundingMode.HALF_EVEN)));
            // Falls back to species 99 when no species is configured; the configured Long is
            // narrowed to short.
            titulo.setTIPOESPECIE((short) Optional.ofNullable(parametrosCNAB240Caixa.getIdEspecieTitulo())
                    .map(CNAB240CodigoEspecieTitulo::getEspecieTitulo)
                    .map(Long::shortValue)
                    .orElse(ESPECIE_OUTROS)
            );
            // The acceptance flag is true only when the configured code equals the ACEITE code,
            // and defaults to true when no acceptance parameter exists.
            titulo.setFLAGACEITE(Optional.ofNullable(parametrosCNAB240Caixa.getAceite())
                    .map(CNAB240Aceite::getId_2)
                    .map(aceite -> BooleanToStringUtils.getBooleanAsString(TipoAceite.ACEITE.getCodigo().equals(aceite)))
                    .orElse(BooleanToStringUtils.getBooleanAsString(Boolean.TRUE)));
            if (Objects.nonNull(boleto.getDataEmissao()))
                titulo.setDATAEMISSAO(
                        DatatypeFactory.newInstance()
                                .newXMLGregorianCalendar(boleto.getDataEmissao().format(DATETIMEFORMATTER_ANO_MES_DIA)));
            titulo.setJUROSMORA(getJurosMora(parametrosCNAB240Caixa, dataVencimentoFuturo));
            titulo.setPOSVENCIMENTO(getPosVencimento(parametrosCNAB240Caixa, boleto.permitePagamentoAposVencimento()));
            titulo.setCODIGOMOEDA(MOEDA_REAL);
            titulo.setPAGADOR(getPagador(boleto));
            titulo.setMULTA(getMulta(parametrosCNAB240Caixa, dataVencimentoFuturo));

            // Pix convênios send the título as HIBRIDO and omit the payment block; all others get
            // the fixed payment rules.
            if (boleto.getModeloBloqueto().getConvenio().getUtilizaPix()) {
                titulo.setTIPO(TIPOTYPE.HIBRIDO);
            } else {
                titulo.setPAGAMENTO(getPagamento());
            }

            boletoEntrada.setTITULO(titulo);
            final DadosEntradaType body = new DadosEntradaType();
            body.setINCLUIBOLETO(boletoEntrada);

            return body;
        } catch (DatatypeConfigurationException ex) {
            throw new EloValidationException(String.format("Não foi montar os dados do webservice da CEF: %s", ex.getMessage()));
        }
    }

    /**
     * Any missing link in boleto model, convênio or number throws the validation exception; a
     * non-numeric number throws NumberFormatException from parseInt.
     */
    private static Integer getConvenio(final Bloqueto boleto) {
        return Optional.ofNullable(boleto.getModeloBloqueto())
                .map(ModeloBoleto::getConvenio)
                .map(Convenio::getNumeroConvenio)
                .map(Integer::parseInt)
                .orElseThrow(() -> new EloValidationException("Convênio não encontrado no modelo de boleto!"));
    }

    /**
     * Interest type comes from the configured juros code and defaults to ISENTO. Interest starts
     * on the day after the due date, and the value, when configured, is the daily rate scaled to
     * two decimals.
     */
    private static JurosMoraType getJurosMora(final ParametroCNAB240 parametrosCNAB240Caixa, final XMLGregorianCalendar dataVencimentoFuturo) {
        final JurosMoraType jurosMora = new JurosMoraType();

        jurosMora.setTIPO(Optional.ofNullable(parametrosCNAB240Caixa.getCodigoJuros())
                .map(CNAB240CodigoJuros::getId_2)
                .map(codigoJuros -> TipoJurosMora.fromValue(codigoJuros).getDescricao())
                .orElse(TipoJurosMora.ISENTO.getDescricao()));

        jurosMora.setDATA(dataVencimentoFuturo);

        Optional.ofNullable(parametrosCNAB240Caixa.getValorJurosDiaTaxa())
                .ifPresent(valorJuros -> jurosMora.setVALOR(parametrosCNAB240Caixa.getValorJurosDiaTaxa().setScale(SCALE, RoundingMode.HALF_EVEN)));
        return jurosMora;
    }

    /**
     * The action defaults to DEVOLVER and switches to PROTESTAR only when the configured protest
     * code equals that action's code. Protesting uses the protest days. Otherwise the write-off
     * days are used, and they are forced to 0 when the boleto allows payment after the due date.
     */
    private static PosVencimentoType getPosVencimento(final ParametroCNAB240 parametrosCNAB240Caixa, final Boolean permitePagamentoAposVencimento) {
        final PosVencimentoType posVencimento = new PosVencimentoType();
        posVencimento.setACAO(AcaoPosVencimento.DEVOLVER.getDescricao());

        Optional.ofNullable(parametrosCNAB240Caixa.getCodigoProtesto())
                .map(CNAB240CodigoProtesto::getCodigo)
                .filter(AcaoPosVencimento.PROTESTAR.getCodigo()::equals)
                .ifPresent(codigoProtesto -> posVencimento.setACAO(AcaoPosVencimento.fromValue(codigoProtesto).getDescricao()));

        if (AcaoPosVencimento.PROTESTAR.getDescricao().equals(posVencimento.getACAO())) {
            Optional.ofNullable(parametrosCNAB240Caixa.getDiasProtesto())
                    .ifPresent(diasProtesto -> posVencimento.setNUMERODIAS(diasProtesto.shortValue()));
        } else {
            Optional.ofNullable(parametrosCNAB240Caixa.getDiasBaixaDevolucao())
                    .ifPresent(diasBaixaDevolucao -> posVencimento.setNUMERODIAS(diasBaixaDevolucao.shortValue()));

            if (permitePagamentoAposVencimento) {
                posVencimento.setNUMERODIAS(DIAS_BAIXA_MINIMA);
            }
        }
        return posVencimento;
    }

    /**
     * Returns null when there is no person or no person type. Only FISICA sets CPF and name, and
     * only JURIDICA sets CNPJ and company name; any other type gets just the address. The name is
     * cut to 40 characters before accents are stripped. The document number is parsed as a Long,
     * so leading zeros are dropped and non-digits throw.
     */
    private static PagadorType getPagador(final Bloqueto boleto) {
        final Pessoa pessoa = boleto.getPessoa();
        if (Objects.isNull(pessoa) || Objects.isNull(pessoa.getTipoPessoa())) {
            return null;
        }

        final PagadorType pagador = new PagadorType();

        final String nomePagador = StringUtils.stripAccents(Optional.ofNullable(pessoa.getNome())
                .map(nome -> StringUtils.substring(nome, 0, MAX_WIDTH_NOME_PAGADOR))
                .orElse(""));
        final Long cnpjCpf = Optional.ofNullable(pessoa.getCnpjCpfSemMascara()).map(Long::valueOf).orElse(null);

        if (pessoa.getTipoPessoa().equals(TipoPessoa.FISICA)) {
            pagador.setCPF(cnpjCpf);
            pagador.setNOME(nomePagador);
        }

        if (pessoa.getTipoPessoa().equals(TipoPessoa.JURIDICA)) {
            pagador.setCNPJ(cnpjCpf);
            pagador.setRAZAOSOCIAL(nomePagador);
        }

        pagador.setENDERECO(getEnderecoByPessoa(pessoa.getEnderecoPrincipal()));
        return pagador;
    }

    /**
     * Each address part is cleaned of punctuation and accents, then truncated. A missing part
     * becomes an empty string, while a missing CEP is simply left unset.
     */
    private static EnderecoType getEnderecoByPessoa(EnderecoPessoa endereco) {
        if (Objects.isNull(endereco)) return null;

        final EnderecoType enderecoPagador = new EnderecoType();

        // Optional.of is used because getLogradouro always returns a string. With every part
        // missing, " ,  " is reduced to three spaces.
        enderecoPagador.setLOGRADOURO(Optional.of(getLogradouro(endereco))
                .map(ManutecaoCobrancaBancariaCEFDTO::limpaCaracteres)
                .map(logradrouro -> StringUtils.substring(logradrouro, 0, MAX_WIDTH_LOGRADOURO))
                .orElse(""));

        enderecoPagador.setBAIRRO(Optional.ofNullable(endereco.getBairro())
                .map(Bairro::getDescricao)
                .map(ManutecaoCobrancaBancariaCEFDTO::limpaCaracteres)
                .map(nomeBairro -> StringUtils.substring(nomeBairro, 0, MAX_WIDTH_ENDERECO_PAGADOR))
                .orElse(""));

        enderecoPagador.setCIDADE(Optional.ofNullable(endereco.getCidade())
                .map(Cidade::getDescricao)
                .map(ManutecaoCobrancaBancariaCEFDTO::limpaCaracteres)
                .map(cidade -> StringUtils.substring(cidade, 0, MAX_WIDTH_ENDERECO_PAGADOR))
                .orElse(""));

        enderecoPagador.setUF(Optional.ofNullable(endereco.getUnidadeFederacao())
                .map(UnidadeFederacao::getUnidadeFederacao)
                .map(ManutecaoCobrancaBancariaCEFDTO::limpaCaracteres)
                .map(uf -> StringUtils.substring(uf, 0, MAX_WIDTH_UF_PAGADOR))
                .orElse(""));
        Optional.ofNullable(endereco.getCep())
                .ifPresent(cep -> enderecoPagador.setCEP(cep.intValue()));

        return enderecoPagador;
    }

    /**
     * A missing fine code is treated as 0. SEM_MULTA returns no fine block. Otherwise the fine
     * starts the day after the due date and takes the daily interest rate field: as a fixed VALOR
     * for VALOR_FIXO, or as a PERCENTUAL for any other code.
     */
    private static MultaType getMulta(final ParametroCNAB240 parametrosCNAB240Caixa, final XMLGregorianCalendar dataVencimentoFuturo) {
        final Long identificadorMulta = Optional.ofNullable(parametrosCNAB240Caixa.getCodigoMulta())
                .map(CNAB240CodigoMulta::getId_2)
                .orElse(0L);

        if (TipoMulta.SEM_MULTA.getCodigo().equals(identificadorMulta)) return null;
        final MultaType multa = new MultaType();
        multa.setDATA(dataVencimentoFuturo);

        final BigDecimal jurosDiaTaxa = Optional.ofNullable(parametrosCNAB240Caixa.getValorJurosDiaTaxa())
                .map(valorJuros -> valorJuros.setScale(SCALE, RoundingMode.HALF_EVEN))
                .orElse(null);
        if (TipoMulta.VALOR_FIXO.getCodigo().equals(identificadorMulta)) {
            multa.setVALOR(jurosDiaTaxa);
            return multa;
        }
        multa.setPERCENTUAL(jurosDiaTaxa);
        return multa;
    }

    /**
     * Fixed payment rules: divergent amounts are not accepted, one payment is allowed, and minimum
     * and maximum are both 0.00.
     */
    private static PagamentoType getPagamento() {
        final PagamentoType pagamento = new PagamentoType();

        pagamento.setTIPO(TipoPagamento.NAO_ACEITA_VALOR_DIVERGENTE.getValue());
        pagamento.setQUANTIDADEPERMITIDA(QUANTIDADE_PAGAMENTO_PERMITIDO);
        pagamento.setVALORMINIMO(BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_EVEN));
        pagamento.setVALORMAXIMO(BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_EVEN));

        return pagamento;
    }

    /**
     * Joins as "type description, number complement". For example "R", "Flores", 12 and "Apto 3"
     * give "R Flores, 12 Apto 3"; null parts become empty strings.
     */
    private static String getLogradouro(EnderecoPessoa endereco) {
        return String.format("%s%s%s%s%s%s%s",
                Optional.ofNullable(endereco.getLogradouro())
                        .map(Logradouro::getTipoLogradouro).
                        map(TipoLogradouro::getSigla)
                        .orElse(""),
                " ",
                Optional.ofNullable(endereco.getLogradouro())
                        .map(Logradouro::getDescricao)
                        .orElse(""),
                ", ",
                Objects.toString(endereco.getNumero(), ""),
                " ",
                Objects.toString(endereco.getComplemento(), "")
        );
    }

    /**
     * Prefixes the nosso número with the wallet modality and trims the result, so "14" plus
     * "000000000000123" gives the 17-character "14000000000000123"; the result is used by both the
     * hash and the título.
     */
    private static String getNossoNumeroByBoleto(final Bloqueto boleto) {
        return String.format("%s%s",
                Optional.ofNullable(boleto.getModalidadeCarteira())
                        .orElse(""),
                Optional.ofNullable(boleto.getNossoNumero())
                        .orElse("")).trim();
    }

    /**
     * Strips accents, then removes every character that is not a digit, word character or
     * whitespace, so "São Paulo-SP" becomes "Sao PauloSP"; underscores survive because \w includes
     * them.
     */
    private static String limpaCaracteres(final String valor) {
        return StringUtils.stripAccents(valor)
                .replaceAll("[^\\d\\w\\s]", "");
    }
}
