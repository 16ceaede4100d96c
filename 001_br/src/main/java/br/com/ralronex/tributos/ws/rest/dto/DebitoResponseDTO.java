/*
 * One debt instalment in the AISE web service's JSON, read and written by Jackson. @JsonProperty
 * maps the service's lowercase keys to camel-case fields, and unknown keys are ignored, so extra
 * fields in a reply do not stop it from being read.
 */
package br.com.ralronex.tributos.ws.rest.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;
import java.time.LocalDate;

import lombok.Data;

/**
 * A debt instalment as the AISE web service returns and takes it.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class DebitoResponseDTO {
    private Integer entidade;
    private Integer exercicio;
    @JsonProperty("tipocadastro")
    private Integer tipoCadastro;
    @JsonProperty("cadastrogeral")
    private Integer cadastroGeral;
    @JsonProperty("guiarecolhimento")
    private Integer guiaRecolhimento;
    @JsonProperty("guiarecolhimento_descr")
    private String descricaoGuia;
    @JsonProperty("subdivida")
    private Integer subDivida;
    private Long pessoa;
    private String nome;
    private BigDecimal valor = BigDecimal.ZERO;
    @JsonProperty("situacao_descr")
    private String descricaoSituacao;
    /**
     * Boolean wrapper fields stay null, not false, when the key is absent.
     */
    @JsonProperty("emitebloqueto")
    private Boolean emiteBloqueto;
    private Integer parcela;
    private String situacao;
    @JsonProperty("situacaolegal")
    private Integer situacaoLegal;
    private LocalDate vencimento;
    @JsonProperty("datalancamento")
    private LocalDate dataLancamento;
    @JsonProperty("idparcelamento")
    private Integer idParcelamento;
    @JsonProperty("numerocontrato")
    private Integer numeroContrato;
    @JsonProperty("anocontrato")
    private Integer anoContrato;
    @JsonProperty("tipocontrato")
    private String tipoContrato;
    private Boolean proprio;
    @JsonProperty("iddebito")
    private Long idDebito;
    /**
     * The five amount parts start at zero, so a reply without them reads as zero. An explicit JSON
     * null still sets them to null.
     */
    @JsonProperty("valorprincipal")
    private BigDecimal valorPrincipal = BigDecimal.ZERO;
    @JsonProperty("valorjuros")
    private BigDecimal valorJuros = BigDecimal.ZERO;
    @JsonProperty("valormulta")
    private BigDecimal valorMulta = BigDecimal.ZERO;
    @JsonProperty("valorcorrecao")
    private BigDecimal valorCorrecao = BigDecimal.ZERO;
    @JsonProperty("valordesconto")
    private BigDecimal valorDesconto = BigDecimal.ZERO;
}
