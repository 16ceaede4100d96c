/*
 * Lists the columns of the tribcadastrogeral table that are offered for auto-completion, each
 * field carrying, through AutoCompleteDetail, the label shown for it; Lombok's @Data supplies the
 * accessors, equals, hashCode and toString.
 */
package br.com.ralronex.tributos.calculo.dto;

import br.com.ralronex.tributos.calculo.annotations.AutoCompleteDetail;

import lombok.Data;

@Data
@AutoCompleteDetail(table = "tribcadastrogeral")
public class CampoCadastroGeralDTO {

    @AutoCompleteDetail(label = "Tipo do cadastro")
    private Long tipoCadastro;

    /**
     * Accented letters in the labels are written as Unicode escapes, so the source text itself
     * holds only ASCII.
     */
    @AutoCompleteDetail(label = "C\u00f3digo do cadastro")
    private Long cadastroGeral;

    @AutoCompleteDetail(label = "C\u00f3digo do logradouro de localiza\u00e7\u0101o")
    private String logradouro;

    @AutoCompleteDetail(label = "N\u00famero do im\u00f3vel")
    private String numero;

    @AutoCompleteDetail(label = "C\u00f3digo do bairro de localiza\u00e7\u0101o")
    private Long bairro;

    @AutoCompleteDetail(label = "C\u00f3digo da cidade de localiza\u00e7\u0101o")
    private Long cidade;

    @AutoCompleteDetail(label = "CEP de localiza\u00e7\u0101o do cadastro")
    private String cep;

    @AutoCompleteDetail(label = "Complemento")
    private String complemento;

}
