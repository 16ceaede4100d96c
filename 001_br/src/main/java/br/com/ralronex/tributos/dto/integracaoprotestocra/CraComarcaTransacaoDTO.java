/*
 * Builds one title record of the CRA protest remessa from a remessa item, the protest behind it,
 * the debtor's principal address and the entity's data, and maps each field to its tNN XML
 * attribute. The from factory walks protest, document, person and principal address through
 * Optionals, so a missing link at any step gives blank text or a default rather than an exception.
 * Private helpers sum the title value, pick the debtor document type, compose address lines, join
 * non-blank parts and strip non-digits. The caller supplies the running counters: the debtor
 * sequence within the title and the record sequence of the comarca.
 */
package br.com.ralronex.tributos.dto.integracaoprotestocra;

import static java.util.Objects.isNull;

import br.com.ralronex.core.enumerable.common.TipoPessoa;
import br.com.ralronex.tributos.domain.Bairro;
import br.com.ralronex.tributos.domain.Cidade;
import br.com.ralronex.tributos.domain.Documento;
import br.com.ralronex.tributos.domain.EnderecoPessoa;
import br.com.ralronex.tributos.domain.Pessoa;
import br.com.ralronex.tributos.domain.UnidadeFederacao;
import br.com.ralronex.tributos.domain.protesto.Protesto;
import br.com.ralronex.tributos.domain.protesto.ProtestoRemessaItem;
import br.com.ralronex.tributos.dto.EntidadeDTO;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.format.DateTimeFormatter;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

/**
 * Transaction record ({@code <tr t01=".." .. t52=".."/>}) of the CRA remessa XML: one title
 * (a CDA) and its debtor. The entity is both cedente and sacador; the debtor is the person of the
 * protested document. Fields reserved for the distribution service or the notary offices are
 * sent as zero or blank, as the layout asks.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@XmlAccessorType(XmlAccessType.FIELD)
public class CraComarcaTransacaoDTO {

    /**
     * Layout constants: record type 1, species CDA, currency code, acceptance "N", and the codes
     * that tell a CNPJ from a CPF in t24.
     */
    public static final String IDENTIFICACAO_REGISTRO = "1";
    public static final String ESPECIE_TITULO_CDA = "CDA";
    public static final String TIPO_MOEDA_REAL = "001";
    public static final String ACEITE_NAO = "N";
    public static final String TIPO_DOCUMENTO_CNPJ = "001";
    public static final String TIPO_DOCUMENTO_CPF = "002";
    /**
     * Sent in t36 on every record built by from.
     */
    public static final String DECLARACAO_IMAGEM = "I";
    public static final DateTimeFormatter FORMATO_DATA = DateTimeFormatter.ofPattern("ddMMyyyy");

    /**
     * ZERO fills numeric fields reserved for the notary office or the distributor; BRANCO fills
     * the text ones.
     */
    private static final String ZERO = "0";
    private static final String BRANCO = "";

    @XmlAttribute(name = "t01")
    private String identificacaoRegistro;

    @XmlAttribute(name = "t02")
    private String codApresentante;

    @XmlAttribute(name = "t03")
    private String codigoCedente;

    @XmlAttribute(name = "t04")
    private String nomeCedente;

    @XmlAttribute(name = "t05")
    private String nomeSacador;

    @XmlAttribute(name = "t06")
    private String documentoSacador;

    @XmlAttribute(name = "t07")
    private String enderecoSacador;

    @XmlAttribute(name = "t08")
    private String cepSacador;

    @XmlAttribute(name = "t09")
    private String cidadeSacador;

    @XmlAttribute(name = "t10")
    private String ufSacador;

    /** The remessa item id, the same value the title query sends as nosso número. */
    @XmlAttribute(name = "t11")
    private String nossoNumero;

    @XmlAttribute(name = "t12")
    private String especieTitulo;

    /** Exercise of the document followed by its number, e.g. 2023 and 15 give "202315". */
    @XmlAttribute(name = "t13")
    private String numTitulo;

    @XmlAttribute(name = "t14")
    private String dataEmissaoTitulo;

    @XmlAttribute(name = "t15")
    private String dataVencimentoTitulo;

    @XmlAttribute(name = "t16")
    private String tipoMoeda;

    @XmlAttribute(name = "t17")
    private BigDecimal valorTitulo;

    @XmlAttribute(name = "t18")
    private BigDecimal saldoTitulo;

    @XmlAttribute(name = "t19")
    private String pracaPagamento;

    @XmlAttribute(name = "t20")
    private String tipoEndosso;

    @XmlAttribute(name = "t21")
    private String informacaoAceite;

    /**
     * Holds the sequence of this debtor within the same title, as passed by the caller.
     */
    @XmlAttribute(name = "t22")
    private Long numeroControleDevedor;

    @XmlAttribute(name = "t23")
    private String nomeDevedor;

    /**
     * Either TIPO_DOCUMENTO_CNPJ or TIPO_DOCUMENTO_CPF, chosen by getTipoDocumento.
     */
    @XmlAttribute(name = "t24")
    private String tipoDocumentoDevedor;

    /**
     * Digits only, zero-padded to 14 characters.
     */
    @XmlAttribute(name = "t25")
    private String documentoDevedor;

    @XmlAttribute(name = "t26")
    private String rgDevedor;

    @XmlAttribute(name = "t27")
    private String enderecoDevedor;

    @XmlAttribute(name = "t28")
    private String cepDevedor;

    @XmlAttribute(name = "t29")
    private String cidadeDevedor;

    @XmlAttribute(name = "t30")
    private String ufDevedor;

    @XmlAttribute(name = "t31")
    private String codigoCartorio;

    @XmlAttribute(name = "t32")
    private String protocoloCartorio;

    @XmlAttribute(name = "t33")
    private String tipoOcorrencia;

    @XmlAttribute(name = "t34")
    private String dataProtocolo;

    @XmlAttribute(name = "t35")
    private String valorCustasCartorio;

    @XmlAttribute(name = "t36")
    private String declaracaoPortador;

    @XmlAttribute(name = "t37")
    private String dataOcorrencia;

    @XmlAttribute(name = "t38")
    private String codigoIrregularidade;

    @XmlAttribute(name = "t39")
    private String bairroDevedor;

    @XmlAttribute(name = "t40")
    private String valorCustasDistribuidor;

    @XmlAttribute(name = "t41")
    private String registroDistribuicao;

    @XmlAttribute(name = "t42")
    private String valorGravacaoEletronica;

    @XmlAttribute(name = "t43")
    private String numeroOperacaoBanco;

    @XmlAttribute(name = "t44")
    private String numeroContratoBanco;

    @XmlAttribute(name = "t45")
    private String numeroParcelaContrato;

    @XmlAttribute(name = "t46")
    private String tipoLetraCambio;

    @XmlAttribute(name = "t47")
    private String complementoIrregularidade;

    @XmlAttribute(name = "t48")
    private String protestoFalencia;

    @XmlAttribute(name = "t49")
    private String instrumentoProtesto;

    @XmlAttribute(name = "t50")
    private String valorDemaisDespesas;

    /** Documents zipped and Base64 encoded. */
    @XmlAttribute(name = "t51")
    private String imagemDocumentos;

    /**
     * Record sequence within the comarca, passed by the caller.
     */
    @XmlAttribute(name = "t52")
    private Long sequencialRegistro;

    /**
     * Builds the transaction of one remessa item. The title value is the sum of the protested
     * items (value, interest, fine and correction), the same amount sent as balance.
     */
    public static CraComarcaTransacaoDTO from(ProtestoRemessaItem protestoRemessaItem, String imagemDocumentos, String codApresentante,
                                              String pracaPagamento, EntidadeDTO entidadeDTO, String dataVencimentoTitulo,
                                              long sequencialDevedoresNoMesmoTitulo, long sequencialRegistro) {
        // protesto may be null; each Optional step is then empty, and the document, debtor and
        // address fields fall back to blank.
        Protesto protesto = protestoRemessaItem.getProtesto();
        Optional<Documento> documento = Optional.ofNullable(protesto).map(Protesto::getDocumento);
        Optional<Pessoa> devedor = documento.map(Documento::getPessoa);
        Optional<EnderecoPessoa> endereco = devedor.map(Pessoa::getEnderecoPrincipal);
        // Computed once because the same amount is sent as both value (t17) and balance (t18).
        BigDecimal valorTitulo = getValorTitulo(protesto);
        // Digits of the entity CNPJ, or "" when it is null. It is used both as the cedente code
        // and as the sacador document.
        String cnpjEntidade = somenteDigitos(entidadeDTO.getCnpj());

        // CEPs are zero-padded to eight digits. The issue date comes from the document, then from
        // the protest, else blank. With no debtor the document type defaults to CPF. The debtor
        // document is stripped to digits and padded to 14, so "123.456.789-01" becomes
        // "00012345678901". The debtor's state comes from the address, falling back to its city.
        return CraComarcaTransacaoDTO.builder()
                .identificacaoRegistro(IDENTIFICACAO_REGISTRO)
                .codApresentante(codApresentante)
                .codigoCedente(cnpjEntidade)
                .nomeCedente(entidadeDTO.getNome())
                .nomeSacador(entidadeDTO.getNome())
                .documentoSacador(cnpjEntidade)
                .enderecoSacador(juntar(entidadeDTO.getLogradouro(), entidadeDTO.getNumero()))
                .cepSacador(Optional.ofNullable(entidadeDTO.getCep()).map(cep -> StringUtils.leftPad(cep.toString(), 8, '0')).orElse(BRANCO))
                .cidadeSacador(StringUtils.defaultString(entidadeDTO.getCidade()))
                .ufSacador(StringUtils.defaultString(entidadeDTO.getUnidadeFederacao()))
                .nossoNumero(Objects.toString(protestoRemessaItem.getId(), BRANCO))
                .especieTitulo(ESPECIE_TITULO_CDA)
                .numTitulo(String.format("%s%s", protestoRemessaItem.getExercicioDocumento(), protestoRemessaItem.getDocumento()))
                .dataEmissaoTitulo(documento.map(Documento::getDataEmissao)
                        .or(() -> Optional.ofNullable(protesto).map(Protesto::getDataEmissao))
                        .map(data -> data.format(FORMATO_DATA))
                        .orElse(BRANCO))
                .dataVencimentoTitulo(dataVencimentoTitulo)
                .tipoMoeda(TIPO_MOEDA_REAL)
                .valorTitulo(valorTitulo)
                .saldoTitulo(valorTitulo)
                .pracaPagamento(pracaPagamento)
                .tipoEndosso(BRANCO)
                .informacaoAceite(ACEITE_NAO)
                .numeroControleDevedor(sequencialDevedoresNoMesmoTitulo)
                .nomeDevedor(devedor.map(Pessoa::getNome).orElse(BRANCO))
                .tipoDocumentoDevedor(devedor.map(CraComarcaTransacaoDTO::getTipoDocumento).orElse(TIPO_DOCUMENTO_CPF))
                .documentoDevedor(StringUtils.leftPad(somenteDigitos(devedor.map(Pessoa::getCnpjCpf).orElse(BRANCO)), 14, '0'))
                .rgDevedor(BRANCO)
                .enderecoDevedor(endereco.map(CraComarcaTransacaoDTO::getDescricaoEndereco).orElse(BRANCO))
                .cepDevedor(endereco.map(EnderecoPessoa::getCep).map(cep -> StringUtils.leftPad(cep.toString(), 8, '0')).orElse(BRANCO))
                .cidadeDevedor(endereco.map(EnderecoPessoa::getCidade).map(Cidade::getDescricao).orElse(BRANCO))
                .ufDevedor(endereco.map(CraComarcaTransacaoDTO::getUf).orElse(BRANCO))
                .codigoCartorio(ZERO)
                .protocoloCartorio(ZERO)
                .tipoOcorrencia(BRANCO)
                .dataProtocolo(ZERO)
                .valorCustasCartorio(ZERO)
                .declaracaoPortador(DECLARACAO_IMAGEM)
                .dataOcorrencia(ZERO)
                .codigoIrregularidade(BRANCO)
                .bairroDevedor(endereco.map(EnderecoPessoa::getBairro).map(Bairro::getDescricao).orElse(BRANCO))
                .valorCustasDistribuidor(ZERO)
                .registroDistribuicao(ZERO)
                .valorGravacaoEletronica(ZERO)
                .numeroOperacaoBanco(ZERO)
                .numeroContratoBanco(ZERO)
                .numeroParcelaContrato(ZERO)
                .tipoLetraCambio(ZERO)
                .complementoIrregularidade(BRANCO)
                .protestoFalencia(BRANCO)
                .instrumentoProtesto(BRANCO)
                .valorDemaisDespesas(ZERO)
                .imagemDocumentos(imagemDocumentos)
                .sequencialRegistro(sequencialRegistro)
                .build();
    }

    /**
     * Adds value, interest, fine and correction of every protest item, skipping null parts, and
     * rounds to two decimals half-even. Example: items (100.00, 1.50, null, 2.005) and (50, null,
     * 1, null) sum to 154.505, which rounds to 154.50.
     */
    private static BigDecimal getValorTitulo(Protesto protesto) {
        // With no protest or no item list, the title is worth 0.00.
        if (isNull(protesto) || isNull(protesto.getProtestoItems())) {
            return BigDecimal.ZERO.setScale(2, RoundingMode.HALF_EVEN);
        }
        return protesto.getProtestoItems().stream()
                .flatMap(item -> Stream.of(item.getValor(), item.getValorJuros(), item.getValorMulta(), item.getValorCorrecao()))
                .filter(Objects::nonNull)
                .reduce(BigDecimal.ZERO, BigDecimal::add)
                .setScale(2, RoundingMode.HALF_EVEN);
    }

    /**
     * Only called through Optional.map, so pessoa is non-null here.
     */
    private static String getTipoDocumento(Pessoa pessoa) {
        // A legal person is always sent as CNPJ, whatever its stored document.
        if (TipoPessoa.JURIDICA.equals(pessoa.getTipoPessoa())) {
            return TIPO_DOCUMENTO_CNPJ;
        }
        // When the person type is unknown, more than eleven digits means a CNPJ. For example,
        // "12.345.678/0001-90" has 14 digits. Everything else, including a natural person, is sent
        // as CPF.
        if (isNull(pessoa.getTipoPessoa()) && somenteDigitos(pessoa.getCnpjCpf()).length() > 11) {
            return TIPO_DOCUMENTO_CNPJ;
        }
        return TIPO_DOCUMENTO_CPF;
    }

    /**
     * Street type and street name are joined first, then the number and the complement. Blank
     * parts are dropped, so "Rua", "Sete", "10" and a null complement give "Rua Sete 10".
     */
    private static String getDescricaoEndereco(EnderecoPessoa endereco) {
        String logradouro = Optional.ofNullable(endereco.getLogradouro())
                .map(l -> juntar(l.getTipoLogradouroDescricao(), l.getDescricao()))
                .orElse(BRANCO);
        return juntar(logradouro, endereco.getNumero(), endereco.getComplemento());
    }

    /**
     * Prefers the address's own federation unit and falls back to the city's state. Blank when
     * neither exists.
     */
    private static String getUf(EnderecoPessoa endereco) {
        return Optional.ofNullable(endereco.getUnidadeFederacao())
                .map(UnidadeFederacao::getUnidadeFederacao)
                .or(() -> Optional.ofNullable(endereco.getCidade()).map(Cidade::getUnidadeFederacao))
                .orElse(BRANCO);
    }

    /**
     * Drops null and blank parts, trims the rest and joins them with single spaces. If every part
     * is blank the result is "".
     */
    private static String juntar(String... partes) {
        return Stream.of(partes)
                .filter(StringUtils::isNotBlank)
                .map(String::trim)
                .collect(Collectors.joining(" "));
    }

    /**
     * Null becomes "" before every non-digit is removed, so "12.345.678/0001-90" gives
     * "12345678000190".
     */
    private static String somenteDigitos(String valor) {
        return StringUtils.defaultString(valor).replaceAll("\\D", "");
    }

}
