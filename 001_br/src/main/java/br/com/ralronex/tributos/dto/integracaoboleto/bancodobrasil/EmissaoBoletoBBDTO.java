/*
 * Builds the JSON body for registering a boleto in the Banco do Brasil collection API, from a
 * Bloqueto and an optional ParametroCNAB240. The static from copies the convênio, carteira, dates,
 * amount, title numbers, Pix flag and payer. Only when CNAB parameters exist does it also fill
 * acceptance, title kind, abatement, protest days, message and the nested Desconto, JurosMora and
 * Multa blocks. Without them it sends "N" and kind 99. Each nested from reads one code from the
 * parameters and puts the configured amount in either the value or the percentage field. Null
 * fields are left out by NON_NULL, so any block or field that stays null is not sent.
 */
package br.com.ralronex.tributos.dto.integracaoboleto.bancodobrasil;

import br.com.ralronex.core.enumerable.common.TipoPessoa;
import br.com.ralronex.tributos.domain.Bloqueto;
import br.com.ralronex.tributos.domain.Cidade;
import br.com.ralronex.tributos.domain.ContatoPessoa;
import br.com.ralronex.tributos.domain.Convenio;
import br.com.ralronex.tributos.domain.EnderecoPessoa;
import br.com.ralronex.tributos.domain.Pessoa;
import br.com.ralronex.tributos.domain.cnab240.CNAB240CodigoEspecieTitulo;
import br.com.ralronex.tributos.domain.cnab240.ParametroCNAB240;
import br.com.ralronex.tributos.dto.integracaoboleto.sicredi.EmissaoBoletoSicrediDTO;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Objects;
import java.util.Optional;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

/**
 * Registration of a boleto in the Cobranças API of Banco do Brasil. Dates go as dd.MM.yyyy; the
 * title number of the client is "000" followed by the 17 digits of the nosso número (convênio of
 * 7 positions). Pix is requested when the convênio uses Pix.
 */
@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class EmissaoBoletoBBDTO {

    /**
     * Every date in this body and its nested blocks goes through formata with this pattern, with
     * dots as separators.
     */
    private static final DateTimeFormatter FORMATO_DATA = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    /**
     * The codes 1 and 2 are compared with the Long codes read from the CNAB parameters, and the
     * matching code is then sent as the int tipo of its block, so the local and remote numbering
     * must agree.
     */
    private static final Long CODIGO_JUROS_VALOR_DIA = 1L;
    private static final Long CODIGO_JUROS_TAXA_MENSAL = 2L;
    private static final Long CODIGO_MULTA_VALOR = 1L;
    private static final Long CODIGO_MULTA_PERCENTUAL = 2L;
    private static final Long CODIGO_DESCONTO_VALOR = 1L;
    private static final Long CODIGO_DESCONTO_PERCENTUAL = 2L;
    /**
     * Compared with the id_2 of the configured aceite; a match gives codigoAceite "A", and any
     * other value gives "N".
     */
    private static final Long ACEITE = 1L;
    /**
     * Sent when no especie is configured or when there are no CNAB parameters at all.
     */
    private static final Integer TIPO_TITULO_OUTROS = 99;

    private Long numeroConvenio;
    private Integer numeroCarteira;
    private Integer numeroVariacaoCarteira;
    /**
     * from never changes this default, so every body built here carries modality 1.
     */
    private Integer codigoModalidade = 1;
    private String dataEmissao;
    private String dataVencimento;
    private BigDecimal valorOriginal;
    private BigDecimal valorAbatimento;
    private Integer quantidadeDiasProtesto;
    private String indicadorAceiteTituloVencido;
    private Integer numeroDiasLimiteRecebimento;
    private String codigoAceite;
    private Integer codigoTipoTitulo;
    private String descricaoTipoTitulo;
    /**
     * from never changes this default, so partial payment is always refused.
     */
    private String indicadorPermissaoRecebimentoParcial = "N";
    private String numeroTituloBeneficiario;
    private String numeroTituloCliente;
    private String mensagemBloquetoOcorrencia;
    private Desconto desconto;
    private JurosMora jurosMora;
    private Multa multa;
    private Pagador pagador;
    private String indicadorPix;

    /**
     * The bloqueto must have a model with a convênio, a numeric convênio number and a non-null
     * amount. The CNAB parameters may be null.
     */
    public static EmissaoBoletoBBDTO from(Bloqueto boleto, ParametroCNAB240 parametroCNAB240) {
        final Convenio convenio = boleto.getModeloBloqueto().getConvenio();
        final EmissaoBoletoBBDTO dto = new EmissaoBoletoBBDTO();
        // The number is trimmed before parsing, and text that is not numeric makes Long.valueOf
        // throw.
        dto.setNumeroConvenio(Long.valueOf(convenio.getNumeroConvenio().trim()));
        // The carteira is split on "-", "/" or ".", e.g. "17-019" gives ["17", "019"]. A null
        // carteira becomes "", which splits into [""] and leaves both numbers null.
        final String[] carteira = StringUtils.defaultString(convenio.getCarteira()).split("[-/.]");
        dto.setNumeroCarteira(StringUtils.isNumeric(carteira[0]) && !carteira[0].isEmpty() ? Integer.valueOf(carteira[0]) : null);
        // The variation is taken only when a second part exists and is numeric. Integer parsing
        // drops leading zeros, so "019" gives 19.
        dto.setNumeroVariacaoCarteira(carteira.length > 1 && StringUtils.isNumeric(carteira[1]) ? Integer.valueOf(carteira[1]) : null);
        // A bloqueto without an emission date is sent as emitted today.
        dto.setDataEmissao(formata(Optional.ofNullable(boleto.getDataEmissao()).orElse(LocalDate.now())));
        dto.setDataVencimento(formata(boleto.getDataVencimento()));
        // Rounds half-even to cents, so 10.005 gives 10.00 and 10.015 gives 10.02.
        dto.setValorOriginal(boleto.getValorBloqueto().setScale(2, RoundingMode.HALF_EVEN));
        // Bloqueto and exercise are separated by a slash, e.g. 123 and 7 give "123/7".
        dto.setNumeroTituloBeneficiario(String.format("%d/%d", boleto.getBloqueto(), boleto.getExercicioBloqueto()));
        dto.setNumeroTituloCliente(numeroTituloCliente(convenio, boleto.getNossoNumero()));
        // A null flag counts as false, so only an explicit TRUE asks for Pix.
        dto.setIndicadorPix(Boolean.TRUE.equals(convenio.getUtilizaPix()) ? "S" : "N");
        dto.setPagador(Pagador.from(boleto.getPessoa()));

        // When late payment is allowed, the receiving limit is the return-and-write-off days from
        // the parameters. It becomes 0 when the parameters or that value are null.
        if (boleto.permitePagamentoAposVencimento()) {
            dto.setIndicadorAceiteTituloVencido("S");
            dto.setNumeroDiasLimiteRecebimento(Optional.ofNullable(parametroCNAB240)
                    .map(ParametroCNAB240::getDiasBaixaDevolucao).map(Long::intValue).orElse(0));
        } else {
            // The day limit stays null here and is omitted from the JSON.
            dto.setIndicadorAceiteTituloVencido("N");
        }

        if (Objects.nonNull(parametroCNAB240)) {
            // An absent aceite yields "N", the same as a non-matching one.
            dto.setCodigoAceite(Optional.ofNullable(parametroCNAB240.getAceite())
                    .map(aceite -> ACEITE.equals(aceite.getId_2()) ? "A" : "N").orElse("N"));
            // A title kind is derived from the especie's numeric code, and 99 is used when no
            // especie is configured.
            dto.setCodigoTipoTitulo(Optional.ofNullable(parametroCNAB240.getIdEspecieTitulo())
                    .map(CNAB240CodigoEspecieTitulo::getEspecieTitulo).map(Long::intValue).orElse(TIPO_TITULO_OUTROS));
            // The description comes from the same especie. It stays null, and so is omitted, when
            // no especie is set.
            dto.setDescricaoTipoTitulo(Optional.ofNullable(parametroCNAB240.getIdEspecieTitulo())
                    .map(CNAB240CodigoEspecieTitulo::getIdEspecie).orElse(null));
            dto.setValorAbatimento(parametroCNAB240.getValorAbatimento());
            // Protest days are sent only when positive. Zero or null leaves the field null and out
            // of the body.
            if (Optional.ofNullable(parametroCNAB240.getDiasProtesto()).orElse(0L) > 0) {
                dto.setQuantidadeDiasProtesto(parametroCNAB240.getDiasProtesto().intValue());
            }
            // Both messages are joined with a space, with nulls treated as empty. normalizeSpace
            // collapses and trims the spaces, and trimToNull drops the field when both are empty,
            // e.g. "Pagar ate" and null give "Pagar ate".
            dto.setMensagemBloquetoOcorrencia(StringUtils.trimToNull(StringUtils.normalizeSpace(String.join(" ",
                    StringUtils.defaultString(parametroCNAB240.getMensagem1()),
                    StringUtils.defaultString(parametroCNAB240.getMensagem2())))));
            // Desconto.from can return null, which omits the block. JurosMora and Multa always
            // return an object, with tipo 0 when not configured.
            dto.setDesconto(Desconto.from(parametroCNAB240, boleto.getDataVencimento()));
            dto.setJurosMora(JurosMora.from(parametroCNAB240));
            dto.setMulta(Multa.from(parametroCNAB240, boleto.getDataVencimento()));
        } else {
            // Without parameters, acceptance and title kind still get defaults, and every optional
            // block stays null.
            dto.setCodigoAceite("N");
            dto.setCodigoTipoTitulo(TIPO_TITULO_OUTROS);
        }
        return dto;
    }

    /**
     * "000" plus the nosso número when it has the 17 digits of a 7-position convênio; otherwise the
     * convênio padded to 7 and the nosso número padded to 10.
     */
    private static String numeroTituloCliente(Convenio convenio, String nossoNumero) {
        // A null nosso número becomes "", so it falls into the padded branch below.
        final String numero = StringUtils.defaultString(nossoNumero);
        // A 17-digit nosso número already carries the 7-digit convênio, so "000" makes it 20
        // characters.
        if (numero.length() == 17) {
            return "000" + numero;
        }
        // Builds 20 characters from short inputs, e.g. convênio "1234567" and "42" give "000" +
        // "1234567" + "0000000042". leftPad never truncates, so longer inputs give a longer
        // string.
        return "000" + StringUtils.leftPad(convenio.getNumeroConvenio().trim(), 7, "0") + StringUtils.leftPad(numero, 10, "0");
    }

    private static String formata(LocalDate data) {
        // A null date stays null, so the field is omitted from the JSON.
        return Objects.isNull(data) ? null : data.format(FORMATO_DATA);
    }

    /**
     * tipo 0 none, 1 fixed value until the date, 2 percentage until the date.
     */
    @Data
    @NoArgsConstructor
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class Desconto {
        private Integer tipo;
        private String dataExpiracao;
        private BigDecimal porcentagem;
        private BigDecimal valor;

        /**
         * Returns null, leaving the block out, unless the discount code is 1 or 2 and an amount is
         * set. Here the code comes from getCodigo, while juros and multa read id_2.
         */
        static Desconto from(ParametroCNAB240 parametro, LocalDate vencimento) {
            final Long codigo = Optional.ofNullable(parametro.getCodigoDesconto()).map(c -> c.getCodigo()).orElse(null);
            if (!(CODIGO_DESCONTO_VALOR.equals(codigo) || CODIGO_DESCONTO_PERCENTUAL.equals(codigo))
                    || Objects.isNull(parametro.getValorPercentualDesconto())) {
                return null;
            }
            final Desconto desconto = new Desconto();
            desconto.setTipo(codigo.intValue());
            // The discount holds until the due date of the boleto.
            desconto.setDataExpiracao(formata(vencimento));
            // One parameter field feeds both cases; code 1 puts it in valor, and code 2 puts it in
            // porcentagem.
            if (CODIGO_DESCONTO_VALOR.equals(codigo)) {
                desconto.setValor(parametro.getValorPercentualDesconto());
            } else {
                desconto.setPorcentagem(parametro.getValorPercentualDesconto());
            }
            return desconto;
        }
    }

    /**
     * tipo 0 exempt, 1 value per day, 2 monthly rate.
     */
    @Data
    @NoArgsConstructor
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class JurosMora {
        private Integer tipo;
        private BigDecimal porcentagem;
        private BigDecimal valor;

        /**
         * The code is the id_2 of the juros setting. An unknown code or missing amount still
         * returns an object, with tipo 0.
         */
        static JurosMora from(ParametroCNAB240 parametro) {
            final Long codigo = Optional.ofNullable(parametro.getCodigoJuros()).map(c -> c.getId_2()).orElse(null);
            final JurosMora juros = new JurosMora();
            if (!(CODIGO_JUROS_VALOR_DIA.equals(codigo) || CODIGO_JUROS_TAXA_MENSAL.equals(codigo))
                    || Objects.isNull(parametro.getValorJurosDiaTaxa())) {
                juros.setTipo(0);
                return juros;
            }
            juros.setTipo(codigo.intValue());
            // Code 1 puts the amount in valor as a daily value, and code 2 puts it in porcentagem
            // as a monthly rate.
            if (CODIGO_JUROS_VALOR_DIA.equals(codigo)) {
                juros.setValor(parametro.getValorJurosDiaTaxa());
            } else {
                juros.setPorcentagem(parametro.getValorJurosDiaTaxa());
            }
            return juros;
        }
    }

    /**
     * tipo 0 none, 1 fixed value, 2 percentage, charged from the day after the due date.
     */
    @Data
    @NoArgsConstructor
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class Multa {
        private Integer tipo;
        private String data;
        private BigDecimal porcentagem;
        private BigDecimal valor;

        /**
         * The code is the id_2 of the multa setting. An unknown code or missing amount returns
         * tipo 0 with no date or amount.
         */
        static Multa from(ParametroCNAB240 parametro, LocalDate vencimento) {
            final Long codigo = Optional.ofNullable(parametro.getCodigoMulta()).map(c -> c.getId_2()).orElse(null);
            final Multa multa = new Multa();
            if (!(CODIGO_MULTA_VALOR.equals(codigo) || CODIGO_MULTA_PERCENTUAL.equals(codigo))
                    || Objects.isNull(parametro.getValorPercentualMulta())) {
                multa.setTipo(0);
                return multa;
            }
            multa.setTipo(codigo.intValue());
            // The fine starts on the day after the due date, e.g. due on day 10 gives day 11. A
            // null due date leaves the field null.
            multa.setData(Objects.isNull(vencimento) ? null : formata(vencimento.plusDays(1)));
            if (CODIGO_MULTA_VALOR.equals(codigo)) {
                multa.setValor(parametro.getValorPercentualMulta());
            } else {
                multa.setPorcentagem(parametro.getValorPercentualMulta());
            }
            return multa;
        }
    }

    /**
     * tipoInscricao 1 CPF, 2 CNPJ.
     */
    @Data
    @NoArgsConstructor
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class Pagador {
        private Integer tipoInscricao;
        private Long numeroInscricao;
        private String nome;
        private String endereco;
        private Integer cep;
        private String cidade;
        private String bairro;
        private String uf;
        private String telefone;
        private String email;

        static Pagador from(Pessoa pessoa) {
            final Pagador pagador = new Pagador();
            // Any type other than JURIDICA, null included, is sent as 1.
            pagador.setTipoInscricao(TipoPessoa.JURIDICA.equals(pessoa.getTipoPessoa()) ? 2 : 1);
            // Keeps only the digits, e.g. "123.456.789-09" gives 12345678909. As a Long it loses
            // leading zeros, and an empty result sends no number.
            final String documento = StringUtils.defaultString(pessoa.getCnpjCpfSemMascara()).replaceAll("[^0-9]", "");
            pagador.setNumeroInscricao(documento.isEmpty() ? null : Long.valueOf(documento));
            // Names are cut to 60 characters; a null name stays null.
            pagador.setNome(StringUtils.substring(pessoa.getNome(), 0, 60));
            final EnderecoPessoa endereco = pessoa.getEnderecoPrincipal();
            if (Objects.nonNull(endereco)) {
                // Address fields are filled only when a main address exists; the street line
                // reuses the Sicredi formatting.
                pagador.setEndereco(EmissaoBoletoSicrediDTO.loadEndereco(endereco));
                // The CEP is sent as an int, so leading zeros are not kept.
                pagador.setCep(Optional.ofNullable(endereco.getCep()).map(Long::intValue).orElse(null));
                pagador.setCidade(Optional.ofNullable(endereco.getCidade()).map(Cidade::getDescricao).orElse(null));
                pagador.setUf(Optional.ofNullable(endereco.getCidade()).map(Cidade::getUnidadeFederacao).orElse(null));
                pagador.setBairro(Optional.ofNullable(endereco.getBairro()).map(bairro -> bairro.getDescricao()).orElse(null));
            }
            final ContatoPessoa contato = pessoa.getContatoPrincipal();
            if (Objects.nonNull(contato)) {
                // The mobile number is used unless it is blank, with the home number as the
                // fallback, which may itself be null.
                pagador.setTelefone(Optional.ofNullable(contato.getTelefoneCelular())
                        .filter(StringUtils::isNotBlank)
                        .orElse(contato.getTelefoneResidencial()));
                pagador.setEmail(contato.getEmail());
            }
            return pagador;
        }
    }
}
