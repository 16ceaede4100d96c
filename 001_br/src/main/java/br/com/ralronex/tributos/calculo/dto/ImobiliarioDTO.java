/*
 * Holds one property's cadastral record as a plain data carrier: location and inspection
 * identifiers, areas, registry data, location and correspondence addresses and status codes, plus
 * attached answers and exemptions. Lombok generates accessors, toString and equality, and most
 * fields carry an AutoCompleteDetail label describing them. No field is validated or derived here,
 * so every value arrives exactly as the caller set it.
 */
package br.com.ralronex.tributos.calculo.dto;

import br.com.ralronex.tributos.calculo.annotations.AutoCompleteDetail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Equality and hashCode use only fields marked for inclusion, which here is just id, so two
 * instances with the same id are equal whatever their other fields hold, and two instances that
 * both have a null id are also equal.
 */
@Data
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class ImobiliarioDTO extends CadastroDTO {
    private static final Logger LOGGER = LoggerFactory.getLogger(ImobiliarioDTO.class);

    /**
     * The only field in equals and hashCode, so changing it after the object is placed in a
     * HashSet or used as a HashMap key leaves it in the wrong bucket.
     */
    @EqualsAndHashCode.Include
    public Long id;
    /**
     * These two codes identify the current record; tipocadastroanterior and cadastrogeralanterior
     * further down hold the pair it had before, with the same types.
     */
    @AutoCompleteDetail(label = "Tipo do Cadastro")
    public Long tipocadastro;
    @AutoCompleteDetail(label = "Código do Cadastro")
    public Long cadastrogeral;
    @AutoCompleteDetail(label = "Inscriçāo Cadastral")
    public String inscricaocadastral;
    @AutoCompleteDetail(label = "Inscriçāo Cadastral anterior")
    public String inscricaocadastralanterior;
    /**
     * The location identifier is split into quadra, lote, distrito, setor, unidade and, further
     * down, quadricula parts, each kept as text; the *_descr fields hold the matching inspection
     * numbers separately and nothing here keeps the two sets in step.
     */
    @AutoCompleteDetail(label = "Número da quadra de Localizaçāo")
    public String quadra_inscricaocadastral;
    @AutoCompleteDetail(label = "Número do lote de Localizaçāo")
    public String lote_inscricaocadastral;
    @AutoCompleteDetail(label = "Número do distrito de Localizaçāo")
    public String distrito_inscricaocadastral;
    @AutoCompleteDetail(label = "Número do setor de Localizaçāo")
    public String setor_inscricaocadastral;
    @AutoCompleteDetail(label = "Número da unidade de Localizaçāo")
    public String unidade_inscricaocadastral;
    @AutoCompleteDetail(label = "Número do distrito de fiscalizaçāo")
    public String distrito_descr;
    @AutoCompleteDetail(label = "Número do setor de fiscalizaçāo")
    public String setor_descr;
    @AutoCompleteDetail(label = "Número da quadra de fiscalizaçāo")
    public String quadra_descr;
    @AutoCompleteDetail(label = "Número do lote de fiscalizaçāo")
    public String lote_descr;
    @AutoCompleteDetail(label = "Número da unidade de fiscalizaçāo")
    public String unidade_descr;
    @AutoCompleteDetail(label = "Código da imobiliária vinculada ao imóvel")
    public Long imobiliaria;
    @AutoCompleteDetail(label = "Código do condomínio")
    public Long condominio;
    @AutoCompleteDetail(label = "Código do loteamento")
    public Long loteamento;
    /**
     * Areas and measures are boxed Doubles, so null means not informed and must be checked before
     * arithmetic to avoid an unboxing NullPointerException.
     */
    @AutoCompleteDetail(label = "Área do lote")
    public Double arealote;
    @AutoCompleteDetail(label = "Profundidade média do lote")
    public Double profundidademedia;
    @AutoCompleteDetail(label = "Área total construída")
    public Double areatotalconstruida;
    @AutoCompleteDetail(label = "Matrícula no registro de imóveis")
    public String matricula;
    @AutoCompleteDetail(label = "Nome do cartório registro de imóveis")
    public String cartorio;
    @AutoCompleteDetail(label = "Data da matrícula no registro de imóveis")
    public String datamatricula;
    @AutoCompleteDetail(label = "Face de quadra")
    public String facequadra;
    @AutoCompleteDetail(label = "Área da unidade construída")
    public Double areaunidadeconstruida;
    @AutoCompleteDetail(label = "Área útil do lote")
    public Double areautillote;
    @AutoCompleteDetail(label = "Área privativa")
    public Double areaprivativa;
    @AutoCompleteDetail(label = "Área comum")
    public Double areacomum;
    @AutoCompleteDetail(label = "Complemento do lote de fiscalização")
    public String complementolote;
    /**
     * The label names the allowed letters, but the field is a free String and nothing here rejects
     * other values; the same holds for tipolote, englobado and correspondencialocal.
     */
    @AutoCompleteDetail(label = "O imóvel é predial (P) ou territorial (T)")
    public String tipoimovel;
    @AutoCompleteDetail(label = "O lote é urbano (U) ou rural (R)")
    public String tipolote;
    @AutoCompleteDetail(label = "Número da quadrícula de localizaçāo")
    public String quadricula_inscricaocadastral;
    @AutoCompleteDetail(label = "Número do INCRA")
    public String numeroincra;
    @AutoCompleteDetail(label = "O imóvel está desapropriado")
    public String situacaodesapropriado;
    @AutoCompleteDetail(label = "Número da quadrícula de fiscalizaçāo")
    public String quadricula_descri;
    @AutoCompleteDetail(label = "Área total pela inscriçāo cadastral")
    public Double areatotalinscricao;
    @AutoCompleteDetail(label = "Número de construções do lote")
    public Long quantidadeconstrucoes;
    /**
     * The only measure with a default, so it reads as 0.0 rather than null until it is set.
     */
    public Double areaverdetotaldesconsiderada = 0d;
    @AutoCompleteDetail(label = "Código da pessoa")
    public Long pessoa;
    @AutoCompleteDetail(label = "Código do logradouro de localizaçāo")
    public Long logradouro;
    @AutoCompleteDetail(label = "Número de localizaçāo")
    public String numero;
    @AutoCompleteDetail(label = "O cadastro é englobado (S/N)")
    public String englobado;
    @AutoCompleteDetail(label = "Complemento do endereço de localizaçāo")
    public String complemento;
    /**
     * Has no AutoCompleteDetail label, unlike the fields around it.
     */
    public String suspensoemissao;
    @AutoCompleteDetail(label = "Código da cidade de localizaçāo")
    public Long cidade;
    @AutoCompleteDetail(label = "Código do bairro de localizaçāo")
    public Long bairro;
    @AutoCompleteDetail(label = "O endereço de correspondência é na localizaçāo (S/N)")
    public String correspondencialocal;
    @AutoCompleteDetail(label = "Data de inclusão do cadastro")
    public String datainclusao;
    @AutoCompleteDetail(label = "Data da última alteração do cadastro")
    public String dataalteracao;
    /**
     * The location CEP is numeric while cepcorrespondencia is text, so the two need conversion
     * before they are compared.
     */
    @AutoCompleteDetail(label = "CEP de localizaçāo do cadastro")
    public Long cep;
    @AutoCompleteDetail(label = "Código do tipo de cadastro anterior")
    public Long tipocadastroanterior;
    @AutoCompleteDetail(label = "Número do cadastro anterior")
    public Long cadastrogeralanterior;
    /**
     * The correspondence address is stored as descriptive text (street, city, neighbourhood,
     * state), whereas the location address above refers to cities, neighbourhoods and streets by
     * numeric code.
     */
    @AutoCompleteDetail(label = "Descriçāo do logradouro de correspondência")
    public String enderecocorrespondencia;
    @AutoCompleteDetail(label = "Número do endereço de correspondência")
    public String numerocorrespondencia;
    @AutoCompleteDetail(label = "Complemento do endereço de correspondência")
    public String complementocorrespondencia;
    @AutoCompleteDetail(label = "Descrição da cidade de correspondência")
    public String cidadeufcorrespondencia;
    @AutoCompleteDetail(label = "CEP de correspondência")
    public String cepcorrespondencia;
    @AutoCompleteDetail(label = "Bairro de correspondência")
    public String bairrocorrespondencia;
    @AutoCompleteDetail(label = "O endereço de correspondência é utilizado na entrega do carnê anual")
    public String enderecoentregacarneanual;
    @AutoCompleteDetail(label = "UF de correspondência")
    public String ufcorrespondencia;
    @AutoCompleteDetail(label = "Código da situaçāo atual do cadastro ")
    public Long situacaoimobiliario;
    @AutoCompleteDetail(label = "Tipo da situaçāo atual do cadastro ")
    public Long tiposituacaoimobiliario;
    @AutoCompleteDetail(label = "Tamanho da testada principal ")
    public Double tamanhotestadaprincipal;
    @AutoCompleteDetail(label = "Soma das testadas de um mesmo cadastro ")
    public Double somatestada;
    @AutoCompleteDetail(label = "Verifica se o cadastro esta caucionado")
    public Long existecaucao;

    /**
     * Starts as an empty map, so reading it never yields null unless a caller sets null; the
     * setter swaps the whole map reference, and the map is left out of equality.
     */
    @Getter
    @Setter
    private Map<String, RespostaDTO> boletim = new HashMap<>();

    /**
     * Starts as an empty list for the same reason; exemptions added here do not affect equals or
     * hashCode.
     */
    @Getter
    @Setter
    private List<CadastroIsencaoDTO> isencoes = new ArrayList<>();
}
