package br.com.ralronex.tributos.dto;

import br.com.ralronex.tributos.domain.Cartorio;
import br.com.ralronex.tributos.dto.dividaativa.LivroDTO;

import java.time.LocalDate;

import javax.validation.constraints.NotNull;

import lombok.Data;

/**
 * Detalhe de uma parcela de débito (referência, cartório, livro de dívida ativa e processo
 * judicial). Também é o corpo da alteração desses dados, numa parcela ou num intervalo
 * parcelaInicio..parcelaFim do débito id.
 */
@Data
public class DebitoDetalheParcelasDTO {

    @NotNull
    private Long id;
    private Long entidade;
    private Long exercicio;
    private Long tipoCadastro;
    private Long cadastroGeral;
    private Long divida;
    private Long subDivida;
    private Long parcela;
    private Long parcelaInicio;
    private Long parcelaFim;

    private Long mesReferencia;
    private Long anoReferencia;

    private Long idCartorio;
    private Cartorio cartorio;
    private Long numeroDistribuicao;
    private LocalDate dataDistribuicao;

    private Long numeroLivro;
    private Long exercicioLivroId;
    private LivroDTO livro;
    private Long numeroFolha;
    private Long numeroInscricao;

    private LocalDate dataAjuizamento;
    private String processoJudicial;

}
