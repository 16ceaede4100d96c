package br.com.ralronex.tributos.dto;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Optional;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Boleto gerado, como volta para a tela ou para o aplicativo: identificação, valores, linha
 * digitável e endereço do PDF.
 */
@Data
@NoArgsConstructor
public class BloquetoDTO {

    private Long id;
    private Long entidade;
    private Long exercicioBloqueto;
    private Long bloqueto;
    private String codigoBarras;
    private String linhaDigitavel;
    private String campo1;
    private String campo2;
    private String campo3;
    private String campo4;
    private String campo5;
    private String nossoNumero;
    private String codigoValidacao;
    private String textoQrCode;
    private LocalDate dataEmissao;
    private LocalDate dataVencimento;
    private BigDecimal valorPrincipal = BigDecimal.ZERO;
    private BigDecimal valorJuros = BigDecimal.ZERO;
    private BigDecimal valorMulta = BigDecimal.ZERO;
    private BigDecimal valorCorrecao = BigDecimal.ZERO;
    private BigDecimal valorDesconto = BigDecimal.ZERO;
    private BigDecimal valorDescontoPrincipal = BigDecimal.ZERO;
    private BigDecimal valorDescontoJuros = BigDecimal.ZERO;
    private BigDecimal valorDescontoMulta = BigDecimal.ZERO;
    private BigDecimal valorDescontoCorrecao = BigDecimal.ZERO;
    private BigDecimal valorAPagar = BigDecimal.ZERO;
    private String instrucao;
    private String urlImpressao;
    private CadastroGeralDTO cadastro;
    private PessoaDTO pessoa;

    /**
     * Copia para o boleto o contribuinte do cadastro já atribuído; sem cadastro, fica sem pessoa.
     */
    public void setCadastroPessoaDTO() {
        this.pessoa = Optional.ofNullable(cadastro).map(CadastroGeralDTO::getPessoaDTO).orElse(null);
    }
}
