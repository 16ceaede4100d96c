/*
 * Holds one rural registration record as flat fields covering person, location and mailing
 * address, land areas, land values and dates. Lombok generates accessors, toString and an equality
 * based on id alone. Every field except id carries an AutoCompleteDetail label in Portuguese.
 */
package br.com.ralronex.tributos.calculo.dto;

import br.com.ralronex.tributos.calculo.annotations.AutoCompleteDetail;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Equality and hash code use only id, so records with the same id are equal whatever their other
 * fields hold. Two records with null ids are also equal, and fields inherited from CadastroDTO are
 * ignored.
 */
@Getter
@Setter
@EqualsAndHashCode(of = "id")
@ToString
public class RuralDTO extends CadastroDTO {

    /**
     * id is the only field without a label and the sole key for equals and hashCode.
     */
    public Long id;

    /**
     * Fields are public and also get Lombok getters and setters, so callers can reach them either
     * way; neither path adds any checks.
     */
    @AutoCompleteDetail(label = "Tipo do Cadastro")
    public Long tipocadastro;

    @AutoCompleteDetail(label = "Código do Cadastro")
    public Long cadastrogeral;

    @AutoCompleteDetail(label = "Código da pessoa")
    public Long pessoa;

    @AutoCompleteDetail(label = "Código do logradouro de localiza\u00e7\u0101o")
    public Long logradouro;

    @AutoCompleteDetail(label = "Número de localiza\u00e7\u0101o")
    public String numero;

    /**
     * Flag fields like this one hold "S" or "N" as text according to their labels, but nothing in
     * this class enforces those values.
     */
    @AutoCompleteDetail(label = "O cadastro é englobado (S/N)")
    public String englobado;

    @AutoCompleteDetail(label = "Complemento do endereço de localiza\u00e7\u0101o")
    public String complemento;

    @AutoCompleteDetail(label = "Código da cidade de localiza\u00e7\u0101o")
    public Long cidade;

    @AutoCompleteDetail(label = "Código do bairro de localiza\u00e7\u0101o")
    public Long bairro;

    @AutoCompleteDetail(label = "Código do lote de localização")
    public String lote;

    @AutoCompleteDetail(label = "Matrícula do terreno")
    public Long matricula;

    @AutoCompleteDetail(label = "Ofício do terreno")
    public Long oficio;

    @AutoCompleteDetail(label = "CEP de localiza\u00e7\u0101o do cadastro")
    public Long cep;

    @AutoCompleteDetail(label = "O endereço de correspondência é na localiza\u00e7\u0101o (S/N)")
    public String correspondencialocal;

    /**
     * Dates are kept as plain strings, so their format is whatever the source supplies; this class
     * does no parsing or validation.
     */
    @AutoCompleteDetail(label = "Data de inclusão do cadastro")
    public String datainclusao;

    @AutoCompleteDetail(label = "Data da última alteração do cadastro")
    public String dataalteracao;

    @AutoCompleteDetail(label = "Código do tipo de cadastro anterior")
    public Long tipocadastroanterior;

    @AutoCompleteDetail(label = "Número do cadastro anterior")
    public Long cadastrogeralanterior;

    @AutoCompleteDetail(label = "Descri\u00e7\u0101o do logradouro de correspondência")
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

    @AutoCompleteDetail(label = "Número do imóvel na receita")
    public Long numeroimovelreceita;

    @AutoCompleteDetail(label = "Número do INCRA")
    public String numeroincra;

    /**
     * Areas, land value and measures are boxed Double values, so null can mean absent, and
     * unboxing a null in arithmetic throws NullPointerException.
     */
    @AutoCompleteDetail(label = "Área total")
    public Double areatotal;

    @AutoCompleteDetail(label = "Área total construída")
    public Double areatotalconstruida;

    @AutoCompleteDetail(label = "Área arrendada")
    public Double areaarrendada;

    @AutoCompleteDetail(label = "Área para cultivo")
    public Double areacultivo;

    @AutoCompleteDetail(label = "Área para pasto")
    public Double areapasto;

    @AutoCompleteDetail(label = "Valor do terreno")
    public Double valorterreno;

    @AutoCompleteDetail(label = "Quantidade de alqueires")
    public Double quantidadealqueires;

    @AutoCompleteDetail(label = "Quantidade de hectares")
    public Double quantidadehectares;

    @AutoCompleteDetail(label = "Reside no imóvel (S/N)")
    public String resideimovel;

    /**
     * Like the other dates, the acquisition date is a string with no enforced format.
     */
    @AutoCompleteDetail(label = "Data aquisição")
    public String dataaquisicao;

}
