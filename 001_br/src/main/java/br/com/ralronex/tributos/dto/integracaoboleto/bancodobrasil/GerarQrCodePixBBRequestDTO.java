/*
 * Builds the request for generating a Pix QR code from a Bloqueto. The static from method first
 * fills the agreement number, barcode, Pix key, amount and main contact e-mail through the
 * builder. It then adds phone and debtor identity only when their conditions hold and computes the
 * expiry in seconds. Required fields are checked last, so a missing value fails only after the
 * whole DTO is assembled.
 */
package br.com.ralronex.tributos.dto.integracaoboleto.bancodobrasil;

import br.com.ralronex.core.enumerable.common.TipoPessoa;
import br.com.ralronex.tributos.domain.Bloqueto;
import br.com.ralronex.tributos.domain.ContatoPessoa;
import br.com.ralronex.tributos.domain.Pessoa;
import br.com.ralronex.tributos.util.CnpjCpfValidator;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import lombok.Builder;
import lombok.Data;

import org.apache.commons.lang.Validate;

/**
 * Request para geração de QrCode Pix
 *
 * Montado a partir dos dados do bloqueto, com validade até o vencimento
 */
@Data
@Builder
public class GerarQrCodePixBBRequestDTO {

    private Long numeroConvenio;
    private String indicadorCodigoBarras;
    private String codigoGuiaRecebimento;  // codigo barras
    private String emailDevedor;  // email contato Pessoa
    private Integer codigoPaisTelefoneDevedor;
    private Integer dddTelefoneDevedor;
    private String numeroTelefoneDevedor;
    private String codigoSolicitacaoBancoCentralBrasil; // chave pix
    private String descricaoSolicitacaoPagamento;
    private BigDecimal valorOriginalSolicitacao; // valorBloqueto
    private String cpfDevedor; // se fisica, cpf_cnpj
    private String cnpjDevedor; // se juridica, cpf_cnpj
    private String nomeDevedor; // nome
    /**
     * Seconds from now until the last instant of the due date. For example, at 10:00 on the due
     * date the gap is just under 14 hours, truncated to 50399. A due date already past gives a
     * negative value.
     */
    private Long quantidadeSegundoExpiracao; // data vencimento - dataAtual

    private List<InformacaoAdicional> listaInformacaoAdicional;

    private class InformacaoAdicional {
        private String codigoInformacaoAdicional;
        private String textoInformacaoAdicional;
    }

    /**
     * Bloqueto, its pessoa, modeloBloqueto and convenio are dereferenced without null checks. Only
     * the main contact may be absent, in which case the e-mail is null.
     */
    public static GerarQrCodePixBBRequestDTO from(Bloqueto bloqueto) {
        Pessoa pessoa = bloqueto.getPessoa();
        ContatoPessoa contatoPrincipal = pessoa.getContatoPrincipal();
        GerarQrCodePixBBRequestDTO dto = GerarQrCodePixBBRequestDTO.builder()
                .numeroConvenio(Long.valueOf(bloqueto.getModeloBloqueto().getConvenio().getNumeroConvenio()))
                .indicadorCodigoBarras("S")
                .codigoGuiaRecebimento(bloqueto.getCodigoBarras())
                .codigoSolicitacaoBancoCentralBrasil(bloqueto.getModeloBloqueto().getConvenio().getChavePix())
                .valorOriginalSolicitacao(bloqueto.getValorBloqueto())
                .emailDevedor(Optional.ofNullable(contatoPrincipal).map(ContatoPessoa::getEmail).orElse(null))
                .build();

        // The phone is filled only when a main contact with a mobile number passes
        // isCelularValido. The country code is fixed at 55.
        if (Objects.nonNull(contatoPrincipal) && Objects.nonNull(contatoPrincipal.getTelefoneCelular()) && contatoPrincipal.isCelularValido()) {
            dto.setCodigoPaisTelefoneDevedor(55);
            dto.setDddTelefoneDevedor(contatoPrincipal.getDDDCelular());
            dto.setNumeroTelefoneDevedor(contatoPrincipal.getCelularSemDDD());
        }
        // The document goes to cpfDevedor or cnpjDevedor according to tipoPessoa, unmasked. The
        // name is set whenever the document is valid, even if tipoPessoa matches neither branch.
        // An invalid document leaves all three null.
        if (Objects.nonNull(pessoa.getCnpjCpf()) && CnpjCpfValidator.isValidCnpjCpf(pessoa.getCnpjCpf())) {
            if (TipoPessoa.FISICA.equals(pessoa.getTipoPessoa())) {
                dto.setCpfDevedor(pessoa.getCnpjCpfSemMascara());
            } else if (TipoPessoa.JURIDICA.equals(pessoa.getTipoPessoa())) {
                dto.setCnpjDevedor(pessoa.getCnpjCpfSemMascara());
            }
            dto.setNomeDevedor(pessoa.getNome());
        }
        dto.setQuantidadeSegundoExpiracao(LocalDateTime.now()
                .until(bloqueto.getDataVencimento().atTime(LocalTime.MAX), ChronoUnit.SECONDS));
        validarParametrosObrigatorios(dto);
        return dto;
    }

    /**
     * Checks only these five fields, throwing IllegalArgumentException with the given message;
     * every other field may stay null.
     */
    private static void validarParametrosObrigatorios(GerarQrCodePixBBRequestDTO dto) {
        Validate.notNull(dto);
        Validate.notNull(dto.getNumeroConvenio(), "O numeroConvenio é obrigatório");
        Validate.notNull(dto.getIndicadorCodigoBarras(), "O indicadorCodigoBarras é obrigatório");
        Validate.notNull(dto.getCodigoGuiaRecebimento(), "O codigoGuiaRecebimento é obrigatório");
        Validate.notNull(dto.getCodigoSolicitacaoBancoCentralBrasil(), "O codigoSolicitacaoBancoCentralBrasil é obrigatório");
        Validate.notNull(dto.getValorOriginalSolicitacao(), "O valorOriginalSolicitacao é obrigatório");
    }
}
