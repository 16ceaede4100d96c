/*
 * Builds the JSON body of a due-date Pix charge out of one boleto. The from method reads the
 * boleto's person, principal contact and principal address, and fills the nested calendar, debtor,
 * value, key and additional-information objects. Every class here omits null properties when
 * serialized, so a debtor with no contact or address is sent without those fields rather than with
 * nulls.
 */
package br.com.ralronex.tributos.dto.integracaoboleto.sicredi;

import br.com.ralronex.core.enumerable.common.TipoPessoa;
import br.com.ralronex.tributos.domain.Bloqueto;
import br.com.ralronex.tributos.domain.Cidade;
import br.com.ralronex.tributos.domain.ContatoPessoa;
import br.com.ralronex.tributos.domain.EnderecoPessoa;
import br.com.ralronex.tributos.domain.Logradouro;
import br.com.ralronex.tributos.domain.Pessoa;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

/**
 * Pix charge with due date (cobv, BACEN standard) sent to the Sicredi Pix API for a boleto; the
 * barcode goes as the additional information "codbarra".
 */
@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class QrCodePixSicrediRequestDTO {

    private Calendario calendario;
    private Devedor devedor;
    private Valor valor;
    private String chave;
    /**
     * Not filled by from, so it stays null and is left out of the JSON unless a caller sets it
     * afterwards.
     */
    private String solicitacaoPagador;
    private List<InfoAdicional> infoAdicionais;

    /**
     * The boleto must have a person, a due date, a value and a model with an agreement, since a
     * null in any of them throws NullPointerException. A missing contact or address only leaves
     * the matching debtor fields null.
     */
    public static QrCodePixSicrediRequestDTO from(Bloqueto boleto) {
        final Pessoa pessoa = boleto.getPessoa();
        final ContatoPessoa contato = pessoa.getContatoPrincipal();
        final EnderecoPessoa endereco = pessoa.getEnderecoPrincipal();

        final QrCodePixSicrediRequestDTO dto = new QrCodePixSicrediRequestDTO();

        final Calendario calendario = new Calendario();
        // The due date goes as its toString text.
        calendario.setDataDeVencimento(boleto.getDataVencimento().toString());
        // Sent explicitly as 0 rather than left null, so the property always appears in the
        // calendar object.
        calendario.setValidadeAposVencimento(0);
        dto.setCalendario(calendario);

        final Devedor devedor = new Devedor();
        // For FISICA only cpf is filled and for JURIDICA only cnpj, both with the same unmasked
        // document. For any other person type both stay null and the debtor goes without a
        // document.
        devedor.setCpf(TipoPessoa.FISICA.equals(pessoa.getTipoPessoa()) ? pessoa.getCnpjCpfSemMascara() : null);
        devedor.setCnpj(TipoPessoa.JURIDICA.equals(pessoa.getTipoPessoa()) ? pessoa.getCnpjCpfSemMascara() : null);
        devedor.setNome(pessoa.getNome());
        devedor.setEmail(Optional.ofNullable(contato).map(ContatoPessoa::getEmail).orElse(null));
        // The CEP is left-padded with zeros to eight characters, so a stored 1310100 becomes
        // "01310100". leftPad never shortens a longer value.
        devedor.setCep(Optional.ofNullable(endereco).map(EnderecoPessoa::getCep)
                .map(cep -> StringUtils.leftPad(cep.toString(), 8, "0")).orElse(null));
        devedor.setCidade(Optional.ofNullable(endereco).map(EnderecoPessoa::getCidade).map(Cidade::getDescricao).orElse(null));
        devedor.setUf(Optional.ofNullable(endereco).map(EnderecoPessoa::getCidade).map(Cidade::getUnidadeFederacao).orElse(null));
        devedor.setLogradouro(Optional.ofNullable(endereco).map(EnderecoPessoa::getLogradouro).map(Logradouro::getDescricao).orElse(null));
        dto.setDevedor(devedor);

        final Valor valor = new Valor();
        // Rounded half-even to two places and written without exponent, so 150.005 becomes
        // "150.00" and 150.015 becomes "150.02".
        valor.setOriginal(boleto.getValorBloqueto().setScale(2, RoundingMode.HALF_EVEN).toPlainString());
        dto.setValor(valor);

        dto.setChave(boleto.getModeloBloqueto().getConvenio().getChavePix());

        final InfoAdicional codigoBarras = new InfoAdicional();
        codigoBarras.setNome("codbarra");
        codigoBarras.setValor(boleto.getCodigoBarras());
        // Wrapped in an ArrayList because List.of is immutable, so entries can still be added to
        // the list later.
        dto.setInfoAdicionais(new ArrayList<>(List.of(codigoBarras)));
        return dto;
    }

    @Data
    @NoArgsConstructor
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class Calendario {
        private String dataDeVencimento;
        private Integer validadeAposVencimento;
    }

    @Data
    @NoArgsConstructor
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class Devedor {
        private String cpf;
        private String cnpj;
        private String nome;
        private String email;
        private String logradouro;
        private String cidade;
        private String uf;
        private String cep;
    }

    @Data
    @NoArgsConstructor
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class Valor {
        private String original;
    }

    @Data
    @NoArgsConstructor
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class InfoAdicional {
        private String nome;
        private String valor;
    }
}
