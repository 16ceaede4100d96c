package br.com.ralronex.tributos.calculo.dto;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * A print-lot item as written in the print-shop file: taxpayer (segment C), address (D), property
 * data for real estate (E/F), the buyer under contract when there is one (J), the debt (N) and the
 * variable fields (Q).
 */
@Data
public class ArquivoGraficaItemDTO {
    private Long idItemLoteImpressao;
    private Long ordem;
    private Long tipoCadastro;
    private Long cadastroGeral;
    private String inscricaoCadastral;

    private Long codigoPessoa;
    private String nomePessoa;
    private String cpfCnpjPessoa;

    private String logradouro;
    private String numero;
    private String complemento;
    private String bairro;
    private String cidade;
    private String uf;
    private String cep;
    private String enderecoCorrespondencia;
    private String numeroCorrespondencia;
    private String complementoCorrespondencia;
    private String bairroCorrespondencia;
    private String cidadeCorrespondencia;
    private String ufCorrespondencia;
    private String cepCorrespondencia;

    private BigDecimal areaTerreno;
    private BigDecimal areaConstruida;
    private BigDecimal valorVenalTerritorial;
    private BigDecimal valorVenalPredial;
    private BigDecimal aliquota;

    private Long codigoPessoaCompromissario;
    private String nomeCompromissario;
    private String cpfCnpjCompromissario;

    private Long idDebito;
    private Long exercicio;
    private Long divida;
    private String descricaoDivida;
    private BigDecimal valorTotal;
    private Long entidadeCarne;
    private Long exercicioCarne;
    private Long carne;

    private List<String> camposVariaveis = new ArrayList<>();
}
