/*
 * Plain holder for a single debt query, filled through Lombok setters. Both lists start empty, so
 * callers can append parcels and taxes without null checks.
 */
package br.com.ralronex.tributos.dto;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * Consulta de um débito: cabeçalho (chave, dívida, contribuinte, datas e situação) com as parcelas
 * e os tributos.
 */
@Data
public class DebitoConsultaDTO {

    private Long idDebito;
    private Long entidade;
    private Long exercicio;
    private Long tipoCadastro;
    private Long cadastroGeral;
    private Long pessoa;
    private String nomePessoa;
    private Long divida;
    private String descricaoDivida;
    private Long subDivida;
    private LocalDate dataLancamento;
    private LocalDate dataPrimeiraParcela;
    private LocalDate dataInclusao;
    private Long formaCorrecao;
    private String descricaoFormaCorrecao;
    private Long numeroParcela;
    private Boolean parcelado;
    private Boolean reparcelado;
    private Boolean constituido;
    private Long idParcelamento;
    private String programa;
    private String usuario;
    private String observacao;
    /**
     * `valorTotal` has no default and is not derived from the lists here, so it stays null unless
     * set.
     */
    private BigDecimal valorTotal;
    /**
     * Parcel rows and tax rows are kept in two separate flat lists rather than nested one inside
     * the other.
     */
    private List<DebitoParcelasConsultaDTO> debitoConsultaParcela = new ArrayList<>();
    private List<DebitoTributoConsultaDTO> debitoConsultaTributo = new ArrayList<>();

}
