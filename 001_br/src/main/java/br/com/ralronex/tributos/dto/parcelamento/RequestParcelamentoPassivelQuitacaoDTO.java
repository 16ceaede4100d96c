/*
 * Holds query parameters for a lookup, with fields made private by FieldDefaults and accessors
 * generated by Lombok. The identifiers are Integer here, while the response object uses Long.
 */
package br.com.ralronex.tributos.dto.parcelamento;

import java.time.LocalDate;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

import org.springframework.format.annotation.DateTimeFormat;

@Getter
@Setter
@EqualsAndHashCode
@ToString
@FieldDefaults(level = AccessLevel.PRIVATE)
public class RequestParcelamentoPassivelQuitacaoDTO {

    Integer tipoCadastro;

    Integer cadastroGeral;

    Integer idParcelamento;

    String tipoParcelamento;

    /**
     * Spring binds this only from text shaped like yyyy-MM-dd, and other shapes fail to convert.
     */
    @DateTimeFormat(pattern = "yyyy-MM-dd")
    LocalDate dataParcelamento;

}
