/*
 * Builds and checks the JSON body for a Sicoob Pix charge from a Bloqueto. from maps the due date,
 * the payer's document, name and address, the amount and the agreement's Pix key, guarding nearly
 * every lookup with Optional. The payer's document and name are only sent when CnpjCpfValidator
 * accepts the masked document. validate must run after from and before the body is used: it
 * gathers violations from the nested objects and from this object, then throws them together.
 */
package br.com.ralronex.tributos.dto.integracaoboleto.sicoob;

import br.com.ralronex.core.enumerable.common.TipoPessoa;
import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.core.validation.EloValidatorExecutor;
import br.com.ralronex.core.validation.EloViolation;
import br.com.ralronex.tributos.domain.Bloqueto;
import br.com.ralronex.tributos.domain.Cidade;
import br.com.ralronex.tributos.domain.ContatoPessoa;
import br.com.ralronex.tributos.domain.Convenio;
import br.com.ralronex.tributos.domain.EnderecoPessoa;
import br.com.ralronex.tributos.domain.Logradouro;
import br.com.ralronex.tributos.domain.ModeloBoleto;
import br.com.ralronex.tributos.domain.Pessoa;
import br.com.ralronex.tributos.util.CnpjCpfValidator;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.validation.constraints.NotEmpty;

import lombok.Builder;
import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Builder
@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CobrancaPixSicoobDTO {

    private CalendarioCobrancaPixSicoob calendario;
    private DevedorCobrancaPixSicoob devedor;
    private ValorCobrancaPixSicoob valor;
    private String solicitacaoPagador;
    private List<InfoAdicionaisCobrancaPixSicoob> infoAdicionais;
    /**
     * Checked when validate passes this object to the validator; a null key from from ends up here
     * as a violation.
     */
    @NotEmpty(message = "A chave pix do recebedor deve ser informada")
    private String chave;

    /**
     * Unlike most lookups here, the person and the amount are read without null guards, so both
     * must be present.
     */
    public static CobrancaPixSicoobDTO from(final Bloqueto boleto) {
        final Pessoa pessoa = boleto.getPessoa();
        final ContatoPessoa contatoPrincipal = pessoa.getContatoPrincipal();
        final EnderecoPessoa enderecoPrincipal = pessoa.getEnderecoPrincipal();

        // A missing due date yields a null dataDeVencimento, which NON_NULL leaves out of the
        // JSON.
        final CalendarioCobrancaPixSicoob calendario =
                CalendarioCobrancaPixSicoob.builder()
                        .dataDeVencimento(
                                Optional.ofNullable(boleto.getDataVencimento())
                                        .map(LocalDate::toString)
                                        .orElse(null))
                        .validadeAposVencimento(0)
                        .build();

        // The document check runs on the masked value, while the unmasked value is what gets sent.
        // If the check fails, cpf, cnpj and nome are all null, so the devedor carries only email
        // and address. Example: a legal entity with a valid document gets only cnpj, and cpf stays
        // null.
        final DevedorCobrancaPixSicoob devedor =
                DevedorCobrancaPixSicoob.builder()
                        .cpf(
                                TipoPessoa.FISICA.equals(pessoa.getTipoPessoa())
                                                && CnpjCpfValidator.isValidCnpjCpf(pessoa.getCnpjCpf())
                                        ? pessoa.getCnpjCpfSemMascara()
                                        : null)
                        .cnpj(
                                TipoPessoa.JURIDICA.equals(pessoa.getTipoPessoa())
                                                && CnpjCpfValidator.isValidCnpjCpf(pessoa.getCnpjCpf())
                                        ? pessoa.getCnpjCpfSemMascara()
                                        : null)
                        .nome(CnpjCpfValidator.isValidCnpjCpf(pessoa.getCnpjCpf()) ? pessoa.getNome() : null)
                        .email(
                                Optional.ofNullable(contatoPrincipal)
                                        .map(ContatoPessoa::getEmail)
                                        .orElse(null))
                        .cep(
                                Optional.ofNullable(enderecoPrincipal)
                                        .map(EnderecoPessoa::getCep)
                                        .map(
                                                cep ->
                                                        StringUtils.leftPad(
                                                                cep.toString(), 8, "0"))
                                        .orElse(null))
                        .cidade(
                                Optional.ofNullable(enderecoPrincipal)
                                        .map(EnderecoPessoa::getCidade)
                                        .map(Cidade::getDescricao)
                                        .orElse(null))
                        .uf(
                                Optional.ofNullable(enderecoPrincipal)
                                        .map(EnderecoPessoa::getCidade)
                                        .map(Cidade::getUnidadeFederacao)
                                        .orElse(null))
                        .logradouro(
                                Optional.ofNullable(enderecoPrincipal)
                                        .map(EnderecoPessoa::getLogradouro)
                                        .map(Logradouro::getDescricao)
                                        .orElse(null))
                        .build();

        // Only the original amount is sent, as the decimal's toString; the null abatimento,
        // desconto, juros and multa are omitted from the JSON.
        final ValorCobrancaPixSicoob valor =
                ValorCobrancaPixSicoob.builder()
                        .abatimento(null)
                        .desconto(null)
                        .juros(null)
                        .multa(null)
                        .original(boleto.getValorBloqueto().toString())
                        .build();

        // A missing model, agreement or Pix key gives a null chave, which validate then rejects
        // through the NotEmpty constraint.
        return builder().calendario(calendario)
                        .devedor(devedor)
                        .valor(valor)
                        .chave(
                                Optional.ofNullable(boleto.getModeloBloqueto())
                                        .map(ModeloBoleto::getConvenio)
                                        .map(Convenio::getChavePix)
                                        .orElse(null))
                        .solicitacaoPagador(null)
                        .infoAdicionais(null)
                        .build();
    }

    /**
     * Collects all violations before throwing, so the caller gets every problem in one
     * EloValidationException instead of only the first.
     */
    public void validate(final EloValidatorExecutor validator) {

        final List<EloViolation> violations = new ArrayList<>();

        violations.addAll(validator.validate(calendario));
        violations.addAll(validator.validate(devedor));
        violations.addAll(validator.validate(valor));
        // Checks this object's own constraints, which include the NotEmpty rule on chave.
        violations.addAll(validator.validate(this));

        // An empty list means every check passed and the method returns without side effects.
        if (!violations.isEmpty()) {
            throw new EloValidationException("Erro ao integrar com o PIX", violations);
        }
    }
}
