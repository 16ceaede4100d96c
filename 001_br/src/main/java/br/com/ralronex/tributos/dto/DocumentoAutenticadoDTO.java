package br.com.ralronex.tributos.dto;

import java.math.BigDecimal;
import java.time.LocalDate;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * O que a consulta de autenticidade mostra de um documento, boleto ou parcelamento achado pelo
 * código de validação. Cada origem preenche só os seus campos.
 */
@Data
@NoArgsConstructor
public class DocumentoAutenticadoDTO {

    private Long exercicio;
    private Long tipoDocumento;
    private String descricao;
    private String documento;
    private Boolean impressaoWeb;
    private String descricaoSituacao;
    private Long tipoCadastro;
    private Long cadastroGeral;
    private String cnpjCpf;
    private LocalDate dataEmissao;
    private LocalDate dataValidade;
    private String finalidade;
    private String outraFinalidade;
    private String requerente;
    private String cpfRequerente;
    private String tipoPessoaRequerente;
    private String subTipo;

    private String codigoBarras;
    private BigDecimal valorBloqueto;

    private Long idParcelamento;
    private Long numeroContrato;
    private Long anoContrato;
    private Long parcelas;
    private LocalDate dataEntrada;
    private LocalDate dataParcelamento;
    private BigDecimal valorEntrada;
    private BigDecimal valorTotalParcelamento;
    private String descricaoParametro;

}
