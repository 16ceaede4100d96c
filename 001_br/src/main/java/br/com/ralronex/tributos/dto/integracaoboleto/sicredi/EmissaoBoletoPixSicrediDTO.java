/*
 * Builds the body of a Sicredi HIBRIDO boleto, one that can be paid by barcode or Pix, from a
 * Bloqueto and optional CNAB parameters. The static from sets beneficiary, payer, own number, due
 * date, amount and document kind. When parameters exist, it adds discount, interest and fine, each
 * only for codes 1 or 2. Dates use LocalDate.toString, which gives yyyy-MM-dd. Address, CEP and
 * telephone come from the static helpers of EmissaoBoletoSicrediDTO, and NON_NULL omits anything
 * left unset.
 */
package br.com.ralronex.tributos.dto.integracaoboleto.sicredi;

import br.com.ralronex.core.enumerable.common.TipoPessoa;
import br.com.ralronex.tributos.domain.Bloqueto;
import br.com.ralronex.tributos.domain.Cidade;
import br.com.ralronex.tributos.domain.ContatoPessoa;
import br.com.ralronex.tributos.domain.Convenio;
import br.com.ralronex.tributos.domain.EnderecoPessoa;
import br.com.ralronex.tributos.domain.Pessoa;
import br.com.ralronex.tributos.domain.cnab240.CNAB240CodigoEspecieTitulo;
import br.com.ralronex.tributos.domain.cnab240.ParametroCNAB240;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Objects;
import java.util.Optional;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

/**
 * Boleto with Pix (HIBRIDO) of the Sicredi collection API (POST /cobranca/boleto/v1/boletos).
 * Dates go as yyyy-MM-dd; the bank answers with nossoNumero, txid, qrCode, linhaDigitavel and
 * codigoBarras.
 */
@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class EmissaoBoletoPixSicrediDTO {

    /**
     * Codes 1 and 2 are compared with the CNAB settings and mapped to the text types VALOR and
     * PERCENTUAL.
     */
    private static final Long CODIGO_DESCONTO_VALOR = 1L;
    private static final Long CODIGO_DESCONTO_PERCENTUAL = 2L;
    private static final Long CODIGO_JUROS_VALOR = 1L;
    private static final Long CODIGO_JUROS_PERCENTUAL = 2L;
    private static final Long CODIGO_MULTA_VALOR = 1L;
    private static final Long CODIGO_MULTA_PERCENTUAL = 2L;

    /**
     * from never changes this, so every body asks for a hybrid boleto.
     */
    private String tipoCobranca = "HIBRIDO";
    private String codigoBeneficiario;
    private Pagador pagador;
    private String especieDocumento;
    private String seuNumero;
    private String dataVencimento;
    private BigDecimal valor;
    private String tipoDesconto;
    private BigDecimal valorDesconto1;
    private String dataDesconto1;
    private String tipoJuros;
    private BigDecimal juros;
    private BigDecimal multa;

    public static EmissaoBoletoPixSicrediDTO from(Bloqueto boleto, ParametroCNAB240 parametroCNAB240) {
        final Convenio convenio = boleto.getModeloBloqueto().getConvenio();
        final EmissaoBoletoPixSicrediDTO dto = new EmissaoBoletoPixSicrediDTO();
        // The convênio number is sent as stored, without trimming or parsing.
        dto.setCodigoBeneficiario(convenio.getNumeroConvenio());
        dto.setPagador(Pagador.from(boleto.getPessoa()));
        // Exercise and bloqueto are joined with no separator, e.g. 7 and 123 give "7123".
        dto.setSeuNumero(String.format("%d%d", boleto.getExercicioBloqueto(), boleto.getBloqueto()));
        dto.setDataVencimento(Objects.isNull(boleto.getDataVencimento()) ? null : boleto.getDataVencimento().toString());
        // Rounds half-even to cents, e.g. 10.015 gives 10.02.
        dto.setValor(boleto.getValorBloqueto().setScale(2, RoundingMode.HALF_EVEN));
        // Default kind, replaced below only by a non-blank especie id from the parameters.
        dto.setEspecieDocumento("OUTROS");
        if (Objects.nonNull(parametroCNAB240)) {
            Optional.ofNullable(parametroCNAB240.getIdEspecieTitulo())
                    .map(CNAB240CodigoEspecieTitulo::getIdEspecie)
                    .filter(StringUtils::isNotBlank)
                    .ifPresent(dto::setEspecieDocumento);
            // The discount is sent only for code 1 or 2 with an amount. Code 2 sends PERCENTUAL,
            // and code 1 sends VALOR.
            final Long codigoDesconto = Optional.ofNullable(parametroCNAB240.getCodigoDesconto()).map(c -> c.getCodigo()).orElse(null);
            if ((CODIGO_DESCONTO_VALOR.equals(codigoDesconto) || CODIGO_DESCONTO_PERCENTUAL.equals(codigoDesconto))
                    && Objects.nonNull(parametroCNAB240.getValorPercentualDesconto())) {
                dto.setTipoDesconto(CODIGO_DESCONTO_PERCENTUAL.equals(codigoDesconto) ? "PERCENTUAL" : "VALOR");
                dto.setValorDesconto1(parametroCNAB240.getValorPercentualDesconto());
                // The discount lasts until the due date; both are null when the boleto has none.
                dto.setDataDesconto1(dto.getDataVencimento());
            }
            // The interest code here is the setting's id, and the fine code below also uses id.
            final Long codigoJuros = Optional.ofNullable(parametroCNAB240.getCodigoJuros()).map(c -> c.getId()).orElse(null);
            if ((CODIGO_JUROS_VALOR.equals(codigoJuros) || CODIGO_JUROS_PERCENTUAL.equals(codigoJuros))
                    && Objects.nonNull(parametroCNAB240.getValorJurosDiaTaxa())) {
                dto.setTipoJuros(CODIGO_JUROS_PERCENTUAL.equals(codigoJuros) ? "PERCENTUAL" : "VALOR");
                dto.setJuros(parametroCNAB240.getValorJurosDiaTaxa());
            }
            final Long codigoMulta = Optional.ofNullable(parametroCNAB240.getCodigoMulta()).map(c -> c.getId()).orElse(null);
            // Only the code is checked here, so a null amount leaves multa null and out of the
            // JSON.
            if (CODIGO_MULTA_VALOR.equals(codigoMulta) || CODIGO_MULTA_PERCENTUAL.equals(codigoMulta)) {
                dto.setMulta(parametroCNAB240.getValorPercentualMulta());
            }
        }
        return dto;
    }

    /**
     * The payer in the shape this API expects, with text fields and cut lengths.
     */
    @Data
    @NoArgsConstructor
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class Pagador {
        private String tipoPessoa;
        private String documento;
        private String nome;
        private String endereco;
        private String cidade;
        private String uf;
        private String cep;
        private String telefone;
        private String email;

        static Pagador from(Pessoa pessoa) {
            final Pagador pagador = new Pagador();
            // Any type other than JURIDICA, null included, is sent as PESSOA_FISICA.
            pagador.setTipoPessoa(TipoPessoa.JURIDICA.equals(pessoa.getTipoPessoa()) ? "PESSOA_JURIDICA" : "PESSOA_FISICA");
            // The document is passed as returned, without removing non-digits.
            pagador.setDocumento(pessoa.getCnpjCpfSemMascara());
            // Names are cut to 40 characters, and cities below to 25.
            pagador.setNome(StringUtils.substring(pessoa.getNome(), 0, 40));
            final EnderecoPessoa endereco = pessoa.getEnderecoPrincipal();
            if (Objects.nonNull(endereco)) {
                pagador.setEndereco(EmissaoBoletoSicrediDTO.loadEndereco(endereco));
                pagador.setCep(EmissaoBoletoSicrediDTO.loadCep(endereco));
                pagador.setCidade(Optional.ofNullable(endereco.getCidade()).map(Cidade::getDescricao)
                        .map(cidade -> StringUtils.substring(cidade, 0, 25)).orElse(null));
                pagador.setUf(Optional.ofNullable(endereco.getCidade()).map(Cidade::getUnidadeFederacao).orElse(null));
            }
            final ContatoPessoa contato = pessoa.getContatoPrincipal();
            if (Objects.nonNull(contato)) {
                // The telephone is looked up only when a main contact exists. It goes through
                // loadTelefone and then keeps only digits, e.g. "(51) 9999-0000" gives
                // "5199990000".
                pagador.setTelefone(Optional.ofNullable(EmissaoBoletoSicrediDTO.loadTelefone(pessoa, null))
                        .map(telefone -> telefone.replaceAll("[^0-9]", "")).orElse(null));
                pagador.setEmail(contato.getEmail());
            }
            return pagador;
        }
    }
}
