/*
 * Builds a flat summary of one Bloqueto in a single pass through from(). It copies identification,
 * the cadastro key, the payer and the amounts. Unlike BoletoDTO, the value fields have no zero
 * default, and valorBloqueto is taken as stored rather than computed from the parts.
 */
package br.com.ralronex.tributos.dto;

import br.com.ralronex.tributos.domain.Bloqueto;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Optional;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Resumo de um boleto: identificação, cadastro, contribuinte, datas e valores.
 */
@Data
@NoArgsConstructor
public class BoletoResumoDTO {

    private Long id;
    private Long entidade;
    private Long exercicioBloqueto;
    private Long bloqueto;
    private String nossoNumero;
    private String linhaDigitavel;
    /**
     * Holds the numeric value of the entity's cadastro type, not the type object.
     */
    private Long tipoCadastro;
    private Long cadastroGeral;
    private Long pessoa;
    private String nomePessoa;
    private String cnpjCpf;
    private LocalDate dataEmissao;
    private LocalDate dataVencimento;
    private Boolean pago;
    private BigDecimal valorPrincipal;
    private BigDecimal valorJuros;
    private BigDecimal valorMulta;
    private BigDecimal valorCorrecao;
    private BigDecimal valorDesconto;
    private BigDecimal valorBloqueto;

    public static BoletoResumoDTO from(Bloqueto bloqueto) {
        BoletoResumoDTO dto = new BoletoResumoDTO();
        dto.setId(bloqueto.getId());
        dto.setEntidade(bloqueto.getEntidade());
        dto.setExercicioBloqueto(bloqueto.getExercicioBloqueto());
        dto.setBloqueto(bloqueto.getBloqueto());
        dto.setNossoNumero(bloqueto.getNossoNumero());
        dto.setLinhaDigitavel(bloqueto.getLinhaDigitavel());
        // With no cadastro, tipoCadastro and cadastroGeral stay null; with one, its
        // getTipoCadastro() must not be null, since getValue() is called on it.
        Optional.ofNullable(bloqueto.getCadastroGeral()).ifPresent(cadastro -> {
            dto.setTipoCadastro(cadastro.getTipoCadastro().getValue());
            dto.setCadastroGeral(cadastro.getCadastroGeral());
        });
        // With no pessoa, the three person fields stay null.
        Optional.ofNullable(bloqueto.getPessoa()).ifPresent(pessoa -> {
            dto.setPessoa(pessoa.getId());
            dto.setNomePessoa(pessoa.getNome());
            dto.setCnpjCpf(pessoa.getCnpjCpf());
        });
        dto.setDataEmissao(bloqueto.getDataEmissao());
        dto.setDataVencimento(bloqueto.getDataVencimento());
        dto.setPago(bloqueto.getPago());
        dto.setValorPrincipal(bloqueto.getValorPrincipal());
        dto.setValorJuros(bloqueto.getValorJuros());
        dto.setValorMulta(bloqueto.getValorMulta());
        dto.setValorCorrecao(bloqueto.getValorCorrecao());
        dto.setValorDesconto(bloqueto.getValorDesconto());
        // Copied as stored; nothing here checks that it equals principal plus additions minus
        // discount.
        dto.setValorBloqueto(bloqueto.getValorBloqueto());
        return dto;
    }
}
