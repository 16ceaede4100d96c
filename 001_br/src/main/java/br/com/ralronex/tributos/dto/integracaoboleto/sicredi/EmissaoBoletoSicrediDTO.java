/*
 * Builds the flat payload for a Sicredi boleto emission from a Bloqueto, the Pessoa it charges,
 * the Convenio of its model and optional CNAB240 parameters. The static from method reads these
 * objects and fills the fields through setters. Several setters are hand-written to convert domain
 * types: dates become dd/MM/yyyy strings, TipoPessoa becomes "1" or "2", discount and interest
 * codes become "A" or "B", and telephones are reduced to digits. Static helpers truncate and pad
 * the address, CEP and telephone, and Lombok supplies the accessors and the no-arg constructor.
 */
package br.com.ralronex.tributos.dto.integracaoboleto.sicredi;

import br.com.ralronex.core.enumerable.common.TipoPessoa;
import br.com.ralronex.tributos.domain.Bloqueto;
import br.com.ralronex.tributos.domain.ContatoPessoa;
import br.com.ralronex.tributos.domain.Convenio;
import br.com.ralronex.tributos.domain.EnderecoPessoa;
import br.com.ralronex.tributos.domain.Entidade;
import br.com.ralronex.tributos.domain.Logradouro;
import br.com.ralronex.tributos.domain.Pessoa;
import br.com.ralronex.tributos.domain.cnab240.CNAB240CodigoDesconto;
import br.com.ralronex.tributos.domain.cnab240.CNAB240CodigoEspecieTitulo;
import br.com.ralronex.tributos.domain.cnab240.CNAB240CodigoJuros;
import br.com.ralronex.tributos.domain.cnab240.ParametroCNAB240;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Objects;
import java.util.Optional;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.lang.StringUtils;

@Data
@NoArgsConstructor
public class EmissaoBoletoSicrediDTO {

    /**
     * Codes written into tipoDesconto and tipoJuros: "A" for a fixed amount and "B" for a
     * percentage.
     */
    private static String TIPO_VALOR = "A";
    private static String TIPO_PERCENTUAL = "B";

    /**
     * Codes compared against the CNAB240 parameter codes: 1 means a fixed amount and 2 a
     * percentage, for discount, interest and fine alike.
     */
    public static Long TIPO_DESCONTO_VALOR_FIXO = 1L;

    public static Long TIPO_DESCONTO_PERCENTUAL = 2L;

    public static Long TIPO_JUROS_VALOR_FIXO = 1L;

    public static Long TIPO_JUROS_PERCENTUAL = 2L;

    public static Long TIPO_MULTA_VALOR_FIXO = 1L;

    public static Long TIPO_MULTA_PERCENTUAL = 2L;

    /**
     * An email longer than this is dropped entirely rather than truncated.
     */
    private static final int QUANTIDADE_MAXIMA_CARACTERES_EMAIL_SICREDI = 40;

    private String agencia;

    private String posto;

    private String cedente;

    private String nossoNumero;

    private String codigoPagador;

    private String tipoPessoa;

    private String cpfCnpj;

    private String nome;

    private String endereco;

    private String cidade;

    private String uf;

    private String cep;

    private String telefone;

    private String email;

    private String especieDocumento;

    private String codigoSacadorAvalista;

    private String seuNumero;

    private String dataVencimento;

    private BigDecimal valor;

    private String tipoDesconto;

    private BigDecimal valorDesconto1;

    private String dataDesconto1;

    private BigDecimal valorDesconto2;

    private String dataDesconto2;

    private BigDecimal valorDesconto3;

    private String dataDesconto3;

    private String tipoJuros;

    private BigDecimal juros;

    private BigDecimal multas;

    private BigDecimal descontoAntecipado;

    private String informativo;

    private String mensagem;

    private String codigoMensagem;

    /**
     * Expects a boleto whose model, convenio, bank account, agency, pessoa, pessoa id and due date
     * are all present, because they are dereferenced or formatted without null checks.
     */
    public static EmissaoBoletoSicrediDTO from(Bloqueto boleto, ParametroCNAB240 parametrosCNAB240Sicredi, Entidade entidade) {
        Convenio convenio = boleto.getModeloBloqueto().getConvenio();
        Pessoa pessoa = boleto.getPessoa();
        EnderecoPessoa endereco = pessoa.getEnderecoPrincipal();
        String email = Optional.ofNullable(pessoa.getContatoPrincipal()).map(ContatoPessoa::getEmail).orElse(null);
        EmissaoBoletoSicrediDTO dto = new EmissaoBoletoSicrediDTO();
        // Pads the agency with zeros to four characters, so "123" becomes "0123"; a longer value
        // is not shortened.
        dto.setAgencia(StringUtils.leftPad(convenio.getContaBancaria().getAgencia().getAgencia(), 4, "0"));
        dto.setPosto(convenio.getCodigoPosto());
        dto.setCedente(convenio.getCodigoCedente());
        dto.setCodigoPagador(null);
        dto.setNossoNumero(boleto.getNossoNumero());
        dto.setTipoPessoa(pessoa.getTipoPessoa());
        dto.setCpfCnpj(pessoa.getCnpjCpfSemMascara());
        // Keeps only the first 40 characters of the name; a null name stays null.
        dto.setNome(StringUtils.substring(pessoa.getNome(), 0, 40));
        // Without a main address, endereco, cep, cidade and uf remain null.
        if (Objects.nonNull(endereco)) {
            dto.setEndereco(loadEndereco(endereco));
            dto.setCep(loadCep(endereco));
            dto.setCidade(StringUtils.substring(endereco.getCidade().getDescricao(), 0, 25));
            dto.setUf(endereco.getCidade().getUnidadeFederacao());
        }
        dto.setTelefone(loadTelefone(pessoa, entidade));
        // For example, a 41-character address leaves email null, while a 40-character one is kept.
        if (StringUtils.isNotEmpty(email) && email.length() <= QUANTIDADE_MAXIMA_CARACTERES_EMAIL_SICREDI) {
            dto.setEmail(email);
        }
        dto.setCodigoSacadorAvalista(null);
        // seuNumero carries the pessoa's id, not a boleto number.
        dto.setSeuNumero(boleto.getPessoa().getId().toString());
        dto.setDataVencimento(boleto.getDataVencimento());
        dto.setValor(boleto.getValorBloqueto());
        // When no CNAB240 parameters are given, tipoDesconto, especieDocumento, tipoJuros, juros
        // and multas are never set and stay null.
        if (Objects.nonNull(parametrosCNAB240Sicredi)) {
            dto.setTipoDesconto(parametrosCNAB240Sicredi.getCodigoDesconto());
            // A discount amount and date are filled only for codes 1 or 2, and the discount date
            // is the due date.
            if (Objects.nonNull(parametrosCNAB240Sicredi.getCodigoDesconto()) && (TIPO_DESCONTO_PERCENTUAL.equals(
                    parametrosCNAB240Sicredi.getCodigoDesconto().getCodigo()) || TIPO_DESCONTO_VALOR_FIXO.equals(
                            parametrosCNAB240Sicredi.getCodigoDesconto().getCodigo()))) {
                dto.setValorDesconto1(parametrosCNAB240Sicredi.getValorPercentualDesconto());
                dto.setDataDesconto1(boleto.getDataVencimento());
            }
            dto.setEspecieDocumento(Optional.ofNullable(parametrosCNAB240Sicredi.getIdEspecieTitulo()).map(
                    CNAB240CodigoEspecieTitulo::getIdEspecie).orElse(null));
            // setTipoJuros turns id 2 into "B" and any other id, or none, into "A".
            dto.setTipoJuros(Optional.ofNullable(parametrosCNAB240Sicredi.getCodigoJuros()).map(CNAB240CodigoJuros::getId).orElse(null));
            if (Objects.nonNull(parametrosCNAB240Sicredi.getCodigoJuros()) && (TIPO_JUROS_VALOR_FIXO.equals(
                    parametrosCNAB240Sicredi.getCodigoJuros().getId()) || TIPO_JUROS_PERCENTUAL.equals(
                    parametrosCNAB240Sicredi.getCodigoJuros().getId()))) {
                dto.setJuros(parametrosCNAB240Sicredi.getValorJurosDiaTaxa());
            }
            // With parameters present, a fine code other than 1 or 2, or no code, yields a fine of
            // zero instead of null.
            if (Objects.nonNull(parametrosCNAB240Sicredi.getCodigoMulta()) && (TIPO_MULTA_VALOR_FIXO.equals(
                    parametrosCNAB240Sicredi.getCodigoMulta().getId()) || TIPO_MULTA_PERCENTUAL.equals(
                    parametrosCNAB240Sicredi.getCodigoMulta().getId()))) {
                dto.setMultas(parametrosCNAB240Sicredi.getValorPercentualMulta());
            } else {
                dto.setMultas(BigDecimal.ZERO);
            }
        }
        dto.setDescontoAntecipado(null);
        dto.setInformativo(null);
        dto.setMensagem(null);
        dto.setCodigoMensagem(null);
        return dto;
    }

    // Celular, then residencial, then comercial; falls back to the entidade's telefone
    public static String loadTelefone(Pessoa pessoa, Entidade entidade) {
        // A blank celular or residencial number is skipped; the comercial number is taken as is,
        // and if it is blank or null the entidade's telephone is used, or null when entidade is
        // null.
        return Optional.ofNullable(pessoa.getContatoPrincipal())
                       .map(
                               contato -> Optional.ofNullable(contato.getTelefoneCelular())
                                                  .filter(StringUtils::isNotBlank)
                                                  .or(() -> Optional.ofNullable(contato.getTelefoneResidencial()).filter(StringUtils::isNotBlank))
                                                  .orElse(contato.getTelefoneComercial())).filter(StringUtils::isNotBlank).orElse(
                               Optional.ofNullable(entidade).map(Entidade::getTelefone).orElse(null));
    }

    public void setDataVencimento(LocalDate dataVencimento) {
        // A null date throws NullPointerException here.
        this.dataVencimento = dataVencimento.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
    }

    public void setDataDesconto1(LocalDate dataDesconto) {
        this.dataDesconto1 = dataDesconto.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
    }

    public void setTipoPessoa(TipoPessoa tipoPessoa) {
        // A null tipoPessoa throws NullPointerException in the switch; any constant other than
        // FISICA or JURIDICA yields null.
        switch (tipoPessoa) {
            case FISICA:
                this.tipoPessoa = "1";
                break;
            case JURIDICA:
                this.tipoPessoa = "2";
                break;
            default:
                this.tipoPessoa = null;
        }
    }

    public void setTipoDesconto(CNAB240CodigoDesconto codigoDesconto) {
        // Only code 2 maps to the percentage code; a null descriptor or any other code falls back
        // to the fixed-amount code.
        if (Objects.nonNull(codigoDesconto) && TIPO_DESCONTO_PERCENTUAL.equals(codigoDesconto.getCodigo())) {
            this.tipoDesconto = TIPO_PERCENTUAL;
        } else {
            this.tipoDesconto = TIPO_VALOR;
        }
    }

    public void setTipoJuros(Long tipo) {
        if (Objects.nonNull(tipo) && TIPO_JUROS_PERCENTUAL.equals(tipo)) {
            this.tipoJuros = TIPO_PERCENTUAL;
        } else {
            this.tipoJuros = TIPO_VALOR;
        }
    }

    public void setTelefone(String telefone) {
        if (Objects.isNull(telefone)) {
            this.telefone = null;
            return;
        }
        // Strips every non-digit, so "(51) 3333-4444" becomes "5133334444".
        this.telefone = telefone.replaceAll("[^0-9]", "");
    }

    public static String loadEndereco(EnderecoPessoa endereco) {
        // Joins street type, street name, number and complement with spaces, collapses the gaps
        // left by missing parts and cuts the result to 40 characters. For example, no logradouro
        // with number "12" and complement "casa" gives "12 casa".
        return StringUtils.substring(
                StringUtils.normalizeSpace(
                        String.format(
                                "%s %s %s %s",
                                Optional.ofNullable(endereco.getLogradouro()).map(Logradouro::getTipoLogradouroDescricao).orElse(""),
                                Optional.ofNullable(endereco.getLogradouro()).map(Logradouro::getDescricao).orElse(""),
                                Optional.ofNullable(endereco.getNumero()).orElse(""),
                                Optional.ofNullable(endereco.getComplemento()).orElse(""))), 0, 40);
    }

    public static String loadCep(EnderecoPessoa endereco) {
        // Left-pads the CEP's text to eight zeros-filled characters, so 1234567 becomes
        // "01234567"; a null CEP gives null.
        return Optional.ofNullable(endereco.getCep()).map(cep -> org.apache.commons.lang3.StringUtils.leftPad(cep.toString(), 8, "0")).orElse(null);
    }

}
