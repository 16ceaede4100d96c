package br.com.ralronex.tributos.dto;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Objects;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Débito em dívida ativa que pode entrar numa certidão avulsa. Volta da consulta e é reenviado
 * pela tela para gerar a certidão; os campos preenchidos filtram as parcelas a inscrever.
 */
@Data
@NoArgsConstructor
public class DebitoDividaAtivaAvulsaDTO {

    private Long idDebito;
    private Long entidade;
    private Long exercicio;
    private Long tipoCadastro;
    private Long cadastroGeral;
    private Long guiaRecolhimento;
    private String descricaoDivida;
    private Long subDivida;
    private Long parcela;
    private Long pessoa;
    private String nomePessoa;
    private LocalDate dataVencimento;
    private Long livro;
    private Long exercicioLivro;
    private Long numeroFolha;
    private Long numeroInscricao;
    private BigDecimal valor = BigDecimal.ZERO;

    /**
     * Condições sobre td (débito) e tdp (parcela) para os campos preenchidos, cada uma iniciada
     * por " and ", com os parâmetros :tipoCadastro, :cadastroGeral, :guiaRecolhimento, :parcela,
     * :subDivida, :idDebito e :exercicio.
     */
    public String generateParams() {
        StringBuilder params = new StringBuilder();
        params.append(" and td.tipocadastro = :tipoCadastro");
        params.append(" and td.cadastrogeral = :cadastroGeral");
        if (Objects.nonNull(guiaRecolhimento)) {
            params.append(" and td.guiarecolhimento = :guiaRecolhimento");
        }
        if (Objects.nonNull(parcela)) {
            params.append(" and tdp.parcela = :parcela");
        }
        if (Objects.nonNull(subDivida)) {
            params.append(" and td.subdivida = :subDivida");
        }
        if (Objects.nonNull(idDebito)) {
            params.append(" and td.iddebito = :idDebito");
        }
        if (Objects.nonNull(exercicio)) {
            params.append(" and td.exercicio = :exercicio");
        }
        return params.toString();
    }
}
